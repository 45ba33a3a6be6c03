/*
 * Runs the NeoForge build end to end: NeoForgeStart constructs the common and client mod classes
 * as FML does, once for the whole class. Before each test, joinLevel puts in a new level object,
 * and LambDynLights then creates a fresh, empty manager, so every test starts with no lights.
 * After each test, every loaded avatar is unloaded. render() posts a RenderLevelStageEvent for
 * every stage and then returns the lines the manager reports for that frame. logOf captures the
 * mod's System.err output, and assertMissing constructs the mod again with one mod's descriptor
 * hidden, then restores the class loader.
 */
package com.caltaro.figuradynlight;

import static com.caltaro.figuradynlight.NeoForgeStart.loadAvatar;
import static com.caltaro.figuradynlight.NeoForgeStart.model;
import static com.caltaro.figuradynlight.NeoForgeStart.render;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lambdaurora.lambdynlights.LambDynLights;
import dev.lambdaurora.lambdynlights.api.behavior.DynamicLightBehaviorManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.figuramc.figura.avatar.Avatar;
import org.figuramc.figura.avatar.AvatarManager;
import org.figuramc.figura.math.vector.FiguraVec3;
import org.figuramc.figura.model.FiguraModelPart;
import org.figuramc.figura.model.rendering.AvatarRenderer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The mod constructed as FML constructs it on the client, and frames rendered as the game renders them. */
class NeoForgeBuildTest {
    /**
     * Filled once by startGame, since the mod classes are constructed only once for the class and
     * the ready test only reads this log.
     */
    private static String startLog;

    @BeforeAll
    static void startGame() {
        startLog = logOf(NeoForgeStart::start);
    }

    @BeforeEach
    void joinLevel() {
        // The manager is tied to the level object, so a new level discards the lights of earlier
        // tests.
        NeoForgeStart.joinLevel();
    }

    @AfterEach
    void unloadAvatars() {
        // The loop runs over a copied list, so unloading avatars inside it is allowed.
        AvatarManager.getLoadedAvatars().forEach(avatar -> AvatarManager.clearAvatars(avatar.owner));
    }

