// Stand-in for JSR 184 (M3G), which no registry serves: it keeps the scene graph, draws no geometry.
package javax.microedition.m3g;

public abstract class Object3D {
    int userID;

    public int getUserID() { return userID; }

    public void setUserID(int userID) { this.userID = userID; }

    public Object3D duplicate() {
        Object3D copy = copy();
        copy.userID = userID;
        return copy;
    }

    /** A new object of the same class carrying this one's state, with no parent. */
    abstract Object3D copy();
}
