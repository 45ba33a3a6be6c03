// Stand-in for Figura's 3D vector: only what the mod and the renderer stand-in use.
package org.figuramc.figura.math.vector;

public class FiguraVec3 {
    public double x;
    public double y;
    public double z;

    public static FiguraVec3 of(double x, double y, double z) {
        FiguraVec3 vec = new FiguraVec3();
        vec.x = x;
        vec.y = y;
        vec.z = z;
        return vec;
    }
}
