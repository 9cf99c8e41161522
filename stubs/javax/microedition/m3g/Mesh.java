// Stand-in for JSR 184 (M3G), which no registry serves: it keeps the scene graph, draws no geometry.
package javax.microedition.m3g;

/** A mesh of the stand-in: no vertices, one appearance slot per submesh. */
public class Mesh extends Node {
    final Appearance[] appearances;

    Mesh(int submeshes) { appearances = new Appearance[submeshes]; }

    public Appearance getAppearance(int index) { return appearances[index]; }

    public void setAppearance(int index, Appearance appearance) { appearances[index] = appearance; }

    Object3D copy() {
        Mesh m = new Mesh(appearances.length);
        copyTo(m);
        System.arraycopy(appearances, 0, m.appearances, 0, appearances.length);
        return m;
    }
}
