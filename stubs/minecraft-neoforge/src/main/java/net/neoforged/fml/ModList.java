// Stand-in for FancyModLoader's mod list: a mod is installed when its neoforge.mods.toml is on the classpath.
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rescans each neoforge.mods.toml as text by regex on every call, where FancyModLoader checks the
 * mods it already loaded.
 */
public class ModList {
    private static final ModList INSTANCE = new ModList();
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]*)\"");

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            for (URL url : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
                try (InputStream in = url.openStream()) {
                    Matcher ids = MOD_ID.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    while (ids.find()) {
                        if (ids.group(1).equals(modId)) {
                            return true;
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return false;
    }
}
