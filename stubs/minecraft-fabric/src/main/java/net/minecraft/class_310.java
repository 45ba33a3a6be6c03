// Stand-in for Minecraft's client (class_310 in the intermediary names Fabric runs with).
package net.minecraft;

public class class_310 {
    private static final class_310 INSTANCE = new class_310();

    /** The level the client is in, null in the menus. */
    public class_638 field_1687;

    public static class_310 method_1551() {
        return INSTANCE;
    }
}
