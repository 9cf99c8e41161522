// Stand-in for JSR 184 (M3G), which no registry serves: it keeps the scene graph, draws no geometry.
package javax.microedition.m3g;

public abstract class Node extends Transformable {
    Node parent;
    boolean renderingEnabled = true;
    int scope = -1;

    public Node getParent() { return parent; }

    public void setRenderingEnable(boolean enable) { renderingEnabled = enable; }

    public void setScope(int scope) { this.scope = scope; }

    void copyTo(Node n) {
        super.copyTo(n);
        n.renderingEnabled = renderingEnabled;
        n.scope = scope;
    }
}
