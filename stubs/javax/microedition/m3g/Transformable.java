// Stand-in for JSR 184 (M3G), which no registry serves: it keeps the scene graph, draws no geometry.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
    float tx, ty, tz;
    final Transform orientation = new Transform();
    final Transform matrix = new Transform();

    public void setTranslation(float x, float y, float z) { tx = x; ty = y; tz = z; }

    public void translate(float x, float y, float z) { tx += x; ty += y; tz += z; }

    public void getTranslation(float[] xyz) { xyz[0] = tx; xyz[1] = ty; xyz[2] = tz; }

    /**
     * A zero axis with a nonzero angle gives identity here, where M3G throws
     * IllegalArgumentException.
     */
    public void setOrientation(float angle, float ax, float ay, float az) {
        orientation.setIdentity();
        orientation.postRotate(angle, ax, ay, az);
    }

    public void postRotate(float angle, float ax, float ay, float az) { orientation.postRotate(angle, ax, ay, az); }

    public void preRotate(float angle, float ax, float ay, float az) {
        Transform r = new Transform();
        r.postRotate(angle, ax, ay, az);
        r.postMultiply(orientation);
        orientation.set(r);
    }

    public void setTransform(Transform transform) {
        if (transform == null) matrix.setIdentity(); else matrix.set(transform);
    }

    public void getTransform(Transform transform) { transform.set(matrix); }

    /** Translation, then orientation, then the general matrix. */
    public void getCompositeTransform(Transform transform) {
        // M3G also applies scale between orientation and matrix, but this stub has no scale.
        transform.setIdentity();
        transform.postTranslate(tx, ty, tz);
        transform.postMultiply(orientation);
        transform.postMultiply(matrix);
    }

    void copyTo(Transformable t) {
        t.setTranslation(tx, ty, tz);
        t.orientation.set(orientation);
        t.matrix.set(matrix);
    }
}
