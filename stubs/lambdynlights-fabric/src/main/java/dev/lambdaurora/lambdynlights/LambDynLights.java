// Stand-in for LambDynamicLights' main class: it keeps one behavior manager for the level the client is in.
package dev.lambdaurora.lambdynlights;

import dev.lambdaurora.lambdynlights.api.behavior.DynamicLightBehaviorManager;

import net.minecraft.class_310;
import net.minecraft.class_638;

public class LambDynLights {
    private static final LambDynLights INSTANCE = new LambDynLights();
    private class_638 level;
    private DynamicLightBehaviorManager manager;

    public static LambDynLights get() {
        return INSTANCE;
    }

    /** The manager of the client's level. A new level, or none, gets a new manager. */
    public DynamicLightBehaviorManager dynamicLightBehaviorManager() {
        class_638 current = class_310.method_1551().field_1687;
        if (manager == null || current != level) {
            level = current;
            manager = new DynamicLightBehaviorManager();
        }
        return manager;
    }
}
