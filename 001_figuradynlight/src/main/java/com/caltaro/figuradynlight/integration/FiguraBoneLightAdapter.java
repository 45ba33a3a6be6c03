package com.caltaro.figuradynlight.integration;

import com.caltaro.figuradynlight.FiguraDynamicLightBone;

import dev.lambdaurora.lambdynlights.api.behavior.DynamicLightBehavior;
import dev.lambdaurora.lambdynlights.api.behavior.DynamicLightBehaviorManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_638;

import org.figuramc.figura.avatar.Avatar;
import org.figuramc.figura.avatar.AvatarManager;
import org.figuramc.figura.math.vector.FiguraVec3;
import org.figuramc.figura.model.FiguraModelPart;
import org.jetbrains.annotations.NotNull;
import org.joml.Vector3d;

/**
 * Scans loaded Figura avatars for bones whose names start with {@code dynlight_} and
 * keeps one LambDynLights {@link DynamicLightBehavior} registered per bone.
 * <p>
 * Each bone anchors a behavior at its world-space position. Optional luminance comes from
 * a numeric part right after the prefix (eg. {@code dynlight_2} - level 2, {@code dynlight_9_head} - level 9);
 * any other name, such as {@code dynlight_head}, falls back to {@link #DEFAULT_LUMINANCE}.
 * Luminance ranges 0-15 (0 = off).
 */
public final class FiguraBoneLightAdapter {

    /** Bone-name prefix (matched case-insensitively) that marks a part as a dynamic light source. */
    public static final String BONE_PREFIX = "dynlight_";
    /** Luminance used when the bone name carries no numeric suffix. */
    public static final int DEFAULT_LUMINANCE = 14;

    /** Optional luminance suffix on a {@code dynlight_} bone name, eg. {@code dynlight_2} or {@code dynlight_9_head}. */
    private static final Pattern LUMINANCE_SUFFIX =
            Pattern.compile("^" + BONE_PREFIX + "(\\d{1,2})(?:_.*)?$", Pattern.CASE_INSENSITIVE);

    /** Dynamic-light bones cached per avatar - scanning every part name each frame is wasteful. */
    private final Map<Avatar, List<FiguraModelPart>> boneCache = new IdentityHashMap<>();
    /**
     * Keyed by owner and bone name rather than by Avatar, so a reloaded avatar object reuses the
     * existing behaviors.
     */
    private final Map<BoneKey, BoneLightBehavior> behaviors = new HashMap<>();
    /** Scratch set reused every tick so we can spot behaviors whose bone disappeared. */
    private final Set<BoneKey> seenThisPass = new HashSet<>();
    private DynamicLightBehaviorManager behaviorManager;
    private class_638 lastLevel;

