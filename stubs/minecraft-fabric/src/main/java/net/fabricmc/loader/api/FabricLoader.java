// Stand-in for Fabric Loader: a mod is installed when its fabric.mod.json is on the classpath.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Matches raw fabric.mod.json text by regex, where Fabric Loader parses the metadata of the mods
 * it has loaded.
 */
public class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern STRING = Pattern.compile("\"([^\"]*)\"");

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public boolean isModLoaded(String id) {
        return modJsons().stream().map(ID::matcher).anyMatch(m -> m.find() && m.group(1).equals(id));
    }

    /** Creates the entrypoints that the installed mods list under key, as the loader does when it starts them. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        Pattern list = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\\[([^\\]]*)\\]");
        List<T> entrypoints = new ArrayList<>();
        for (String json : modJsons()) {
            Matcher names = list.matcher(json);
            Matcher name = STRING.matcher(names.find() ? names.group(1) : "");
            while (name.find()) {
                try {
                    // Only plain class names with a public no-argument constructor work here;
                    // Fabric Loader also takes entrypoint objects and language adapters.
                    entrypoints.add(type.cast(Class.forName(name.group(1)).getConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create entrypoint " + name.group(1), e);
                }
            }
        }
        return entrypoints;
    }

    private static List<String> modJsons() {
        List<String> jsons = new ArrayList<>();
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
                try (InputStream in = url.openStream()) {
                    jsons.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return jsons;
    }
}
