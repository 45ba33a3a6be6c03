package com.caltaro.figuradynlight.integration;

import com.caltaro.figuradynlight.FiguraDynLight;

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

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;

import org.figuramc.figura.avatar.Avatar;
import org.figuramc.figura.avatar.AvatarManager;
import org.figuramc.figura.math.vector.FiguraVec3;
import org.figuramc.figura.model.FiguraModelPart;
import org.jetbrains.annotations.NotNull;
import org.joml.Vector3d;

/**
 * Walks the figura avatars' model trees, find bones with names like "dynlight_15"
 * and place a dynamic light at them.
 *
 * One DynamicLightBehavior per bone, kept in the behaviors cache while the bone
 * keeps being seen. A bone that is no longer seen first has its light marked
 * removed, and its entry is dropped on a later pass.
 */
public final class FiguraBoneLightAdapter {

    /**
     * Keep this lowercase. collectBones lowercases part names before comparing, so an uppercase
     * prefix would never match.
     */
    public static final String BONE_PREFIX = "dynlight_";
    /**
     * Used when the name has no one- or two-digit level, e.g. "dynlight_torch" or "dynlight_100"
     * both give 14.
     */
    public static final int DEFAULT_LUMINANCE = 14;

    /** light level encoded in the bone's name: dynlight_15, dynlight_3, dynlight_9_torch... The prefix
     * is matched, then the integer before the optional underscore is extracted.
     */
    private static final Pattern LUMINANCE_SUFFIX = Pattern.compile("^" + BONE_PREFIX + "(\\d{1,2})(?:_.*)?$",
            Pattern.CASE_INSENSITIVE);

    /**
     * The model tree walk is straightforward but can be heavy for large avatars. We
     * walk once and cache.
     */
    private final Map<Avatar, List<FiguraModelPart>> boneCache = new IdentityHashMap<>();

    /**
     * one behavior per avatar owner and bone name.
     */
    private final Map<BoneKey, BoneLightBehavior> behaviors = new HashMap<>();

    /**
     * bones seen during the current tick, so we can drop the ones that have
     * gone away.
     */
    private final Set<BoneKey> seenThisPass = new HashSet<>();

    private DynamicLightBehaviorManager behaviorManager;
    private ClientLevel lastLevel;

    /** Called once per frame from the client's level render stage handler. */
    public void tick(Minecraft client) {

        // Other cached state is kept across the switch. Only the lights and the manager are reset.
        if (client.level != this.lastLevel) {
            // a world transition (or first tick) invalidates everything cached against the old level.
            this.lastLevel = client.level;
            this.behaviorManager = null;
            this.behaviors.clear();
        }
        // If the lookup fails it returns null and is tried again on the next tick.
        if (this.behaviorManager == null && client.level != null) {
            this.behaviorManager = getBehaviorManager();
        }
        if (this.behaviorManager == null) {
            return; // world-less menu, or LambDynLights not available.
        }

        List<Avatar> loadedAvatars = AvatarManager.getLoadedAvatars();
        pruneBoneCache(loadedAvatars);

        // Filled by the walk below and read by the tidy loop. It must be cleared first, or stale
        // keys would keep dead lights alive.
        this.seenThisPass.clear();
        for (Avatar avatar : loadedAvatars) {
            if (avatar == null || avatar.renderer == null || avatar.renderer.root == null) {
                continue;
            }

            // Each avatar instance is walked once. Parts added later are only found after the
            // avatar is reloaded as a new instance.
            List<FiguraModelPart> bones = this.boneCache.computeIfAbsent(avatar,
                    a -> collectBones(a.renderer.root));
            // A failed refresh leaves this avatar's bones unseen, so the tidy loop below
            // extinguishes their lights for this tick.
            if (bones.isEmpty() || !refreshMatrices(avatar)) {
                continue; // no light bones, or no usable matrices this tick.
            }

            for (FiguraModelPart bone : bones) {
                // Bones with the same name in one avatar share one key, so they drive a single
                // light and the last one updated wins.
                BoneKey key = new BoneKey(avatar.owner, bone.name);
                this.seenThisPass.add(key);

                BoneLightBehavior behavior = this.behaviors.get(key);
                // a bone that comes back after its light was marked removed gets a fresh light.
                if (behavior == null || behavior.isRemoved()) {
                    behavior = new BoneLightBehavior();
                    this.behaviors.put(key, behavior);
                    this.behaviorManager.add(behavior);
                }
                behavior.update(bone, luminanceFor(bone.name));
            }
        }

        // Tidy up.
        // Any previously active light that no longer exists is extinguished and eventually removed.
        Iterator<Map.Entry<BoneKey, BoneLightBehavior>> it = this.behaviors.entrySet().iterator();
        // Removal takes two unseen ticks. The first marks the light removed and dark. The second
        // drops the entry from the map.
        while (it.hasNext()) {
            Map.Entry<BoneKey, BoneLightBehavior> entry = it.next();
            if (this.seenThisPass.contains(entry.getKey())) {
                continue;
            }
            if (entry.getValue().isRemoved()) {
                it.remove(); // already extinguished on an earlier pass.
            } else {
                entry.getValue().markRemoved();
            }
        }
    }

