// Stand-in for Figura's model part: a named node of an avatar's model tree, at an offset from its parent.
package org.figuramc.figura.model;

import java.util.ArrayList;
import java.util.List;

import org.figuramc.figura.math.matrix.FiguraMat4;
import org.figuramc.figura.math.vector.FiguraVec3;

public class FiguraModelPart {
    public String name;
    public List<FiguraModelPart> children;
    /** Offset from the parent part, or from the avatar for the root. A part without one is malformed. */
    public FiguraVec3 offset;
    /** Part-to-world transform, set by the renderer's updateMatrices(). */
    public FiguraMat4 savedPartToWorldMat;
    private boolean visible = true;

    public FiguraModelPart(String name, FiguraVec3 offset, FiguraModelPart... children) {
        this.name = name;
        this.offset = offset;
        this.children = new ArrayList<>(List.of(children));
    }

    public boolean getVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
