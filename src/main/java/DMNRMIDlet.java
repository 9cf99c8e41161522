/*
 * Drives the game through the MIDlet lifecycle: the first startApp builds, starts and shows the
 * SceneCanvas, later calls only resume it, and destroyApp stops, saves and drops the canvas before
 * signalling exit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class DMNRMIDlet extends MIDlet {
    public Display display = Display.getDisplay(this);
    public SceneCanvas screen;
    
	/* (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#startApp()
	 */
	public final void startApp() throws MIDletStateChangeException {
		// A null screen marks the first start, since startApp is also called on each resume from
		// pause.
		if (this.screen == null){
			this.screen = new SceneCanvas(this);
			SceneCanvas.resumeGame();
			this.screen.startGame();
			this.display.setCurrent(screen);
		}else{
			SceneCanvas.resumeGame();
		}		
	}
	
	/* (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#pauseApp()
	 */
	public final void pauseApp() {
		SceneCanvas.pauseGame();
	}
	
	/* (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
	 */
	public final void destroyApp(final boolean unconditional) {
		releaseScreen();
		notifyDestroyed();
	}
	private void releaseScreen() {
		SceneCanvas lock = screen;
		// nothing to lock on or release once the screen is gone
		if (lock == null){
			return;
		}
		synchronized(lock){
			// Rechecked under the lock so a concurrent second release sees null and does nothing.
			if (screen != null){
				SceneCanvas.stopRunning();
				screen.saveAndRelease();
				screen = null;
			}
		}
		
	}
	public final void exitApp(){
		destroyApp(true);
	}
}