    /** forget cached bone structure for avatars that are no longer loaded. */
    private void pruneBoneCache(List<Avatar> loadedAvatars) {

        if (this.boneCache.isEmpty()) {
            return;
        }

        // A hash set keeps each retainAll lookup constant time.
        Set<Avatar> stillLoaded = new HashSet<>(loadedAvatars);
        this.boneCache.keySet().retainAll(stillLoaded);
    }

    /**
     * Update the bone matrices for this avatar, returning true if we can use them.
     */
    private static boolean refreshMatrices(Avatar avatar) {
        // Avatars without an active filter scheme are skipped.
        if (avatar.renderer.currentFilterScheme == null) {
            return false;
        }

        try {
            // This fills savedPartToWorldMat, which BoneLightBehavior.update reads.
            avatar.renderer.updateMatrices();
            return true;
        } catch (Exception e) {
            // A malformed part can throw while updating matrices.
            // We don't want a single avatar to break the lights of every other avatar, however.
            FiguraDynLight.LOGGER.warn("Failed to refresh bone matrices for an avatar, skipping it this tick.", e);
            return false;
        }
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
        // Locale.ROOT keeps lowercasing independent of the user's locale. Children of a matching
        // bone are still searched, so nested light bones each count.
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
        if (matcher.matches()) {
            try {
                // Examples: "dynlight_7_torch" gives 7, and "dynlight_20" is clamped to 15.
                int value = Integer.parseInt(matcher.group(1));
                // the engine is a 0-15 scale, clamp not to break the light engine.
                return Math.max(0, Math.min(15, value));
            } catch (NumberFormatException e) {
                // fall back to the default level.
            }
        }
        return DEFAULT_LUMINANCE;
    }

    /**
     * Looks up the LambDynLights behavior manager through reflection.
     */
    private static DynamicLightBehaviorManager getBehaviorManager() {
        try {
            // The main class is looked up by name. A missing class or method is logged, and the
            // result is null.
            Class<?> ldlClass = Class.forName("dev.lambdaurora.lambdynlights.LambDynLights");
            Object instance = ldlClass.getMethod("get").invoke(null);
            return (DynamicLightBehaviorManager) ldlClass.getMethod("dynamicLightBehaviorManager").invoke(instance);
        } catch (ReflectiveOperationException e) {
            FiguraDynLight.LOGGER.error("Failed to access LambDynamicLights behavior manager.", e);
            return null;
        }
    }

    /**
     * A dynamic light that follows a single bone, smoothing its position over time.
     */
    private static final class BoneLightBehavior implements DynamicLightBehavior {

        /** time constant, in seconds, of the smoothing towards the bone position. */
        private static final double SMOOTHING_TIME_CONSTANT = 0.1;

