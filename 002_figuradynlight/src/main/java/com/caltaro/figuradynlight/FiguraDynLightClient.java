package com.caltaro.figuradynlight;

import com.caltaro.figuradynlight.integration.FiguraBoneLightAdapter;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Brings the client-side code together so that the mod can interact with the
 * client easier. After checking that the mods we depend on are present, we
 * create the adapter and drive it from the level render events.
 */
@Mod(value = FiguraDynLight.MODID, dist = Dist.CLIENT)
public class FiguraDynLightClient {

    /**
     * Stays null when Figura or LambDynamicLights is missing. The render handler checks for that.
     */
    private FiguraBoneLightAdapter adapter;

    public FiguraDynLightClient(ModContainer container) {

        // find any additional mods that might be installed. Their presence may
        // dictate how we should continue with our adapter.
        ModList modList = ModList.get();

        // if figura doesn't exist, then nothing will be done.
        if(!modList.isLoaded("figura")) {
            FiguraDynLight.LOGGER.info("Figura not found - dynamic light bones will not be active.");
            return;
        }

        // if lambdynlights can't be found, we're done as well.
        if (!modList.isLoaded("lambdynlights")) {
            FiguraDynLight.LOGGER.info("LambDynamicLights not found - dynamic light bones will not be active.");
            return;
        }

        // good so far. create the adapter.
        this.adapter = new FiguraBoneLightAdapter();

        // Register so we can receive level render stage events.
        NeoForge.EVENT_BUS.register(this);

        FiguraDynLight.LOGGER.info(
                "Figura Dynamic Light Bone ready - bones named '{}<n>' will emit a level-{} dynamic light.",
                FiguraBoneLightAdapter.BONE_PREFIX, FiguraBoneLightAdapter.DEFAULT_LUMINANCE);
    }

    @SubscribeEvent
    public void onRenderLevelStage(RenderLevelStageEvent event) {
        // Tick once, at the very end of the normal level rendering.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }

        // Guards against events arriving while the adapter is unset.
        if (this.adapter == null) {
            // if we're not ready, then do nothing
            return;
        }
        this.adapter.tick(Minecraft.getInstance());
    }
}
