// Stand-in for Figura's avatar manager: the avatars loaded now, one per owner. The game loads and unloads them.
package org.figuramc.figura.avatar;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AvatarManager {
    private static final Map<UUID, Avatar> LOADED = new LinkedHashMap<>();

    public static List<Avatar> getLoadedAvatars() {
        return new ArrayList<>(LOADED.values());
    }

    /** Loads an avatar, replacing the one its owner had. */
    public static void loadAvatar(Avatar avatar) {
        LOADED.put(avatar.owner, avatar);
    }

    public static void clearAvatars(UUID owner) {
        LOADED.remove(owner);
    }
}
