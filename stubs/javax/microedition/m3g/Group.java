// Stand-in for JSR 184 (M3G), which no registry serves: it keeps the scene graph, draws no geometry.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
    final Vector children = new Vector();

    public void addChild(Node child) {
        // A null child throws IllegalArgumentException here, where M3G's Group.addChild throws
        // NullPointerException.
        if (child == null || child == this) throw new IllegalArgumentException();
        if (child.parent != null && child.parent != this) throw new IllegalArgumentException("node has a parent");
        if (child.parent == null) {
            child.parent = this;
            children.addElement(child);
        }
    }

    public void removeChild(Node child) {
        if (child != null && children.removeElement(child)) child.parent = null;
    }

    public int getChildCount() { return children.size(); }

    public Node getChild(int index) { return (Node) children.elementAt(index); }

    Object3D copy() {
        Group g = newGroup();
        copyTo(g);
        for (int i = 0; i < children.size(); i++) g.addChild((Node) getChild(i).duplicate());
        return g;
    }

    Group newGroup() { return new Group(); }
}
