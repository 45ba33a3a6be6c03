package com.caltaro.figuradynlight;

import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Common mod entry point. It holds the mod id and the shared logger; all of the
 * dynamic light work is done on the client by {@link FiguraDynLightClient}.
 */
@Mod(FiguraDynLight.MODID)
public class FiguraDynLight {
    public static final String MODID = "figuradynlight";
    /**
     * One logger shared by the client class and the adapter.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    // The constructor for the mod class is the first code that is run when your mod is loaded.
    // FML will recognize some parameter types like IEventBus or ModContainer and pass them in
    // automatically.
    public FiguraDynLight(IEventBus modEventBus, ModContainer modContainer) {}
}
