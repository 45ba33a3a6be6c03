// Stand-in for LambDynamicLights' API: a light source that LambDynamicLights samples each frame.
package dev.lambdaurora.lambdynlights.api.behavior;

import net.minecraft.core.BlockPos;

public interface DynamicLightBehavior {
    /** The light this source gives at a block, 0 to 15. */
    double lightAtPos(BlockPos pos, double falloffRatio);

    /** The blocks to relight when the source changed. */
    BoundingBox getBoundingBox();

    /** Whether the source changed since the last call. */
    boolean hasChanged();

    boolean isRemoved();

    /** A box of blocks, the end corner exclusive. */
    record BoundingBox(int startX, int startY, int startZ, int endX, int endY, int endZ) {
    }
}
