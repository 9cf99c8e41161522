// Stand-in for JSR 184 (M3G), which no registry serves: it keeps the scene graph, draws no geometry.
package javax.microedition.m3g;

public class Light extends Node {
    public static final int AMBIENT = 128;
    public static final int DIRECTIONAL = 129;
    public static final int OMNI = 130;
    public static final int SPOT = 131;

    int mode = DIRECTIONAL;
    int color = 0xFFFFFF;
    float intensity = 1.0f, spotAngle = 45.0f, spotExponent;

    public void setMode(int mode) { this.mode = mode; }

    public void setColor(int rgb) { color = rgb; }

    public void setIntensity(float intensity) { this.intensity = intensity; }

    public void setSpotAngle(float angle) { spotAngle = angle; }

    public void setSpotExponent(float exponent) { spotExponent = exponent; }

    Object3D copy() {
        Light l = new Light();
        copyTo(l);
        l.mode = mode; l.color = color; l.intensity = intensity;
        l.spotAngle = spotAngle; l.spotExponent = spotExponent;
        return l;
    }
}
