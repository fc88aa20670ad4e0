package unnamed;

import javax.microedition.io.ConnectionNotFoundException;

final class GameScreen$2 extends Thread {
    private final GameScreen gameScreen;

    GameScreen$2( unnamed.GameScreen gamescreen ) {
        this.gameScreen = gamescreen;
    }

    public void run() {
	try {
	    // Same as the other launcher thread, but any other failure is also printed and only its
	    // message is shown.
	    Main.currentMidlet.platformRequest( gameScreen.gmgLinkUrl );
	} catch ( SecurityException e ) {
	} catch ( ConnectionNotFoundException e ) {
	} catch ( Throwable t ) {
	    t.printStackTrace();
	    gameScreen.showErrorScreen( t.getMessage() );
	}
    }
}
