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
        // The platform calls startApp again after every pause, so setup runs only on the first
        // call and later calls only resume music.
        if( !this.started )
        {
            this.started   = true;
            currentMidlet = this;
            theDisplay     = Display.getDisplay( this );
            unnamed.GameScreen.loadSettings();
            game = new unnamed.GameScreen();
            theDisplay.setCurrent( game );
            game.startApp();
        }
        else
        {
            if( unnamed.GameScreen.gameStarted && unnamed.GameScreen.isEnabledMusic )
            {
	        // Music is restarted only if not already playing, to avoid starting the player twice.
	        if( unnamed.GameScreen.playerMusic.getState() != Player.STARTED )
                   game.musicStart();
            }
        }
    }


    public void pauseApp()
    {
        if( unnamed.GameScreen.gameStarted && unnamed.GameScreen.isEnabledMusic )
        {
            if( unnamed.GameScreen.playerMusic.getState() == Player.STARTED )
                game.musicStop();
        }
    }
    

    public void destroyApp( boolean unconditional )
    {
        // Settings are written first so they survive even if stopping the player fails.
        unnamed.GameScreen.writeSettings();
        
        // The player is only stopped when a game was started and it exists; a failed stop skips
        // close but the reference is still dropped.
        if( unnamed.GameScreen.gameStarted && unnamed.GameScreen.playerMusic != null )
        {
            try {
                unnamed.GameScreen.playerMusic.stop();
                unnamed.GameScreen.playerMusic.close();
            }
            catch( MediaException e ) {
                e.printStackTrace();
            }
            
        }
        
        unnamed.GameScreen.playerMusic = null;
        // These flags tell the animation loops to end before the MIDlet reports itself destroyed.
        unnamed.GameScreen.stopFlashing            = true;
        unnamed.GameScreen.stopFrameColorAnimation = true;
        unnamed.GameScreen.stopMenuAnimation       = true;
        unnamed.GameScreen.stopAnimateGame         = true;
        
        notifyDestroyed();
    }

}
