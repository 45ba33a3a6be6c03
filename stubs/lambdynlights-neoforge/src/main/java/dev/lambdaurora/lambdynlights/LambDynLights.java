// Stand-in for LambDynamicLights' main class: it keeps one behavior manager for the level the client is in.
package dev.lambdaurora.lambdynlights;

import dev.lambdaurora.lambdynlights.api.behavior.DynamicLightBehaviorManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public class LambDynLights {
    private static final LambDynLights INSTANCE = new LambDynLights();
    private ClientLevel level;
    private DynamicLightBehaviorManager manager;

    public static LambDynLights get() {
        return INSTANCE;
    }

    /** The manager of the client's level. A new level, or none, gets a new manager. */
    public DynamicLightBehaviorManager dynamicLightBehaviorManager() {
        ClientLevel current = Minecraft.getInstance().level;
        if (manager == null || current != level) {
            level = current;
            manager = new DynamicLightBehaviorManager();
        }
        return manager;
    }
}
