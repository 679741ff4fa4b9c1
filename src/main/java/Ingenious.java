/*
 * Runs the MIDlet. The constructor builds the single game canvas, startApp shows it and starts one
 * worker thread, and run repaints the canvas and applies queued sound requests about every 100 ms
 * until exitRequested is true. destroyApp then saves high scores and settings.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Ingenious extends MIDlet implements Runnable {
	/** The running MIDlet, set when it is constructed. */
	public static Ingenious instance = null;
	public static IngeniousCanvas gameScreen = null;
	/** Set to 'true' to exit the midlet. */
	public static boolean exitRequested = false;
	
	private Thread thread;
	private boolean paused = false;
	
	
	public Ingenious() {
		instance = this;
		gameScreen = new IngeniousCanvas(this);
	}
	
	public void startApp() {
		Display.getDisplay(this).setCurrent(gameScreen);
		
		// The thread is created only once, so resuming after pauseApp reuses the running loop
		// rather than starting a second one.
		if (thread == null) {
			(thread = new Thread(this)).start();
		}
		
		paused = false;
	}
	
	public void destroyApp(boolean unconditional) {
		//guardado de datos en caso de ser necesario
		HighScores.save();
		IngeniousCanvas.saveSettings();
		notifyDestroyed();
	}
	
	public void pauseApp() {
		paused = true;
		notifyPaused();
	}
	
	public void run() {
		do {
			long ms = System.currentTimeMillis();
           
			if (!paused) {
				// actualizar la pantalla y los sonidos
				Thread.yield();
				gameScreen.repaint();
				gameScreen.serviceRepaints();
				Navigator.update();
			}
            
			// wait (dormir el thread)
			try {
				while (System.currentTimeMillis() - ms < 100) {
					Thread.yield();
				}
			} catch (Exception ex) {}
		} while (!exitRequested);
    	
		destroyApp(false);
    }
}
