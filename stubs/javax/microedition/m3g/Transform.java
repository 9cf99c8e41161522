// Stand-in for JSR 184 (M3G), which no registry serves: it keeps the scene graph, draws no geometry.
package javax.microedition.m3g;

/** A 4x4 matrix, row-major. */
public class Transform {
    final float[] m = new float[16];

    public Transform() { setIdentity(); }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) m[i] = i % 5 == 0 ? 1.0f : 0.0f;
    }

    public void set(Transform transform) { System.arraycopy(transform.m, 0, m, 0, 16); }

    public void get(float[] matrix) { System.arraycopy(m, 0, matrix, 0, 16); }

    public void postMultiply(Transform transform) {
        float[] r = new float[16];
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 4; j++)
                for (int k = 0; k < 4; k++) r[i * 4 + j] += m[i * 4 + k] * transform.m[k * 4 + j];
        System.arraycopy(r, 0, m, 0, 16);
    }

    public void postTranslate(float tx, float ty, float tz) {
        Transform t = new Transform();
        t.m[3] = tx; t.m[7] = ty; t.m[11] = tz;
        postMultiply(t);
    }

    /** Rotation by angle degrees about the axis; an angle of 0 (or a zero axis) leaves the matrix as it is. */
    public void postRotate(float angle, float ax, float ay, float az) {
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (angle == 0.0f || len == 0.0f) return;
        ax /= len; ay /= len; az /= len;
        double rad = Math.toRadians(angle);
        float c = (float) Math.cos(rad), s = (float) Math.sin(rad), t = 1.0f - c;
        Transform r = new Transform();
        float[] q = r.m;
        q[0] = t * ax * ax + c;      q[1] = t * ax * ay - s * az; q[2] = t * ax * az + s * ay;
        q[4] = t * ax * ay + s * az; q[5] = t * ay * ay + c;      q[6] = t * ay * az - s * ax;
        q[8] = t * ax * az - s * ay; q[9] = t * ay * az + s * ax; q[10] = t * az * az + c;
        postMultiply(r);
    }
}
