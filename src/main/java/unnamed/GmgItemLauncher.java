/*
 * Opens the current item's URL through the MIDlet's platformRequest on its own thread. Security
 * and connection errors are ignored, and any other failure goes to the error screen.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;

final class GmgItemLauncher extends Thread {
    private final GameScreen gameScreen;

    GmgItemLauncher( GameScreen gameScreen ) {
        this.gameScreen = gameScreen;
    }

    public void run() {
	try {
	    Main.currentMidlet.platformRequest( gameScreen.gmgUrl[ gameScreen.currentGmgItem ] );
	} catch ( SecurityException e ) {
	} catch ( ConnectionNotFoundException e ) {
	} catch ( Throwable t ) {
	    gameScreen.showErrorScreen(
		"Error launching WAP browser.\\ \\" + t.getMessage() + "\\" + t.toString()
	    );
	}
    }
}
