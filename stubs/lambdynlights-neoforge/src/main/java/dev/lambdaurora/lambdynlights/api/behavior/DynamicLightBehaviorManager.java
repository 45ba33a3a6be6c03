// Stand-in for LambDynamicLights' behavior manager: it holds the lights and does LambDynamicLights' work on them.
package dev.lambdaurora.lambdynlights.api.behavior;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

public class DynamicLightBehaviorManager {
    private final List<DynamicLightBehavior> behaviors = new ArrayList<>();

    public void add(DynamicLightBehavior behavior) {
        behaviors.add(behavior);
    }

    /**
     * One frame of LambDynamicLights' work: relights the box of each removed or changed light to what that
     * light gives there, and forgets the removed ones. Returns what it did, a line each.
     */
    public List<String> update() {
        List<String> done = new ArrayList<>();
        behaviors.removeIf(behavior -> {
            boolean removed = behavior.isRemoved();
            if (removed || behavior.hasChanged()) {
                DynamicLightBehavior.BoundingBox box = behavior.getBoundingBox();
                for (int x = box.startX(); x < box.endX(); x++) {
                    for (int y = box.startY(); y < box.endY(); y++) {
                        for (int z = box.startZ(); z < box.endZ(); z++) {
                            long level = Math.round(behavior.lightAtPos(new BlockPos(x, y, z), 1.0));
                            done.add("relit " + x + "," + y + "," + z + " to level " + level);
                        }
                    }
                }
            }
            if (removed) {
                done.add("dropped that light");
            }
            return removed;
        });
        return done;
    }

    /** The dynamic light at a block: the brightest of the lights held, with a falloff ratio of 1. */
    public double lightAt(BlockPos pos) {
        return behaviors.stream().mapToDouble(behavior -> behavior.lightAtPos(pos, 1.0)).max().orElse(0.0);
    }
}
