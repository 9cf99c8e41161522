// Stand-in for JSR 184 (M3G), which no registry serves: it keeps the scene graph, draws no geometry.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    public static final int REPLACE = 68;

    int blending = REPLACE;
    boolean colorWrite = true, alphaWrite = true;

    public void setBlending(int mode) { blending = mode; }

    public void setColorWriteEnable(boolean enable) { colorWrite = enable; }

    public void setAlphaWriteEnable(boolean enable) { alphaWrite = enable; }

    Object3D copy() {
        CompositingMode c = new CompositingMode();
        c.blending = blending; c.colorWrite = colorWrite; c.alphaWrite = alphaWrite;
        return c;
    }
}