    // Job 1: start.
    @Test
    void startLogsReadyAndHooksEveryFrame() {
        assertTrue(startLog.contains("Figura Dynamic Light Bone ready"), startLog);
        // The part is 0.5 above the avatar at 0.5,64,0.5, so it lies in block 0,64,0.
        Avatar avatar = loadAvatar(model("dynlight_7=0,0.5,0"));
        // Posting only these two stages leaves nothing for LambDynamicLights to relight. A frame
        // that posts every stage lights the part.
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_SKY));
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES));
        assertEquals(List.of(), manager().update());
        assertEquals(List.of("relit 0,64,0 to level 7"), render());
        // The hidden part's block is relit to level 0 while its light is kept.
        avatar.renderer.root.children.get(0).setVisible(false);
        assertEquals(List.of("relit 0,64,0 to level 0"), render());
    }

    @Test
    void startWithoutFiguraOrLambDynamicLightsDoesNothing() {
        // Each restart must log why it did nothing and must not log the ready line.
        assertMissing("figura", "Figura not found");
        assertMissing("lambdynlights", "LambDynamicLights not found");
        // Only the adapter constructed in startGame lights the part, so it is relit once.
        loadAvatar(model("dynlight_7=0,0.5,0"));
        assertEquals(List.of("relit 0,64,0 to level 7"), render());
    }

    // Job 2: bone lights.
    @Test
    void lightPartsBecomeLightsAtTheirLevel() {
        // dynlight_7 ends up in block 0,65,0. DynLight_torch matches whatever its case and is lit
        // at 14 in block 1,66,0. arm is ignored.
        loadAvatar(model("dynlight_7=0,1.5,0", "DynLight_torch=1,2,0", "arm=0,1,0"));
        assertEquals(List.of("relit 0,65,0 to level 7", "relit 1,66,0 to level 14"), render());
    }

    // Job 3: light lifecycle.
    @Test
    void lightsFollowPartsAvatarsAndLevels() {
        Avatar avatar = loadAvatar(model("dynlight_7=0,0.5,0"));
        render();
        FiguraModelPart part = avatar.renderer.root.children.get(0);
        part.setVisible(false);
        assertEquals(List.of("relit 0,64,0 to level 0"), render());
        part.setVisible(true);
        assertEquals(List.of("relit 0,64,0 to level 7"), render());
        AvatarManager.clearAvatars(avatar.owner);
        // After unloading, the light reports level 0 once, then it is removed, and the next frame
        // is empty.
        assertEquals(List.of("relit 0,64,0 to level 0", "dropped that light"), render());
        assertEquals(List.of(), render());
        // Reloading the avatar object gives it a new light.
        AvatarManager.loadAvatar(avatar);
        assertEquals(List.of("relit 0,64,0 to level 7"), render());
        // The new level has its own empty manager, and the part is lit there again.
        NeoForgeStart.joinLevel();
        assertEquals(List.of("relit 0,64,0 to level 7"), render());
        // With no level, a frame adds no light and relights nothing.
        Minecraft.getInstance().level = null;
        assertEquals(List.of(), render());
        NeoForgeStart.joinLevel();
        assertEquals(List.of("relit 0,64,0 to level 7"), render());
    }

    // Job 4: what LambDynamicLights samples.
    @Test
    void lightFallsOffFromThePartAndFollowsIt() throws InterruptedException {
        Avatar avatar = loadAvatar(model("dynlight_torch=-1,0.5,-1"));
        // Snapped to the part at -0.5,64.5,-0.5, whose block is -1,64,-1.
        assertEquals(List.of("relit -1,64,-1 to level 14"), render());
        // Nothing changed since the last frame, so update has nothing to report.
        assertEquals(List.of(), manager().update());
        // Block 2,64,3 has its centre 5 blocks from the light at -0.5,64.5,-0.5, and 14 less 5 is
        // 9. Block 20,64,0 is 21 blocks away, so it is dark.
        assertEquals(9.0, lightAt(2, 64, 3), 1e-9);
        assertEquals(0.0, lightAt(20, 64, 0));

        // The light stays at its old spot until a frame runs. Block 9,64,-1 is 10 blocks from it,
        // so it gets 4.
        avatar.pos = FiguraVec3.of(10.5, 64, 0.5);
        assertEquals(4.0, lightAt(9, 64, -1), 1e-9);
        render();
        // After one frame the light has covered only part of the distance, so the level here is
        // above 4 and below 13.
        double early = lightAt(9, 64, -1);
        assertTrue(early > 4.0 && early < 13.0, "moved part of the way: " + early);
        // After this wait, one more frame brings the light onto the part at full level 14.
        Thread.sleep(600);
        render();
        assertEquals(14.0, lightAt(9, 64, -1), 0.1);
    }

    @Test
    void levelComesFromTheNameOfAnyLightPart() {
        // The number in the name sets the level and wins over torch. 20 gives 15, and 100 gives
        // 14, as asserted below. A name with anything before the prefix gets no light.
        loadAvatar(model("dynlight_9_torch=0,0.5,0", "dynlight_20=20,0.5,0", "dynlight_100=40,0.5,0",
                "xdynlight_5=60,0.5,0"));
        // Light parts are found at any depth, whatever their case, and inside another light part.
        // Inner is offset 2 past outer, so it lands in block 82,64,0.
        FiguraModelPart inner = new FiguraModelPart("dynlight_5_inner", FiguraVec3.of(2, 0, 0));
        FiguraModelPart outer = new FiguraModelPart("DYNLIGHT_3", FiguraVec3.of(80, 0, 0), inner);
        loadAvatar(new FiguraModelPart("root", FiguraVec3.of(0, 0.5, 0), new FiguraModelPart("body",
                FiguraVec3.of(0, 0, 0), outer)));
        assertEquals(List.of("relit 0,64,0 to level 9", "relit 20,64,0 to level 15", "relit 40,64,0 to level 14",
                "relit 80,64,0 to level 3", "relit 82,64,0 to level 5"), render());
    }

    @Test
    void failingAvatarIsSkippedWhileAnotherKeepsItsLight() {
        loadAvatar(model("dynlight_7=0,0.5,0"));
        Avatar unrendered = loadAvatar(model("dynlight_9=20,0.5,0"));
        // An avatar with no filter scheme has not been rendered yet, so it is skipped quietly.
        unrendered.renderer.currentFilterScheme = null;
        Avatar malformed = loadAvatar(model("dynlight_12=40,0.5,0"));
        // A null offset makes updateMatrices throw. The failure is logged, and the first avatar
        // keeps its light.
        malformed.renderer.root.children.get(0).offset = null;
        String log = logOf(() -> assertEquals(List.of("relit 0,64,0 to level 7"), render()));
        assertTrue(log.contains("Failed to refresh bone matrices"), log);
    }

    @Test
    void partBackAfterItsLightWasRemovedLightsAgain() {
        Avatar avatar = loadAvatar(model("dynlight_7=0,0.5,0"));
        render();
        // Without a filter scheme the light is removed. Setting the scheme again creates a new
        // light at 7.
        avatar.renderer.currentFilterScheme = null;
        assertEquals(List.of("relit 0,64,0 to level 0", "dropped that light"), render());
        avatar.renderer.currentFilterScheme = AvatarRenderer.PartFilterScheme.MODEL;
        assertEquals(List.of("relit 0,64,0 to level 7"), render());
    }

    private static DynamicLightBehaviorManager manager() {
        return LambDynLights.get().dynamicLightBehaviorManager();
    }

    private static double lightAt(int x, int y, int z) {
        // manager() is read at each call, so this samples the manager of the current level.
        return manager().lightAt(new BlockPos(x, y, z));
    }

    /** Constructs the mod again with one mod's neoforge.mods.toml hidden, as if it were not installed. */
    private static void assertMissing(String modId, String line) {
        Thread thread = Thread.currentThread();
        ClassLoader game = thread.getContextClassLoader();
        // The loader filters out every resource whose text holds the mod's modId line. The finally
        // block restores the original loader so later tests find both mods.
        thread.setContextClassLoader(new ClassLoader(game) {
            @Override
            public Enumeration<URL> getResources(String name) throws IOException {
                List<URL> urls = Collections.list(super.getResources(name));
                // Every resource returned, under any name, is read in full for this check.
                urls.removeIf(url -> read(url).contains("modId = \"" + modId + "\""));
                return Collections.enumeration(urls);
            }
        });
        try {
            String log = logOf(NeoForgeStart::start);
            // The missing mod's message must appear, and the ready line must not.
            assertTrue(log.contains(line) && !log.contains("ready"), log);
        } finally {
            thread.setContextClassLoader(game);
        }
    }

    private static String read(URL url) {
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** What the mod logs while run runs. */
    private static String logOf(Runnable run) {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The capturing stream flushes on every write. The finally block restores System.err even
        // if run throws, such as from a failed assertion inside it.
        System.setErr(new PrintStream(log, true));
        try {
            run.run();
        } finally {
            System.setErr(err);
        }
        return log.toString();
    }
}
