// Stand-in for JSR 184 (M3G), which no registry serves: it keeps the scene graph, draws no geometry.
package javax.microedition.m3g;

public class Camera extends Node {
    float fovy, aspect, near, far;

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        this.fovy = fovy; this.aspect = aspectRatio; this.near = near; this.far = far;
    }

    Object3D copy() {
        Camera c = new Camera();
        copyTo(c);
        c.setPerspective(fovy, aspect, near, far);
        return c;
    }
}
