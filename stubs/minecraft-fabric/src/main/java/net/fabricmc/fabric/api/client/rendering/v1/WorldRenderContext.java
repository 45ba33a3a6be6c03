// Stand-in for Fabric API's world render context: what the game hands the render events of a frame.
package net.fabricmc.fabric.api.client.rendering.v1;

public interface WorldRenderContext {
}
