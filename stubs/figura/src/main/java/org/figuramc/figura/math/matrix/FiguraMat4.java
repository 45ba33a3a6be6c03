// Stand-in for Figura's 4x4 matrix. The renderer stand-in only translates, so it holds a translation.
package org.figuramc.figura.math.matrix;

import org.figuramc.figura.math.vector.FiguraVec3;

public class FiguraMat4 {
    private final FiguraVec3 translation;

    public FiguraMat4(FiguraVec3 translation) {
        this.translation = translation;
    }

    /** The point (x, y, z) transformed by this matrix. */
    public FiguraVec3 apply(double x, double y, double z) {
        return FiguraVec3.of(x + translation.x, y + translation.y, z + translation.z);
    }
}
