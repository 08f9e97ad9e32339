/*
 * MIDlet entry point: the constructor creates the game canvas, startApp shows it and starts its
 * frame timer, and destroyApp clears the display.
 */
package DOTC;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class DOTCMidlet extends MIDlet {
    
    private static GameCanvas gameCanvas;
    public Display display;
    
    public DOTCMidlet() {
        display = Display.getDisplay(this);
        gameCanvas = new GameCanvas(this);
    }
    
    public void startApp() {
        display.setCurrent(gameCanvas);
        gameCanvas.startFrameTimer();
    }
    
    public void pauseApp() {
    }
    
    public void destroyApp(boolean unconditional) {
        display.setCurrent(null);
    }
    
    /**
     * Ends the app from inside the game; the application manager does not call destroyApp after
     * notifyDestroyed, so it is called here first.
     */
    public void quit(){
    	destroyApp(false);
    	notifyDestroyed();
    }
}
