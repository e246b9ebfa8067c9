import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It starts the thread that runs GameClock and hands the life-cycle calls on to it.
 */
public class Arkanoid extends MIDlet {

    static Arkanoid instance;       // set before GameClock reads the JAD properties
    static Thread gameLoop;         // runs GameClock; GameClock clears it when its loop ends

    public Arkanoid() {
        instance = this;
    }

    protected void startApp() {
        // Only one loop thread at a time, and after a quit request a later startApp starts no new
        // loop.
        if (gameLoop == null && !GameClock.quitRequested) {
            gameLoop = new Thread(new GameClock());
            gameLoop.start();
        }
        // Called on every start: the first call shows the canvas, later calls resume the game.
        GameClock.showDisplay();
    }

    protected void pauseApp() {
        GameClock.pause();
    }

    /**
     * Ends the main loop and stops the sounds. Every caller calls notifyDestroyed right after, so
     * this does not; it may run twice (the loop's quitGame calls it again).
     */
    protected void destroyApp(boolean unconditional) {
        // The running loop reads this flag to end, and startApp reads it too.
        GameClock.quitRequested = true;
        Level.stopSounds();
    }
}
