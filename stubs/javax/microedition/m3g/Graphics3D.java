// Stand-in for JSR 184 (M3G), which no registry serves: it keeps the scene graph, draws no geometry.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

/** Renders nothing: a World render clears the viewport to its background colour. */
public class Graphics3D {
    private static Graphics3D instance;
    private Graphics target;
    private int x, y, width, height;
    // A phone's renderer takes about 50 ms a World frame and the game's loop leaves that time to
    // it, so render(World) keeps that pace; the tests set m3g.unpaced to run without it.
    private static final long FRAME_MILLIS = Boolean.getBoolean("m3g.unpaced") ? 0L : 50L;
    private long lastFrame;

    public static Graphics3D getInstance() {
        if (instance == null) instance = new Graphics3D();
        return instance;
    }

    /** target is a javax.microedition.lcdui.Graphics. */
    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        if (this.target != null) throw new IllegalStateException("already bound");
        this.target = (Graphics) target;
    }

    public void releaseTarget() { target = null; }

    public void setViewport(int x, int y, int width, int height) {
        this.x = x; this.y = y; this.width = width; this.height = height;
    }

    public void setCamera(Camera camera, Transform transform) {
    }

    public void clear(Background background) {
        if (target == null) throw new IllegalStateException("no target");
        int cx = target.getClipX(), cy = target.getClipY(), cw = target.getClipWidth(), ch = target.getClipHeight();
        int color = target.getColor();
        target.clipRect(x, y, width, height);
        target.setColor(background == null ? 0 : background.getColor() & 0xFFFFFF);
        target.fillRect(x, y, width, height);
        target.setColor(color);
        target.setClip(cx, cy, cw, ch);
    }

    public void render(World world) {
        if (world.getActiveCamera() == null) throw new IllegalStateException("no active camera");
        clear(world.getBackground());
        long wait = lastFrame + FRAME_MILLIS - System.currentTimeMillis();
        if (wait > 0L) {
            try { Thread.sleep(wait); } catch (InterruptedException e) { }
        }
        lastFrame = System.currentTimeMillis();
    }

    public void render(Node node, Transform transform) {
        if (target == null) throw new IllegalStateException("no target");
    }
}
