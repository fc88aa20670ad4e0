/*
 * Runs the MIDlet lifecycle around GameScreen. The first startApp stores itself in currentMidlet,
 * loads settings, and shows and starts the game screen. Later calls resume music, pauseApp stops
 * it, and destroyApp saves settings, releases the music player and sets the stop flags before
 * notifying the platform.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet start point
 */
public class Main extends MIDlet
{
    public boolean started;
    public Display theDisplay;
    public static Main currentMidlet;
    private GameScreen game = null;
    
    public Main()
    {
        this.started = false;
    }
    
    
    public void startApp()
    {
        // startApp runs again on each resume from pause, so the started flag keeps setup to one
        // run.
        if( !this.started )
        {
            this.started   = true;
            currentMidlet = this;
            theDisplay     = Display.getDisplay( this );
            GameScreen.loadSettings();
            game = new GameScreen();
            theDisplay.setCurrent( game );
            game.startApp();
        }
        else
        {
            if( GameScreen.gameStarted && GameScreen.isEnabledMusic )
            {
	        if( GameScreen.playerMusic.getState() != Player.STARTED )
                   game.musicStart();
            }
        }
    }


    public void pauseApp()
    {
        if( GameScreen.gameStarted && GameScreen.isEnabledMusic )
        {
            if( GameScreen.playerMusic.getState() == Player.STARTED )
                game.musicStop();
        }
    }
    

    public void destroyApp( boolean unconditional )
    {
        GameScreen.writeSettings();
        
        // The player is used only once the game has started and a player exists; a MediaException
        // is printed and shutdown goes on.
        if( GameScreen.gameStarted && GameScreen.playerMusic != null )
        {
            try {
                GameScreen.playerMusic.stop();
                GameScreen.playerMusic.close();
            }
            catch( MediaException e ) {
                e.printStackTrace();
            }
            
        }
        
        GameScreen.playerMusic = null;
        GameScreen.stopFlashing            = true;
        GameScreen.stopFrameColorAnimation = true;
        GameScreen.stopMenuAnimation       = true;
        GameScreen.stopAnimateGame         = true;
        
        notifyDestroyed();
    }

}
