// Stand-in for JSR 184 (M3G), which no registry serves: it keeps the scene graph, draws no geometry.
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
    public static final int SHADE_FLAT = 164;
    public static final int SHADE_SMOOTH = 165;
    public static final int WINDING_CCW = 168;
    public static final int WINDING_CW = 169;

    int shading = SHADE_SMOOTH, winding = WINDING_CCW;
    boolean perspectiveCorrection;

    public void setShading(int mode) { shading = mode; }

    public void setWinding(int mode) { winding = mode; }

    public void setPerspectiveCorrectionEnable(boolean enable) { perspectiveCorrection = enable; }

    Object3D copy() {
        PolygonMode p = new PolygonMode();
        p.shading = shading; p.winding = winding; p.perspectiveCorrection = perspectiveCorrection;
        return p;
    }
}
