// Stand-in for FancyModLoader's mod container: what FML hands each mod it constructs.
package net.neoforged.fml;

public class ModContainer {
}
