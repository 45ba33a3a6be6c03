// Stand-in for Minecraft's client level (class_638 in the intermediary names Fabric runs with).
package net.minecraft;

public class class_638 {
}