    /**
     * Re-reads every loaded avatar's bone transforms and pushes them into the LambDynamicLights
     * behavior manager. Called once per frame, after the world has been rendered.
     */
    public void tick(class_310 client) {
        // A new level, or leaving to no level, forgets all old behaviors without marking them
        // removed and fetches a fresh manager.
        if (client.field_1687 != lastLevel) {
            lastLevel = client.field_1687;
            behaviorManager = null;
            behaviors.clear();
        }

        // A failed lookup leaves this null, so it is retried on every tick while a level is
        // loaded.
        if (behaviorManager == null && client.field_1687 != null) {
            behaviorManager = getBehaviorManager();
        }
        if (behaviorManager == null) {
            return;
        }

        List<Avatar> loadedAvatars = AvatarManager.getLoadedAvatars();
        pruneBoneCache(loadedAvatars);
        seenThisPass.clear();
        for (Avatar avatar : loadedAvatars) {
            if (avatar == null || avatar.renderer == null || avatar.renderer.root == null) {
                continue;
            }
            // Computed once per Avatar instance. Empty results are cached too, so avatars without
            // light bones are not rescanned. Parts added later are missed until the avatar object
            // changes.
            List<FiguraModelPart> bones = boneCache.computeIfAbsent(avatar,
                    a -> collectBones(a.renderer.root));
            // Skip avatars without light bones or whose bone matrices could not be refreshed.
            if (bones.isEmpty() || !refreshMatrices(avatar)) {
                continue;
            }

            for (FiguraModelPart bone : bones) {
                // Bones that share a name on one avatar share one behavior, and the last one in
                // the list sets it.
                BoneKey key = new BoneKey(avatar.owner, bone.name);
                seenThisPass.add(key);

                BoneLightBehavior behavior = behaviors.get(key);
                if (behavior == null || behavior.isRemoved()) {
                    behavior = new BoneLightBehavior();
                    behaviors.put(key, behavior);
                    behaviorManager.add(behavior);
                }
                behavior.update(bone, luminanceFor(bone.name));
            }
        }

        // Removal takes two passes. An unseen behavior is first marked removed and darkened so the
        // manager can notice. It leaves the map only if it is still unseen on a later tick.
        Iterator<Map.Entry<BoneKey, BoneLightBehavior>> it = behaviors.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<BoneKey, BoneLightBehavior> entry = it.next();
            if (seenThisPass.contains(entry.getKey())) {
                continue;
            }
            if (entry.getValue().isRemoved()) {
                it.remove();
            } else {
                entry.getValue().markRemoved();
            }
        }
    }

    /**
     * Drops cached bones for any avatar no longer tracked by {@code AvatarManager}, so we don't
     * hold strong references to stale avatars.
     */
    private void pruneBoneCache(List<Avatar> loadedAvatars) {
        // Avoids building a set when there is nothing to prune.
        if (boneCache.isEmpty()) {
            return;
        }
        Set<Avatar> stillLoaded = new HashSet<>(loadedAvatars);
        boneCache.keySet().retainAll(stillLoaded);
    }

    /**
     * Refreshes the avatar's bone matrices. Returns false if the avatar's renderer has no
     * filter scheme yet or the refresh failed.
     */
    private static boolean refreshMatrices(Avatar avatar) {
        // Matrices are not refreshed until the renderer has a filter scheme, so the avatar is
        // skipped until then.
        if (avatar.renderer.currentFilterScheme == null) {
            return false;
        }
        try {
            avatar.renderer.updateMatrices();
        } catch (Exception e) {
            // Only this avatar is skipped, and it is retried on the next tick.
            FiguraDynamicLightBone.LOGGER.warn("Failed to refresh bone matrices for an avatar, skipping it this tick.", e);
            return false;
        }

        return true;
    }

    private static List<FiguraModelPart> collectBones(FiguraModelPart root) {
        List<FiguraModelPart> found = new ArrayList<>();
        collectBones(root, found);
        return found;
    }

    private static void collectBones(FiguraModelPart part, List<FiguraModelPart> found) {
        if (part == null) {
            return;
        }
        // Matching is case-insensitive with Locale.ROOT, so "DynLight_a" counts. Children of a
        // match are still searched, so nested light bones each count.
        if (part.name != null && part.name.toLowerCase(Locale.ROOT).startsWith(BONE_PREFIX)) {
            found.add(part);
        }
        if (part.children == null) {
            return;
        }
        for (FiguraModelPart child : part.children) {
            collectBones(child, found);
        }
    }

    private static int luminanceFor(String boneName) {
        Matcher matcher = LUMINANCE_SUFFIX.matcher(boneName);
        // Anchored match, so "dynlight_2x" or "dynlight_123" gets the default of 14.
        if (matcher.matches()) {
            try {
                int value = Integer.parseInt(matcher.group(1));
                // Two digits can exceed 15, so "dynlight_20" is clamped to 15.
                return Math.max(0, Math.min(15, value));
            } catch (NumberFormatException ignored) {
                // Fall through to the default below.
            }
        }
        return DEFAULT_LUMINANCE;
    }

    /**
     * Resolves the {@link DynamicLightBehaviorManager} via reflection.
     */
    private static DynamicLightBehaviorManager getBehaviorManager() {
        // Looked up by class and method name, so a renamed API fails here and is logged as an
        // error.
        try {
            Class<?> ldlClass = Class.forName("dev.lambdaurora.lambdynlights.LambDynLights");
            Object instance = ldlClass.getMethod("get").invoke(null);
            return (DynamicLightBehaviorManager) ldlClass.getMethod("dynamicLightBehaviorManager").invoke(instance);
        } catch (ReflectiveOperationException e) {
            FiguraDynamicLightBone.LOGGER.error("Failed to access LambDynamicLights behavior manager.", e);
            return null;
        }
    }

    /** Stable identity for one bone on one owner's avatar. */
    private record BoneKey(UUID avatarOwner, String boneName) {
    }

    /**
     * A {@link DynamicLightBehavior} that anchors its light at a Figura bone's world position
     * and smooths it frame-to-frame.
     *
     * <ul>
     *   <li>{@link #update} moves one damped {@link #position} toward the bone.</li>
     *   <li>{@link #lightAtPos} samples that same {@link #position}.</li>
     *   <li>{@link #getBoundingBox()} is the block that {@link #position} falls in.</li>
     *   <li>{@link #hasChanged()} reports a change whenever {@link #position} moved at all.</li>
     * </ul>
     */
    private static final class BoneLightBehavior implements DynamicLightBehavior {

        /** Seconds for the light to reach ~63% of a sudden move. */
        private static final double SMOOTHING_TIME_CONSTANT = 0.1;

        private final Vector3d targetPosition = new Vector3d();
        private final Vector3d position = new Vector3d();
        /** Compared against {@link #position} in {@link #hasChanged()} to detect real movement. */
        private final Vector3d previousPosition = new Vector3d(Double.NaN, Double.NaN, Double.NaN);
        private long lastUpdateNanos;
        private boolean hasPosition;
        private int luminance;
        /**
         * -1 never equals a real level of 0-15, so the first hasChanged() call reports true.
         */
        private int previousLuminance = -1;
        private boolean removed;

        void update(FiguraModelPart bone, int configuredLuminance) {
            // A hidden bone only goes dark. Its position freezes until it is visible again.
            luminance = bone.getVisible() ? configuredLuminance : 0;
            if (luminance <= 0) {
                return;
            }

            // The bone origin is mapped through the part-to-world matrix refreshed earlier this
            // tick.
            FiguraVec3 pos = bone.savedPartToWorldMat.apply(0, 0, 0);
            targetPosition.set(pos.x, pos.y, pos.z);

            long now = System.nanoTime();
            // The first sample snaps to the bone so the light does not slide in from the origin.
            if (!hasPosition) {
                position.set(targetPosition);
                hasPosition = true;
            } else {
                // Frame-rate independent smoothing. At 60 fps dt≈0.0167 gives alpha≈0.154. With
                // dt=0.1 s alpha=1-e^-1≈0.632. After a long hidden gap alpha≈1, so the light
                // jumps.
                double dt = (now - lastUpdateNanos) / 1_000_000_000.0;
                double alpha = 1.0 - Math.exp(-dt / SMOOTHING_TIME_CONSTANT);
                position.lerp(targetPosition, alpha);
            }
            lastUpdateNanos = now;
        }

        void markRemoved() {
            removed = true;
            // Goes dark immediately, before the manager drops it.
            luminance = 0;
        }

        @Override
        public double lightAtPos(@NotNull class_2338 pos, double falloffRatio) {
            if (luminance <= 0 || removed) {
                return 0.0;
            }
            // Distance is measured from the block centre, hence the +0.5.
            double dx = pos.method_10263() + 0.5 - position.x();
            double dy = pos.method_10264() + 0.5 - position.y();
            double dz = pos.method_10260() + 0.5 - position.z();
            // Linear falloff: luminance 14 at distance 3 with falloffRatio 1 gives 11. The result
            // never goes below 0.
            return Math.max(luminance - Math.sqrt(dx * dx + dy * dy + dz * dz) * falloffRatio, 0);
        }

        @Override
        public @NotNull BoundingBox getBoundingBox() {
            // The bounding box is the block that the smoothed position falls in.
            int x = (int) Math.floor(position.x());
            int y = (int) Math.floor(position.y());
            int z = (int) Math.floor(position.z());
            // A single-block box with the max corner exclusive.
            return new BoundingBox(x, y, z, x + 1, y + 1, z + 1);
        }

        @Override
        public boolean hasChanged() {
            /*
                We compare against the same smoothed position that lightAtPos / getBoundingBox
                use - NOT the raw target - so any frame the light actually moved (or its level
                changed) reports true.
             */
            boolean changed = !position.equals(previousPosition) || luminance != previousLuminance;
            if (changed) {
                previousPosition.set(position);
                previousLuminance = luminance;
            }
            return changed;
        }

        @Override
        public boolean isRemoved() {
            return removed;
        }

    }

}
