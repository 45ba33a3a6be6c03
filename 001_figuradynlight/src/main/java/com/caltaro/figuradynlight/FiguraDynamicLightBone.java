package com.caltaro.figuradynlight;

import com.caltaro.figuradynlight.integration.FiguraBoneLightAdapter;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fabric client entry point that lets any Figura avatar turn a model part into a
 * LambDynamicLights dynamic light source.
 *
 * <p>Every frame the adapter walks the loaded Figura avatars and, for each model part whose
 * name starts with {@code dynlight_} (eg. {@code dynlight_2}, {@code dynlight_head}),
 * registers or updates a {@code DynamicLightBehavior} anchored at that bone's world position. LambDynamicLights
 * then handles sampling the light into the world.
 */
public class FiguraDynamicLightBone implements ClientModInitializer {

    /**
     * Used both as the logger name and the mod id.
     */
    public static final String MOD_ID = "figura-dynamic-light-bone";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitializeClient() {
        FabricLoader loader = FabricLoader.getInstance();

        // Both mods are required. Returning here means the adapter is never built and no per-frame
        // listener is registered.
        if (!loader.isModLoaded("figura")) {
            LOGGER.info("Figura not found - dynamic light bones will not be active.");
            return;
        }
        if (!loader.isModLoaded("lambdynlights")) {
            LOGGER.info("LambDynamicLights not found - dynamic light bones will not be active.");
            return;
        }

        // A single adapter lives for the whole session so that its behavior map persists between
        // frames.
        FiguraBoneLightAdapter adapter = new FiguraBoneLightAdapter();
        // Refresh the bone lights once per frame, after the world has been rendered.
        WorldRenderEvents.END.register(context -> adapter.tick(class_310.method_1551()));

        LOGGER.info("Figura Dynamic Light Bone ready - bones named '{}<n>' will emit a level-{} dynamic light.",
                FiguraBoneLightAdapter.BONE_PREFIX, FiguraBoneLightAdapter.DEFAULT_LUMINANCE);
    }
}
