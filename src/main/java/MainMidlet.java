/*
 * Starts, pauses and ends the game for the phone, keeping one canvas for the MIDlet's life and
 * stopping its music whenever the phone pauses or destroys the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. The constructor publishes it in instance, which FootballCanvas
 * hands to Display.getDisplay. The canvas is created once, since its state is static and it
 * loads its images once, and is made current again whenever the phone resumes the MIDlet.
 */
public final class MainMidlet extends MIDlet {
    static MainMidlet instance;
    private FootballCanvas canvas = null;

    public MainMidlet() {
        // Set before the phone calls startApp, so the canvas can reach the MIDlet as soon as the
        // canvas exists.
        MainMidlet.instance = this;
    }

    protected final void startApp() {
        if (this.canvas == null) {
            this.canvas = new FootballCanvas();
        }
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected final void pauseApp() {
        this.stopMusic();
    }

    protected final void destroyApp(boolean unconditional) {
        this.stopMusic();
    }

    private void stopMusic() {
        if (this.canvas != null) {
            this.canvas.stopMusic();
        }
    }

    /**
     * The main menu's exit row.
     */
    static void quit() {
        // notifyDestroyed does not call destroyApp, so calling destroyApp first stops the music
        // before the MIDlet ends.
        MainMidlet.instance.destroyApp(true);
        MainMidlet.instance.notifyDestroyed();
    }
}
