// Stand-in for NeoForge's level render event: the game posts one for each stage of a frame, in order.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public class RenderLevelStageEvent extends Event {
    /** Stages of a frame in the order they are rendered. */
    public enum Stage {
        AFTER_SKY,
        AFTER_ENTITIES,
        AFTER_LEVEL
    }

    private final Stage stage;

    public RenderLevelStageEvent(Stage stage) {
        this.stage = stage;
    }

    public Stage getStage() {
        return stage;
    }
}
