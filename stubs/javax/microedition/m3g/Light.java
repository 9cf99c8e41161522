// Stand-in for JSR 184 (M3G), which no registry serves: it keeps the scene graph, draws no geometry.
package javax.microedition.m3g;

public class Light extends Node {
    int mode;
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
