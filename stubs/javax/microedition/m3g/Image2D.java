// Stand-in for JSR 184 (M3G), which no registry serves: it keeps the scene graph, draws no geometry.
package javax.microedition.m3g;

public class Image2D extends Object3D {
    public static final int RGB = 99;
    public static final int RGBA = 100;

    final int format, width, height;

    /** image is a javax.microedition.lcdui.Image. */
    public Image2D(int format, Object image) {
        this(format, ((javax.microedition.lcdui.Image) image).getWidth(), ((javax.microedition.lcdui.Image) image).getHeight());
    }

    Image2D(int format, int width, int height) {
        if (format != RGB && format != RGBA || width <= 0 || height <= 0) throw new IllegalArgumentException();
        this.format = format; this.width = width; this.height = height;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    Object3D copy() { return new Image2D(format, width, height); }
}
