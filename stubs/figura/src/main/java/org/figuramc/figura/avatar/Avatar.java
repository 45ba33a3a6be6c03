// Stand-in for Figura's avatar: one player's model, standing at a world position.
package org.figuramc.figura.avatar;

import java.util.UUID;

import org.figuramc.figura.math.vector.FiguraVec3;
import org.figuramc.figura.model.FiguraModelPart;
import org.figuramc.figura.model.rendering.AvatarRenderer;

public class Avatar {
    public final UUID owner;
    public FiguraVec3 pos;
    public AvatarRenderer renderer;

    public Avatar(UUID owner, FiguraVec3 pos, FiguraModelPart root) {
        this.owner = owner;
        this.pos = pos;
        this.renderer = new AvatarRenderer(this, root);
    }
}
