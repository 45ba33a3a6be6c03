// Stand-in for Minecraft's client.
package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientLevel;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /** The level the client is in, null in the menus. */
    public ClientLevel level;

    public static Minecraft getInstance() {
        return INSTANCE;
    }
}
