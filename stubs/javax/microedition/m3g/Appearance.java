// Stand-in for JSR 184 (M3G), which no registry serves: it keeps the scene graph, draws no geometry.
package javax.microedition.m3g;

public class Appearance extends Object3D {
    int layer;
    PolygonMode polygonMode;
    CompositingMode compositingMode;
    Material material;
    final Texture2D[] textures = new Texture2D[2];

    /**
     * No range check here; M3G's Appearance.setLayer throws IllegalArgumentException for a layer
     * outside -63..63.
     */
    public void setLayer(int layer) { this.layer = layer; }

    public void setPolygonMode(PolygonMode mode) { polygonMode = mode; }

    public void setCompositingMode(CompositingMode mode) { compositingMode = mode; }

    public void setMaterial(Material material) { this.material = material; }

    public void setTexture(int unit, Texture2D texture) { textures[unit] = texture; }

    Object3D copy() {
        Appearance a = new Appearance();
        a.layer = layer; a.polygonMode = polygonMode; a.compositingMode = compositingMode; a.material = material;
        System.arraycopy(textures, 0, a.textures, 0, textures.length);
        return a;
    }
}
