// Stand-in for JSR 184 (M3G), which no registry serves: it keeps the scene graph, draws no geometry.
package javax.microedition.m3g;

public class Background extends Object3D {
    int color;
    Image2D image;
    int cropX, cropY, cropWidth, cropHeight;

    public void setColor(int argb) { color = argb; }

    public int getColor() { return color; }

    public void setImage(Image2D image) {
        this.image = image;
        if (image != null) setCrop(0, 0, image.getWidth(), image.getHeight());
    }

    public Image2D getImage() { return image; }

    /**
     * Negative sizes are stored here, while M3G's Background.setCrop throws
     * IllegalArgumentException for a negative width or height.
     */
    public void setCrop(int x, int y, int width, int height) {
        cropX = x; cropY = y; cropWidth = width; cropHeight = height;
    }

    Object3D copy() {
        Background b = new Background();
        b.color = color;
        b.image = image;
        b.setCrop(cropX, cropY, cropWidth, cropHeight);
        return b;
    }
}
