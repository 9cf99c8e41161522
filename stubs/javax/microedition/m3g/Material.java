// Stand-in for JSR 184 (M3G), which no registry serves: it keeps the scene graph, draws no geometry.
package javax.microedition.m3g;

public class Material extends Object3D {
    public static final int AMBIENT = 1024;
    public static final int DIFFUSE = 2048;

    final int[] colors = {0x333333, 0xFFCCCCCC};
    float shininess;

    public void setColor(int target, int argb) {
        for (int i = 0; i < 2; i++) if ((target & (AMBIENT << i)) != 0) colors[i] = argb;
    }

    public void setShininess(float shininess) { this.shininess = shininess; }

    Object3D copy() {
        Material m = new Material();
        System.arraycopy(colors, 0, m.colors, 0, 2);
        m.shininess = shininess;
        return m;
    }
}