        // These mutable working copies are written by update and read by
        // LambDynLights without any synchronization.
        private final Vector3d targetPosition = new Vector3d(); // raw bone position
        /**
         * Updated only while the light is lit, so a hidden bone keeps its last position.
         */
        private final Vector3d position = new Vector3d(); // rendered position, which may lag behind the target

        /**
         * NaN never equals a real coordinate, so the first hasChanged call reports a change.
         */
        private final Vector3d previousPosition = new Vector3d(Double.NaN, Double.NaN, Double.NaN); // last position reported through hasChanged, if any
        private long lastUpdateNanos;
        private boolean hasPosition;

        private int luminance;
        /**
         * -1 lies outside 0-15, so the first comparison always differs.
         */
        private int previousLuminance = -1;

        private boolean removed;

        void update(FiguraModelPart bone, int configuredLuminance) {

            // hidden bones emit no light.
            this.luminance = bone.getVisible() ? configuredLuminance : 0;
            // Returning early also skips updating lastUpdateNanos. After a hidden spell, dt is
            // large and alpha is near 1, so the light jumps almost straight to the bone.
            if (this.luminance <= 0) {
                return;
            }

            // applying the part-to-world matrix to the local origin yields the
            // bone's world position, preserving fractions so that a light can
            // have a sub-voxel position
            FiguraVec3 pos = bone.savedPartToWorldMat.apply(0.0d, 0.0d, 0.0d);
            this.targetPosition.set(pos.x, pos.y, pos.z);

            long now = System.nanoTime();
            // The first sample snaps to the bone, so the light does not glide in from the origin.
            if (!this.hasPosition) {
                this.position.set(this.targetPosition);
                this.hasPosition = true;
            }
            else {
                // Framerate-independent smoothing towards the bone position.
                double dt = (now - this.lastUpdateNanos) / 1.0e9;
                // At 60 fps, dt is about 0.0167 s and alpha about 0.15. After 0.1 s of frames,
                // about 63% of the gap is closed.
                double alpha = 1.0 - Math.exp(-dt / SMOOTHING_TIME_CONSTANT);
                this.position.lerp(this.targetPosition, alpha);
            }

            this.lastUpdateNanos = now;
        }

        void markRemoved() {
            this.removed = true;
            this.luminance = 0; // let LambDynLights extinguish the light
        }

        @Override
        public double lightAtPos(@NotNull BlockPos pos, double falloffRatio) {

            // A removed light contributes nothing, even if a stale luminance remains.
            if (this.luminance <= 0 || this.removed) {
                return 0.0d;
            }

            // measure distance to the block center.
            double dx = pos.getX() + 0.5 - this.position.x();
            double dy = pos.getY() + 0.5 - this.position.y();
            double dz = pos.getZ() + 0.5 - this.position.z();
            // Linear falloff: luminance 14, falloffRatio 1 and a distance of 3 give 11.
            return Math.max(this.luminance - Math.sqrt(dx * dx + dy * dy + dz * dz) * falloffRatio, 0.0);
        }

        @Override
        public @NotNull BoundingBox getBoundingBox() {
            // Math.floor sends negative fractions down a block, e.g. -0.5 becomes -1, where a
            // plain cast would give 0.
            int x = (int) Math.floor(this.position.x());
            int y = (int) Math.floor(this.position.y());
            int z = (int) Math.floor(this.position.z());
            return new BoundingBox(x, y, z, x + 1, y + 1, z + 1);
        }

        @Override
        public boolean hasChanged() {

            // This is an exact double comparison, so every smoothing step counts as a change until
            // the light settles.
            boolean changed = !this.position.equals(this.previousPosition)
                    || this.luminance != this.previousLuminance;
            if (changed) {
                this.previousPosition.set(this.position);
                this.previousLuminance = this.luminance;
            }
            return changed;
        }

        @Override
        public boolean isRemoved() {
            return this.removed;
        }
    }

    private record BoneKey(UUID avatarOwner, String boneName) {
    }
}
