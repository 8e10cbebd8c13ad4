import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class XozPlatform extends MIDlet {

    /** Instance of the game canvas class */
    public GameCanvas gameScreen;
    
    /** Launch counter */
    public static int launchCount = 0;

    /** Start the application */
    public final void startApp() {
        if (launchCount == 0) {
             new SplashCanvas(this).startThread();
             launchCount++;
        }
        else if (gameScreen != null)
            showGame();
    }

    /** Destroy application */
    public final void destroyApp(boolean unconditional) {
        if (gameScreen != null)
            gameScreen.releaseImages();
        notifyDestroyed();
    }

    /** Pause application */
    public final void pauseApp() {
        if (gameScreen != null)
            gameScreen.pause();
        notifyPaused();
    }

    /** Create an instance of game screen */
    public void createGame() {
        gameScreen = null;
        gameScreen = new GameCanvas(this);
    }

    /** Show the game */
    public void showGame() {
        Display.getDisplay(this).setCurrent(gameScreen);
        gameScreen.start();
    }

    /** Create the game after the splash-screen */
    public void startGame() {
        createGame();
    }

    /** Show the created game */
    public void restartGame() {
        showGame();
    }

}
