// Stand-in for JSR 184 (M3G), which no registry serves: it keeps the scene graph, draws no geometry.
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
    public static final int CULL_BACK = 160;
    public static final int CULL_FRONT = 161;
    public static final int CULL_NONE = 162;
    public static final int SHADE_FLAT = 164;
    public static final int SHADE_SMOOTH = 165;
    public static final int WINDING_CCW = 168;
    public static final int WINDING_CW = 169;

    int culling = CULL_BACK, shading = SHADE_SMOOTH, winding = WINDING_CCW;
    boolean perspectiveCorrection;

    public void setCulling(int mode) { culling = mode; }

    public void setShading(int mode) { shading = mode; }

    public void setWinding(int mode) { winding = mode; }

    public void setPerspectiveCorrectionEnable(boolean enable) { perspectiveCorrection = enable; }

    Object3D copy() {
        PolygonMode p = new PolygonMode();
        p.culling = culling; p.shading = shading; p.winding = winding; p.perspectiveCorrection = perspectiveCorrection;
        return p;
    }
}
