// Stand-in for JSR 184 (M3G), which no registry serves: it keeps the scene graph, draws no geometry.
package javax.microedition.m3g;

public class Texture2D extends Transformable {
    public static final int FUNC_REPLACE = 228;

    final Image2D image;
    int blending;

    public Texture2D(Image2D image) {
        if (image == null) throw new NullPointerException();
        this.image = image;
    }

    public void setBlending(int func) { blending = func; }

    Object3D copy() {
        Texture2D t = new Texture2D(image);
        copyTo(t);
        t.blending = blending;
        return t;
    }
}
