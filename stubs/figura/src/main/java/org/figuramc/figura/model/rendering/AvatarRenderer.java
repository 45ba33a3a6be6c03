// Stand-in for Figura's avatar renderer: it places the model's parts in the world by plain translation.
package org.figuramc.figura.model.rendering;

import org.figuramc.figura.avatar.Avatar;
import org.figuramc.figura.math.matrix.FiguraMat4;
import org.figuramc.figura.math.vector.FiguraVec3;
import org.figuramc.figura.model.FiguraModelPart;

public class AvatarRenderer {
    public enum PartFilterScheme { MODEL }

    public final Avatar avatar;
    public FiguraModelPart root;
    /** Null until the avatar is first rendered. */
    public PartFilterScheme currentFilterScheme;

    public AvatarRenderer(Avatar avatar, FiguraModelPart root) {
        this.avatar = avatar;
        this.root = root;
    }

    /** Sets every part's savedPartToWorldMat, walking the tree from the avatar's world position. */
    public void updateMatrices() {
        place(root, avatar.pos);
    }

    private static void place(FiguraModelPart part, FiguraVec3 parent) {
        // A part without an offset throws here, as a malformed part does in the real renderer.
        FiguraVec3 pos = FiguraVec3.of(parent.x + part.offset.x, parent.y + part.offset.y, parent.z + part.offset.z);
        part.savedPartToWorldMat = new FiguraMat4(pos);
        for (FiguraModelPart child : part.children) {
            place(child, pos);
        }
    }
}
