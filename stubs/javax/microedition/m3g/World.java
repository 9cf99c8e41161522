// Stand-in for JSR 184 (M3G), which no registry serves: it keeps the scene graph, draws no geometry.
package javax.microedition.m3g;

public class World extends Group {
    Background background;
    Camera activeCamera;

    public void setBackground(Background background) { this.background = background; }

    public Background getBackground() { return background; }

    public void setActiveCamera(Camera camera) { activeCamera = camera; }

    public Camera getActiveCamera() { return activeCamera; }

    Group newGroup() { return new World(); }
}
