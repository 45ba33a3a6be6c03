package com.caltaro.figuradynlight;

import dev.lambdaurora.lambdynlights.LambDynLights;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.figuramc.figura.avatar.Avatar;
import org.figuramc.figura.avatar.AvatarManager;
import org.figuramc.figura.math.vector.FiguraVec3;
import org.figuramc.figura.model.FiguraModelPart;
import org.figuramc.figura.model.rendering.AvatarRenderer;

/**
 * The start of the NeoForge build. It does FML's and the game's part, no more: constructs the mod on the
 * client, joins a level, loads one avatar whose parts are the arguments ({@code name=x,y,z}, an offset
 * from the avatar), renders three frames, unloads the avatar and renders two more. After each frame it
 * prints what LambDynamicLights relit and dropped.
 */
public final class NeoForgeStart {

    public static void main(String[] args) {
        start();
        joinLevel();
        Avatar avatar = loadAvatar(model(args));
        for (int frame = 1; frame <= 5; frame++) {
            if (frame == 4) {
                AvatarManager.clearAvatars(avatar.owner);
                System.out.println("avatar unloaded");
            }
            List<String> done = render();
            System.out.println("frame " + frame + ": " + (done.isEmpty() ? "no change" : String.join("; ", done)));
        }
    }

    /** FML's part on the client: the common mod class with its mod bus, then the client one. */
    static void start() {
        ModContainer container = new ModContainer();
        new FiguraDynLight(BusBuilder.builder().build(), container);
        new FiguraDynLightClient(container);
    }

    static void joinLevel() {
        Minecraft.getInstance().level = new ClientLevel();
    }

    /** A model root holding one part for each {@code name=x,y,z}. */
    static FiguraModelPart model(String... parts) {
        FiguraModelPart root = new FiguraModelPart("root", FiguraVec3.of(0, 0, 0));
        for (String part : parts) {
            String[] nameAndOffset = part.split("=");
            String[] offset = nameAndOffset[1].split(",");
            root.children.add(new FiguraModelPart(nameAndOffset[0], FiguraVec3.of(Double.parseDouble(offset[0]),
                    Double.parseDouble(offset[1]), Double.parseDouble(offset[2]))));
        }
        return root;
    }

    /** Loads an avatar standing at the centre of block 0,64,0, as rendered once, so with a filter scheme. */
    static Avatar loadAvatar(FiguraModelPart root) {
        Avatar avatar = new Avatar(UUID.randomUUID(), FiguraVec3.of(0.5, 64, 0.5), root);
        avatar.renderer.currentFilterScheme = AvatarRenderer.PartFilterScheme.MODEL;
        AvatarManager.loadAvatar(avatar);
        return avatar;
    }

    /** One rendered frame: an event for each of its stages, then LambDynamicLights' own work, which it returns. */
    static List<String> render() {
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage));
        }
        return LambDynLights.get().dynamicLightBehaviorManager().update();
    }
}
