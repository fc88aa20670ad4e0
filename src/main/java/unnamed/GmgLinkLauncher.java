/*
 * Opens the link URL through the MIDlet's platformRequest on its own thread, ignoring security and
 * connection errors and printing and showing any other failure.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;

final class GmgLinkLauncher extends Thread {
    private final GameScreen gameScreen;

    GmgLinkLauncher( GameScreen gameScreen ) {
        this.gameScreen = gameScreen;
    }

    public void run() {
	try {
	    Main.currentMidlet.platformRequest( gameScreen.gmgLinkUrl );
	} catch ( SecurityException e ) {
	} catch ( ConnectionNotFoundException e ) {
	} catch ( Throwable t ) {
	    t.printStackTrace();
	    gameScreen.showErrorScreen( t.getMessage() );
	}
    }
}
