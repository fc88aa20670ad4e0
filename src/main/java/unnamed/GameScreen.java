/*
 * Runs the whole game UI on one full-screen canvas: a logo and loading sequence, animated menus,
 * options, help and about texts, the GMG screens, a branching dialog game driven by a scenario
 * file, and an error screen. paint and keyPressed dispatch on the static currentScreen. Screen
 * changes go through OperationThread workers that shrink the central menu field, swap the screen
 * and menu item state, grow the field again and start animation loops. The workers and the key
 * handlers share state through static flags such as isAnimationFieldResizeInProgress,
 * stopMenuAnimation and stopAnimateGame. Texts, numbers and menu labels come from resource files
 * and application properties at startup, are stored as int arrays packed by FontMapper, and are
 * drawn with VectorFont.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import font.FontMapper;
import font.VectorFont;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * All layout arithmetic works in the fixed SCREEN_WIDTH by SCREEN_HEIGHT coordinate space below,
 * not the canvas size, except the clip and border code that calls getWidth and getHeight.
 */
public class GameScreen extends FullCanvas
{
    /**
     * Screen ids held in currentScreen. paint, keyPressed and the OP_CHANGE_SCREEN handler switch
     * on them, and the OperationThread constructor maps each screen that has a central field to
     * the half-height that field opens to.
     */
    private static final int SCREEN_LOGO = 1;
    private static final int SCREEN_MENU_MAIN = 3;
    private static final int SCREEN_MENU_ABOUT = 4;
    private static final int SCREEN_MENU_HELP = 5;
    private static final int SCREEN_MENU_OPTIONS = 6;
    private static final int SCREEN_GAME_DIALOG = 10;
    private static final int SCREEN_FINISH_GAME = 89;
    private static final int SCREEN_ERROR = 99;
    
    static private final int SCREEN_GET_MORE_GAMES = 12; // GMG
    /**
     * Bit i of currentClothes selects the image /part(i+1).png, which requestImageUpdate draws at
     * index i of these two position arrays; all six entries currently share one origin.
     */
    private static final int NUMBER_OF_CLOTHES_PARTS = 6;
    private static final int[] CLOTHES_PARTS_POSITIONS_X = new int[] {21, 21, 21, 21, 21, 21};
    private static final int[] CLOTHES_PARTS_POSITIONS_Y = new int[] {61, 61, 61, 61, 61, 61};
	private static final int SCREEN_WIDTH = 240;
    private static final int SCREEN_HEIGHT = 320;

    private static int COLOR_WHITE = 0xffffff;
    private static int COLOR_BLACK = 0x000000;
    private static int COLOR_HUD_ACTIVE = 0x000000;
    
	/*
    * GMG
    */
    static public boolean gameStarted = false;
    public static boolean gamePaused = false;
    /**
     * Random number generator, used by game engine
     */
    public Random rnd = new Random();

    
    private Image imgIconsMain  = null;
    private Image imgFaces = null;    
    private Image imgArrows = null;
    
    private Image imgHud = null;
    private Image imgTransparent = null;
    
    private Image[] imgClothesParts = new Image[NUMBER_OF_CLOTHES_PARTS];

    /**
     * Static so that OperationThread, a static nested class, can read and assign it directly. The
     * value -1 matches no case, so paint draws nothing and keyPressed ignores keys; showGmgScreen
     * also pushes nothing on the back stack for it.
     */
    private static int currentScreen = -1;
    /**
     * Back stack of screen ids stored as Integer objects. Help, options, the in-game menu and the
     * GMG screen push the screen they leave, and their exit keys pop it to go back. An empty stack
     * on the GMG screen means it was reached at startup.
     */
    private Stack previousScreenStack = new Stack();
    
    private boolean bottleIndicatorShown = false;
    
    /**
     * Replaced by the table from loadConfFile during loading. Every getConf lookup reads this
     * field, so initializeConstants only works after that assignment.
     */
    Hashtable conf = new Hashtable();
    
    /**
     * Frames stored at the index equal to their id. Ids may leave gaps, and the gaps hold null
     * after setSize.
     */
    private Vector scenario = null;

    /**
     * One entry per scenario slot, gaps included. An entry is 0 until the player leaves that
     * frame, then holds the chosen option index plus one. switchCurrentFrameTo and the arcade
     * prompt step write it, and 'J' and 'V' frames read it.
     */
    private int[] framesStates;

    /**
     * Raised by pause and cleared by the OP_SLEEP worker; pause spins until it drops.
     */
    public static boolean isSleeping = false;    
    public static int FLASH_INTERVAL = 750;
    /**
     * flashState toggles every FLASH_INTERVAL ms in the OP_FLASH worker and gates the press-key
     * prompt on the logo. Setting stopFlashing ends that loop, which then resets the flag for the
     * next run.
     */
    public static boolean flashState = false;
    public static boolean isFlashing = false;
    public static boolean stopFlashing = false;

    /**
     * Copy of menuFieldHeightCurrent taken when a screen change is requested. menuCloseAnimation
     * divides it by MENU_ANIMATION_CLOSING_SPEED, so every close takes about the same number of
     * ticks.
     */
    public int menuFieldHeightCurrentMax = -1;
    /**
     * Half-height the field grows back to after a screen change, set per target screen in the
     * OperationThread constructor.
     */
    public int menuFieldHeightRequested = -1;
    
    public long previousBeginTime = 0;
    
    // Fonts
    private VectorFont fontHelpPlain;
    private VectorFont fontHelpBold;
    private VectorFont fontMenu;
    private VectorFont fontDialog;
    private VectorFont fontGMG;
    
    /**
     * The three special character codes below are single mapped bytes, all taken from one packed
     * int in the constructor.
     */
    private FontMapper fontMapper;
    private int SPECIAL_CHAR_BOLD;
    private int BREAK_LINE_CHAR_INT;
    private int SPLIT_CHAR_INT;
	
	/**
     * GMG disabled. Application will work just like if there were no GMG
     *      section added.
     */
    static public final int GMG_MODE_NONE = 0;
    
    /**
     * GMG mode, with full link to wap page
     */
    static public final int GMG_MODE_LINK = 1;
    
    /**
     * GMG mode, with banner images, descriptions, and links to
     *      wap pages of each item
     */
    static public final int GMG_MODE_SPLASHES = 2;
    
    /**
     * GMG mode, with banner splashes on full page each, and links to
     * wap pages of each item
     */
    static public final int GMG_MODE_SPLASHES_FULL_SCREEN = 3;
    
    /**
     * Field of utility commands, that controles advertising
     */
    private boolean gmgMenuEnabled = false;
    /**
     * When gmgStartupEnabled is set, logoDisabled decides when the GMG screen appears. If it is
     * true, the GMG screen appears as soon as the game logo image has loaded. If it is false, it
     * appears after BRAND_LOGO_DISPLAY_TIME, in place of the game logo screen.
     */
    private boolean gmgStartupEnabled = false;
    private boolean logoDisabled = false;
    private boolean gmgButtonsDisabled = false;
    private int gmgMenuMode = GMG_MODE_NONE;
    String gmgLinkUrl = null;
	
	/**
	* Constructor
	*/
	
    public GameScreen()
	{
        // load vector fonts
        try
		{
            // Any exception that occurs before fontMapper is assigned leaves fontMapper null,
            // which makes paint_ErrorScreen fall back to the platform font.
            fontDialog = new VectorFont("/ls_15.font");
            fontMenu = new VectorFont("/ls_17_b.font");

            // The plain help font and the GMG font are the same objects as the dialog and menu
            // fonts, so one loaded font can serve several roles.
            fontHelpPlain = fontDialog;
            fontHelpBold = new VectorFont("/ls_15_b.font");
            fontGMG = fontMenu;
            
            fontMapper = new FontMapper("/charset.txt.JUTF", true);
            FontMapper.setDefault(fontMapper);
            
            // mapString packs mapped characters one byte each into ints, lowest byte first. Space,
            // backslash and asterisk therefore come back in bytes 0, 1 and 2 of the first int.
            // Space becomes the wrap split point, backslash a forced line break (the error
            // messages here use it), and asterisk the bold-line marker.
            int[] specialChars = fontMapper.mapString(" \\*");
            SPLIT_CHAR_INT = specialChars[0] & 0xff;
            BREAK_LINE_CHAR_INT = (specialChars[0] >> 8) & 0xff;
            SPECIAL_CHAR_BOLD = (specialChars[0] >> 16) & 0xff;
                    
        }
		catch (Exception ex)
		{
            // Returning here skips the GMG properties and the switch to the logo, so the error
            // screen set just before stays current.
            showErrorScreen("Can't load vector fonts!\\" + ex.getMessage());
            System.out.println("Can't load vector fonts!");
            return;
        }
        // GMG
        String checkGMG = Main.currentMidlet.getAppProperty("GMG-Show-At-Menu");
        if (checkGMG != null && checkGMG.equals("true"))
        {
            gmgMenuEnabled = true;
        }
        
        String checkStartupGMG = Main.currentMidlet.getAppProperty("GMG-Show-At-Startup");
        if (checkStartupGMG != null && checkStartupGMG.equals("true"))
        {
            gmgStartupEnabled = true;
        }
        
        String logoDisabledStr = Main.currentMidlet.getAppProperty("GMG-Disable-Logo");
        if (logoDisabledStr != null && logoDisabledStr.equals("true"))
        {
            logoDisabled = true;
        }
        
        String buttonsDisabledStr = Main.currentMidlet.getAppProperty("GMG-Disable-Buttons");
        if (buttonsDisabledStr != null && buttonsDisabledStr.equals("true"))
        {
            gmgButtonsDisabled = true;
        }
        
        currentScreen = SCREEN_LOGO;
    }

	/**
	 * Initialize global constants from configuration file. This method is
	 * result of convertation of all const fields to parameters that are
	 * loaded from config file. Need to call this method after resource loading.
	 */
	public void initializeConstants()
	{
		//
		// Constants
		//
        
        MENU_FIELD_HEIGHT = getConfInt("MENU_FIELD_HEIGHT");
        
        MENU_FIELD_BORDER_COLOR = getConfInt("MENU_FIELD_BORDER_COLOR");
        MENU_TEXT_MARGIN = getConfInt("MENU_TEXT_MARGIN");
        MENU_ICONS_POSITION = getConfInt("MENU_ICONS_POSITION");
        MENU_ANIMATION_BASE_INTERVAL = getConfInt("MENU_ANIMATION_BASE_INTERVAL");
        MENU_ANIMATION_OPENING_SPEED = getConfInt("MENU_ANIMATION_OPENING_SPEED");
        MENU_ANIMATION_CLOSING_SPEED = getConfInt("MENU_ANIMATION_CLOSING_SPEED");
        MENU_ANIMATION_OPENING_MIN_SPEED = getConfInt("MENU_ANIMATION_OPENING_MIN_SPEED");
        MENU_ICONS_WIDTH = getConfInt("MENU_ICONS_WIDTH");
        MENU_ICONS_SMALL_WIDTH = getConfInt("MENU_ICONS_SMALL_WIDTH");
        MENU_ARROW_MOVEMENT_SIZE = getConfInt("MENU_ARROW_MOVEMENT_SIZE");
        MENU_ARROW_MOVEMENT_STEP = getConfInt("MENU_ARROW_MOVEMENT_STEP");


        // Menu labels are kept in mapped form. keyPressed_Menu identifies the chosen item by
        // comparing these array references with ==, so the menu lists built below must hold these
        // same arrays, not copies.
        TEXT_MENU_MAIN_START = fontMapper.mapString(getConfString("TEXT_MENU_MAIN_START"));
        TEXT_MENU_INSTRUCTIONS = fontMapper.mapString(getConfString("TEXT_MENU_INSTRUCTIONS"));
        TEXT_MENU_ABOUT = fontMapper.mapString(getConfString("TEXT_MENU_ABOUT"));
        TEXT_MENU_EXIT = fontMapper.mapString(getConfString("TEXT_MENU_EXIT"));
        TEXT_MENU_CONTINUE = fontMapper.mapString(getConfString("TEXT_MENU_CONTINUE"));
        TEXT_MENU_OPTIONS = fontMapper.mapString(getConfString("TEXT_MENU_OPTIONS"));
        TEXT_MENU_GOTO_MAIN = fontMapper.mapString(getConfString("TEXT_MENU_GOTO_MAIN"));
        TEXT_MENU_ARCADE = fontMapper.mapString(getConfString("TEXT_MENU_ARCADE"));
        TEXT_MENU_FOTO_DEBUG = fontMapper.mapString(getConfString("TEXT_MENU_FOTO_DEBUG"));
        TEXT_MUSIC_ON = fontMapper.mapString(getConfString("TEXT_MUSIC_ON"));
        TEXT_MUSIC_OFF = fontMapper.mapString(getConfString("TEXT_MUSIC_OFF"));

        TEXT_MENU_GET_MORE_GAMES = fontMapper.mapString(getConfString("TEXT_MENU_GET_MORE_GAMES"));

        // Each item list has a parallel array of column indexes into the icon sheet, one per item
        // and in the same order.
        MENU_ITEMS_MAIN = new int[][]
        {
            TEXT_MENU_MAIN_START,
            TEXT_MENU_OPTIONS,
            TEXT_MENU_INSTRUCTIONS,
            TEXT_MENU_ABOUT,
            TEXT_MENU_EXIT
        };
        MENU_ITEMS_MAIN_ICONS_INDEXES = new int[] {0, 3, 1, 2, 5};

        MENU_ITEMS_MAIN_WITH_ARCADE = new int[][]
        {
            TEXT_MENU_ARCADE,
            TEXT_MENU_MAIN_START,
            TEXT_MENU_OPTIONS,
            TEXT_MENU_INSTRUCTIONS,
            TEXT_MENU_ABOUT,
            TEXT_MENU_EXIT
        };
        MENU_ITEMS_MAIN_ARCADE_ICONS_INDEXES = new int[] {6, 0, 3, 1, 2, 5};

        MENU_ITEMS_INGAME = new int[][]
        {
            TEXT_MENU_CONTINUE,
            TEXT_MENU_OPTIONS,
            TEXT_MENU_INSTRUCTIONS,
            TEXT_MENU_ABOUT,
            TEXT_MENU_GOTO_MAIN
        };
        MENU_ITEMS_INGAME_ICONS_INDEXES = new int[] {6, 3, 1, 2, 4};

        // Index 0 is music off and index 1 is music on. showEnableSound relies on this order when
        // it preselects the current setting.
        MENU_ITEMS_ENABLE_SOUND = new int[][]
        {
            TEXT_MUSIC_OFF,
            TEXT_MUSIC_ON
        };
        MENU_ITEMS_ENABLE_SOUND_ICONS_INDEXES = new int[] {8, 7};

        // GMG: insert "get more games" item before the last menu item
        if (gmgMenuEnabled)
        {
            // Copies all items but the last, puts the GMG label in the second-to-last slot with
            // icon column 9, and moves the last item after it. The five main items thus become
            // start, options, instructions, about, GMG, exit.
            int[][] tmpStr = new int[MENU_ITEMS_MAIN.length + 1][];
            int[] tmpIcons = new int[MENU_ITEMS_MAIN.length + 1];
            
            for (int i = 0; i < MENU_ITEMS_MAIN.length - 1; i++)
            {
                tmpStr[i] = MENU_ITEMS_MAIN[i];
                tmpIcons[i] = MENU_ITEMS_MAIN_ICONS_INDEXES[i];
            }
            
            tmpStr[tmpStr.length - 2] = TEXT_MENU_GET_MORE_GAMES;
            tmpIcons[tmpIcons.length - 2] = 9;
            
            tmpStr[tmpStr.length - 1] = MENU_ITEMS_MAIN[MENU_ITEMS_MAIN.length - 1];
            tmpIcons[tmpIcons.length - 1] = MENU_ITEMS_MAIN_ICONS_INDEXES[MENU_ITEMS_MAIN_ICONS_INDEXES.length - 1];
            
            MENU_ITEMS_MAIN = tmpStr;
            MENU_ITEMS_MAIN_ICONS_INDEXES = tmpIcons;
            
            // Applies the same insertion to the six-item list that begins with the arcade entry.
            tmpStr = new int[MENU_ITEMS_MAIN_WITH_ARCADE.length + 1][];
            tmpIcons = new int[MENU_ITEMS_MAIN_WITH_ARCADE.length + 1];
            
            for (int i = 0; i < MENU_ITEMS_MAIN_WITH_ARCADE.length - 1; i++)
            {
                tmpStr[i] = MENU_ITEMS_MAIN_WITH_ARCADE[i];
                tmpIcons[i] = MENU_ITEMS_MAIN_ARCADE_ICONS_INDEXES[i];
            }
            
            tmpStr[tmpStr.length - 2] = TEXT_MENU_GET_MORE_GAMES;
            tmpIcons[tmpIcons.length - 2] = 9;
            
            tmpStr[tmpStr.length - 1] = MENU_ITEMS_MAIN_WITH_ARCADE[MENU_ITEMS_MAIN_WITH_ARCADE.length - 1];
            tmpIcons[tmpIcons.length - 1] = MENU_ITEMS_MAIN_ARCADE_ICONS_INDEXES[MENU_ITEMS_MAIN_ARCADE_ICONS_INDEXES.length - 1];
            
            MENU_ITEMS_MAIN_WITH_ARCADE = tmpStr;
            MENU_ITEMS_MAIN_ARCADE_ICONS_INDEXES = tmpIcons;

            // Only "Link", "Image" and "Full" are accepted. A missing or other value maps to
            // GMG_MODE_NONE, which is reported on the error screen and stops initialization before
            // the option and help texts are built.
            String gmgModeStr = Main.currentMidlet.getAppProperty("GMG-Menu-Mode");
            if (gmgModeStr == null)
            {
                gmgMenuMode = GMG_MODE_NONE;
            }
            else if (gmgModeStr.equals("Link"))
            {
                gmgMenuMode = GMG_MODE_LINK;
            }
            else if (gmgModeStr.equals("Image"))
            {
                gmgMenuMode = GMG_MODE_SPLASHES;
            }
            else if (gmgModeStr.equals("Full"))
            {
                gmgMenuMode = GMG_MODE_SPLASHES_FULL_SCREEN;
            }
            else
            {
                gmgMenuMode = GMG_MODE_NONE;
            }

            if (gmgMenuMode == GMG_MODE_NONE)
            {
                showErrorScreen("GMG-Menu-Mode error.\\Unknown mode: " + gmgModeStr);
                return;
            }
            else if (gmgMenuMode == GMG_MODE_LINK)
            {
                gmgModeStr = Main.currentMidlet.getAppProperty("GMG-Link-URL");
                
                if (gmgModeStr == null || !gmgModeStr.startsWith("http://"))
                {
                    showErrorScreen("GMG-Link-URL error.\\Empty or incorect URL.\\" + gmgModeStr);
                    return;
                }
                gmgLinkUrl = gmgModeStr;
            }
        }

        OPTION_TEXT_MUSIC = getConfString("OPTION_TEXT_MUSIC");
        OPTION_TEXT_SOUND = getConfString("OPTION_TEXT_SOUND");
        OPTION_TEXT_ENABLE_SOUND = getConfString("OPTION_TEXT_ENABLE_SOUND");
        OPTION_TEXT_OK = getConfString("OPTION_TEXT_OK");
        OPTION_TEXT_OFF = getConfString("OPTION_TEXT_OFF");
        OPTION_TEXT_YES = getConfString("OPTION_TEXT_YES");
        OPTION_TEXT_NO = getConfString("OPTION_TEXT_NO");


        // paint_Options draws this list bottom-up, so OK at index 0 is the lowest row. The options
        // code tests entries with ==, which works because the array holds the same String objects
        // as the OPTION_TEXT_ fields.
        OPTIONS_TEXTS = new String[]
        {
            OPTION_TEXT_OK,
            OPTION_TEXT_ENABLE_SOUND,
            OPTION_TEXT_MUSIC
        };

        optionInterline = 6;
        // Half-height of the options field: each row is one menu font line plus the interline,
        // with one interline of margin above and below. The sum is halved because the field spans
        // this much on each side of the screen centre. With a 20 px font: (3 * 26 + 12) / 2 = 45.
        OPTIONS_FIELD_HEIGHT = (OPTIONS_TEXTS.length * (fontMenu.getHeight() + optionInterline) + 2 * optionInterline) / 2;

        // types of menu fields
        HELP_FIELD_HEIGHT = getConfInt("HELP_FIELD_HEIGHT");

        HELP_TEXT_WIDTH = getConfInt("HELP_TEXT_WIDTH");
        // HELP_TEXT_WIDTH is a percentage of the screen width. One arrow column (half the arrow
        // sheet) is taken off so the scroll arrows at the right edge stay clear of the text.
        HELP_TEXT_LINES = fontHelpPlain.wrapString(fontMapper.mapString(getConfString("help.text")),
                SCREEN_WIDTH * HELP_TEXT_WIDTH / 100 - imgArrows.getWidth() / 2, SPLIT_CHAR_INT, BREAK_LINE_CHAR_INT);
        // Turns the configured half-height into the number of whole lines that fit in the full
        // field, then rewrites HELP_FIELD_HEIGHT to fit exactly those lines plus the top margin.
        // For a configured 60 and a 15 px line: 120 / 15 = 8 lines, then (15 * 8 + 2 + 1) / 2 + 1
        // = 62.
        helpTextLinesOnScreen = 2 * HELP_FIELD_HEIGHT / (fontHelpPlain.getHeight() + HELP_TEXT_INTERLINE);
        HELP_FIELD_HEIGHT = ((fontHelpPlain.getHeight() + HELP_TEXT_INTERLINE) * helpTextLinesOnScreen + 2 * HELP_TEXT_TOP_MARGIN + 1) / 2 + 1;


        // The about text uses the help wrap width. Through showHelpAbout it is also shown with the
        // help field geometry.
        ABOUT_TEXT_LINES = fontHelpPlain.wrapString(fontMapper.mapString(getConfString("ABOUT_TEXT")),
                SCREEN_WIDTH * HELP_TEXT_WIDTH / 100 - imgArrows.getWidth() / 2, SPLIT_CHAR_INT, BREAK_LINE_CHAR_INT);
        ABOUT_FIELD_HEIGHT = getConfInt("ABOUT_FIELD_HEIGHT");

        ARCADE_ARROW_OFFSET_X = getConfInt("ARCADE_ARROW_OFFSET_X");
        ARCADE_ARROW_OFFSET_Y = getConfInt("ARCADE_ARROW_OFFSET_Y");
        ARCADE_ARROW_MOVEMENT_SIZE = getConfInt("ARCADE_ARROW_MOVEMENT_SIZE");
        ARCADE_ARROW_MOVEMENT_SPEED = getConfInt("ARCADE_ARROW_MOVEMENT_SPEED");
        ARCADE_ARROW_MOVEMENT_STEP = getConfInt("ARCADE_ARROW_MOVEMENT_STEP");

        WINNING_AREA_RADIUS = getConfInt("WINNING_AREA_RADIUS");

        ARCADE_PARAM_TEXT_1 = fontMapper.mapString(getConfString("ARCADE_PARAM_TEXT_1"));
        ARCADE_PARAM_TEXT_2 = fontMapper.mapString(getConfString("ARCADE_PARAM_TEXT_2"));

        // Hint texts HINT_TEXT_0 onward are read up to HINTS_COUNT. The game code shows hint ids 0
        // to 3, so the count must be at least 4.
        int hc = getConfInt("HINTS_COUNT");
        HINTS_TEXTS = new int[hc][];
        for (int i = 0; i < hc; i++)
        {
            HINTS_TEXTS[i] = fontMapper.mapString(getConfString("HINT_TEXT_" + i));
        }

        FINISH_FIELD_HEIGHT = getConfInt("FINISH_FIELD_HEIGHT");
        FINISH_MARGIN = getConfInt("FINISH_MARGIN");
        FINISH_END_TEXT = fontMapper.mapString(getConfString("FINISH_END_TEXT"));



        LOGO_TEXT_LOADING = fontMapper.mapString(getConfString("LOGO_TEXT_LOADING"));
        // The press-key prompt is wrapped to 228 px and only its first two lines are kept.
        // LOGO_TEXT_PRESS_2 stays null when the prompt fits on one line, and paint_LogoScreen then
        // centres that single line.
        int[][] tmp_lines = fontHelpPlain.wrapString(fontMapper.mapString(getConfString("LOGO_TEXT_PRESS")),
                228, SPLIT_CHAR_INT, BREAK_LINE_CHAR_INT);
        LOGO_TEXT_PRESS = tmp_lines[0];
        if (tmp_lines.length > 1)
        {
            LOGO_TEXT_PRESS_2 = tmp_lines[1];
        }
        else
        {
            LOGO_BAR_COLOR = getConfHex("LOGO_BAR_COLOR");
        }
        LOGO_BAR_WIDTH = getConfInt("LOGO_BAR_WIDTH");
        LOGO_BAR_HEIGHT = getConfInt("LOGO_BAR_HEIGHT");
        LOGO_BAR_POS = getConfInt("LOGO_BAR_POS");
        LOGO_TEXT_POS = getConfInt("LOGO_TEXT_POS");
	}

    /**
	 * User can press key more times than frameRefreshRate. We react only once.
	 */
	private boolean keysBlocked = false;
	
	/**
	 * Main painting method of elements on screen.
	 * @param g
	 * 		Graphics
	 */
    public void paint(Graphics g)
	{
		// Screens with no case here, including -1 during transitions, draw nothing.
		switch (currentScreen)
		{
			case SCREEN_LOGO:
				paint_LogoScreen(g);
				break;
			case SCREEN_MENU_MAIN:
				paint_Menu(g);
				break;
			case SCREEN_MENU_ABOUT:
				paint_HelpAbout(g);
				break;
			case SCREEN_MENU_HELP:
				paint_HelpAbout(g);
				break;
			case SCREEN_MENU_OPTIONS:
				paint_Options(g);
				break;
			case SCREEN_GAME_DIALOG:
				paint_GameDialog(g);
				break;
            case SCREEN_GET_MORE_GAMES: // GMG
                paint_GetMoreGames(g);
                break;
			case SCREEN_FINISH_GAME:
				paint_Finish(g);
				break;
			case SCREEN_ERROR:
				paint_ErrorScreen(g);
				break;
		}
		// Clearing the block after each paint lets keyPressed handle only one key per painted
		// frame.
		keysBlocked = false;
	}

	/**
	 * Every press of key from user is catched here and transmited to
	 * specific handlers depending on current program state.
	 * @param key
	 * 		Key pressed
	 */
    protected void keyPressed(int key)
	{
		// Keys are dropped while a screen change resizes the field, and any further key before the
		// next paint is dropped as well.
		if (keysBlocked || isAnimationFieldResizeInProgress)
		{
			return;
		}
		
		keysBlocked = true;
		switch (currentScreen)
		{
			case SCREEN_LOGO:
				keyPressed_LogoScreen(key);
				break;
			case SCREEN_MENU_MAIN:
				keyPressed_Menu(key);
				break;
			case SCREEN_MENU_ABOUT:
				keyPressed_HelpAbout(key);
				break;
			case SCREEN_MENU_HELP:
				keyPressed_HelpAbout(key);
				break;
			case SCREEN_MENU_OPTIONS:
				keyPressed_Options(key);
				break;
			case SCREEN_GAME_DIALOG:
				keyPressed_GameDialog(key);
				break;
			case SCREEN_GET_MORE_GAMES: // GMG
                keyPressed_GetMoreGames(key);
                break;
			case SCREEN_FINISH_GAME:
				keyPressed_Finish(key);
				break;
			case SCREEN_ERROR:
				keyPressed_ErrorScreen(key);
				break;
		}
	}
	
    protected void keyRepeated(int key)
	{
		// Auto-repeat is ignored while the icon row is still scrolling toward another item. FIRE
		// never repeats, so holding the select key does not run an action again and again.
		if (isAnimationIconsInProgress && itemSelected != itemDest)
			return;
        
        if (getGameAction(key) == Canvas.FIRE)
        {
			return;
        }
		keyPressed(key);
	}

    /**
     * Maps key -6 to FIRE before asking the platform. A key code the platform rejects with
     * IllegalArgumentException yields 0, which matches no game action in the handlers.
     */
    public int getGameAction(int key)
    {
        // left soft key acts as fire
        if (key == -6)
        {
            return Canvas.FIRE;
        }
        
        try
        {
            return super.getGameAction(key);
        } 
        catch (IllegalArgumentException er)
        {
            return 0;
        }
    }
    
	/**
	 * The options screen keeps the music volume between 1 and VOLUME_MAX. Every call to setLevel
	 * multiplies it by 10 to reach the 0 to 100 VolumeControl scale.
	 */
	public static int VOLUME_MAX = 10;
	public static int volumeMusic = VOLUME_MAX / 2;

    /**
     * When this flag is set, showMenuMain uses the list that begins with the arcade entry. That
     * entry restarts the game at continueFrameId.
     */
    public static boolean isContinueIconEnabled = false;
	public static int continueFrameId = -1;
	
	/**
     * Loads music settings from the record store, or sets defaults if none are saved
	 */
	public static void loadSettings()
	{
		try
		{
			// Record 1 holds a boolean music flag followed by an int volume, the layout
			// writeSettings writes. openRecordStore with false throws a RecordStoreException when
			// the store does not exist yet, and that lands in the defaults branch.
			RecordStore rs = RecordStore.openRecordStore("Settings",false);
			byte[] input = rs.getRecord(1);
			ByteArrayInputStream bais = new ByteArrayInputStream(input);
			DataInputStream dis = new DataInputStream(bais);
			
			isEnabledMusic = dis.readBoolean();
			volumeMusic = dis.readInt();
                        
			dis.close();
			rs.closeRecordStore();
		}
		catch (RecordStoreException ex)
		{
			// no saved settings yet: use defaults
			isEnabledMusic = true;
            
			isContinueIconEnabled = false;
			continueFrameId = -1;
			volumeMusic = VOLUME_MAX / 2;
		}
		catch (IOException ex)
		{
			// A short or damaged record keeps any field already read and leaves the rest at their
			// current values.
			ex.printStackTrace();
		}
	}

	/**
	 * Deletes and recreates the store so that the single record gets id 1, the id loadSettings
	 * reads. On the first save there is no store to delete, and that exception is only printed.
	 */
	public static void writeSettings()
	{
		try
		{
			RecordStore.deleteRecordStore("Settings");
		}
		catch (RecordStoreException ex)
		{
			ex.printStackTrace();
		} 
		
		try
		{
			RecordStore rs = RecordStore.openRecordStore("Settings", true);
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bao);
			
			dos.writeBoolean(isEnabledMusic);
			dos.writeInt(volumeMusic);
                                
			dos.flush();
			rs.addRecord(bao.toByteArray(), 0, bao.toByteArray().length);
			dos.close();
			rs.closeRecordStore();
		} 
		catch (RecordStoreNotOpenException ex)
		{
			ex.printStackTrace();
		}
		catch (RecordStoreException ex)
		{
			ex.printStackTrace();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}	

	//
	//
	/*
	 * 
	 * Logo screen implementation
	 * 
	 * 
	 */
	 
	/**
	 * Percentage of loading progress till successfull loading of all
	 * resources
	 */
	private int loadingProgress = 0;

	/**
	 * True if we wait for user to press the button to continue
	 */
	private boolean requestSecondLogoDisplayed = false;
	
	/**
	 * Brand logo picture
	 */
	private Image imgLogoBrand = null;
	
	/**
	 * Game logo picture and title of game
	 */
	private Image imgLogoGame = null;
	
	/**
	 * Display time of first logo
	 */
	private static int BRAND_LOGO_DISPLAY_TIME = 1500;

	/**
	 * Written by loadSettings, the sound menu and the options screen. It is checked before the
	 * player is started or stopped, and writeSettings saves it.
	 */
	public static boolean isEnabledMusic = false;

	/**
	 * Shared by all music operations of OperationThread. loadMusicPlayer replaces it when a start
	 * fails.
	 */
	public static Player playerMusic = null;
	
	/**
	 * Main loading app method
	 */
	public void startApp()
	{
		// All loading runs on a worker so the canvas can repaint the logo and the progress bar
		// meanwhile.
		new OperationThread(this, OperationThread.OP_LOADING_APP).start();
	}
	
	/**
	 * Reads configuration from the configuration files, with the key => value
	 * pairs arranged one in row. Key and value is separated with '='
	 */
	public Hashtable loadConfFile()
	{
		// The three files are read in order into one table. Hashtable.put replaces earlier values,
		// so a key repeated in a later file wins.
		DataInputStream dis = null;
		Hashtable hash = new Hashtable();

		String[] conf_files = {"/lang.txt.JUTF", "/conf.txt.JUTF", "/about.txt.JUTF"};
		// Later files override keys repeated from earlier ones.
		for (int i = 0; i < conf_files.length; i++)
		{
			try
			{
				InputStream is = getClass().getResourceAsStream(conf_files[i]);

				// A missing file stops the whole load. The error screen is shown and null is
				// returned, which OP_LOADING_APP checks.
				if (is == null)
				{
					showErrorScreen("Can't load conf file!");
					return null;
				}
				dis = new DataInputStream(is);

				String line = null;
				// Each file is a sequence of DataInputStream UTF strings (a two-byte length, then
				// modified UTF-8), one key=value line per string. readUTF never returns null; the
				// loop ends when it throws EOFException at end of stream, which the IOException
				// handler absorbs. The key is the text before the first '=', so a value may itself
				// contain '='.
				while ((line = dis.readUTF()) != null)
				{
					if (line.length() > 0 && line.indexOf('=') >= 0)
						hash.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1) );
				}

				dis.close();
			}
			catch (IOException ex)
			{
			}
			finally
			{
				try
				{
					if (dis != null)
						dis.close();
				}
				catch (IOException ex)
				{
				}
			}
		}
		return hash;
	}

	/**
	 * Returns 0 after switching to the error screen when the key is missing (parseInt fails on
	 * null) or the value is not a decimal number.
	 */
	public int getConfInt(Object name)
	{
		try
		{
			return Integer.parseInt((String)conf.get(name));
		}
		catch (Exception ex)
		{
			showErrorScreen("Can't read " + name);
			return 0;
		}
	}
	
	/**
	 * Same contract as getConfInt, but the value is parsed in base 16 with no prefix, so ff8800
	 * parses to 0xff8800.
	 */
	public int getConfHex(Object name)
	{
		try
		{
			return Integer.parseInt((String)conf.get(name), 16);
		}
		catch (Exception ex)
		{
			showErrorScreen("Can't read " + name);
			return 0;
		}
	}
    
	/**
	 * A missing key returns null after the error screen is shown; the callers pass the result on
	 * without checking it.
	 */
	public String getConfString(Object name)
	{
		String val = (String)conf.get(name);
                
		if (val == null)
		{
			showErrorScreen("Can't read '" + name);
			return null;
		}
		return val;
	}
	
	/**
	 * Each frame is one header string followed by one text string per text slot. By character
	 * position, the header holds: 1-3 the frame id, 5 the image id character, 6 the frame type, 8
	 * the slot count digit, then from 10 two head letters per slot, then one three-digit target id
	 * every four characters. A parse error shows the error screen and leaves scenario partly
	 * filled.
	 */
	public void loadScenario()
	{
		InputStream is = getClass().getResourceAsStream("scenario.txt.JUTF");
        
		if (is == null)
		{
			showErrorScreen("Scenario file missing!");
			return;
		}
		DataInputStream dis = new DataInputStream(is);
		
		scenario = new Vector(100);
		String header = null;
		FrameOfScenario fos = null;
		try
		{
			// The loop has no exit condition of its own. It ends when readUTF throws EOFException,
			// which is caught and treated as normal completion.
			while (true)
			{
				header = dis.readUTF();
                                
				// Empty strings between frames are skipped.
				if (header.length() == 0)
					continue;
                                
				// Ids are three decimal digits and may come in any order. A repeated id stops
				// loading with an error.
				int id = Integer.parseInt(header.substring(1, 4));
                
				if (scenario.size() > id && scenario.elementAt(id) != null)
				{
					showErrorScreen("Frame " + id + " already exists!");
					return;
				}
                                
				// imageId keeps the raw character code, which requestImageUpdate turns back into
				// the background file name.
				int imageId = header.charAt(5);
				int type = header.charAt(6);
				// count is the number of text slots, each with a player line and an answer, and
				// paramCount is the number of target ids. 'A' adds two slots after its options and
				// needs two ids per option plus one. 'C' adds one trailing id that is a clothes
				// bitmask. 'J' adds one slot and needs two extra ids. Example: an 'A' header with
				// digit 2 has 4 slots and 5 ids.
				int count = header.charAt(8) - '0';
				int paramCount = count;
                                
				if (type == 'A')
				{
					paramCount = 2 * count + 1;
					count += 2;
				}
				else if (type == 'C')
					paramCount = count + 1;
				else if (type == 'J')
				{
					paramCount = count + 2;
					count++;
				}
                                
				fos = new FrameOfScenario(id, imageId, type, count, paramCount);
                                
				// Head letters are offsets from 'A', so 'A' is head 0 and the character just
				// before 'A' gives -1, which the dialog painter treats as no face.
				for (int i = 0; i < count * 2; i++)
				{
					fos.headIds[i] = header.charAt(10 + i) - 'A';
				}
				// Ids start one separator after the head letters and sit every four characters.
				// With count 2 they are read from characters 15-17, then 19-21, and so on.
				for (int i = 0; i < paramCount; i++)
				{
					fos.nextId[i] = Integer.parseInt(header.substring(count * 2 + 11 + i * 4, count * 2 + 14 + i * 4));
				}
				for (int i = 0; i < count; i++)
				{
					String text = dis.readUTF();
					// 'I' frames keep each slot's text whole as the player text; textLady is not
					// filled for them.
					if (type == 'I')
					{
						int textWidth = SCREEN_WIDTH - 16;
						fos.textPlayer[i] = fontDialog.wrapString(fontMapper.mapString(text),
								 textWidth, SPLIT_CHAR_INT, BREAK_LINE_CHAR_INT);
					}
					else
					{
						int textWidthSecond = SCREEN_WIDTH - 16;
						int textWidthFirst = textWidthSecond;

						// When the player will pick among several lines, the player line is
						// wrapped to the screen width minus the arrow sheet width minus 12 px
						// instead of minus 16, so the choice arrows do not cover it. 'A' frames
						// need more than three slots because two of their slots are not choices.
						if ((count > 1 && (type == 'D' || type == 'C'
								|| type == 'J' || type == 'V'))
								|| (count > 3 && type == 'A'))
						{
							textWidthFirst = SCREEN_WIDTH - imgArrows.getWidth() - 12;
						}
						// player text and answer are separated with '#'
						int[] textMappedFirst = fontMapper.mapString(text.substring(0, text.indexOf('#')));
						// The slot text must contain '#'. Without it, indexOf returns -1,
						// substring throws, and the frame is reported as a header parse error.
						int[] textMappedSecond = fontMapper.mapString(text.substring(text.indexOf('#') + 1));

						fos.textPlayer[i] = fontDialog.wrapString(textMappedFirst, textWidthFirst,
								 SPLIT_CHAR_INT, BREAK_LINE_CHAR_INT);
						fos.textLady[i] = fontDialog.wrapString(textMappedSecond, textWidthSecond,
								 SPLIT_CHAR_INT, BREAK_LINE_CHAR_INT);
					}
				}
				// setSize pads any gap with nulls so that setElementAt can put the frame at its
				// own id.
				if (scenario.size() < id + 1)
				{
					scenario.setSize(id + 1);
				}
				scenario.setElementAt(fos, id);
			}
		}
		catch (EOFException ex)
		{
		}
		catch (NumberFormatException ex)
		{
			ex.printStackTrace();
			showErrorScreen("Can't parse some numbers at\\" + header);
			return;
		}
		catch (StringIndexOutOfBoundsException ex)
		{
			ex.printStackTrace();
			showErrorScreen("Can't parse header at\\" + header);
			return;
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			showErrorScreen("Can't read frame at\\" + header);
			return;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			showErrorScreen("Unknown error.\\" + ex.getMessage());
			return;
		}
		finally
		{
			try
			{
				dis.close();
			} catch (IOException ex)
			{
			}
		}
	}

	// ***********************************************************************************************************************
	// GMG
	// ***********************************************************************************************************************
	
	int currentGmgItem = 0;
	private Image[] imgGmgSplashes = null;
    private Image imgGmgIcons = null;
    private String[] gmgDesc = null;
    /**
     * Descriptions wrapped once per item when the screen is built.
     */
    private int[][][] gmgDescWrapped = null;
    String[] gmgUrl = null;
                
    /**
     * These three values belong to the current item and are recomputed by
     * gmgRecalculateDescription. The icon worker adds gmgMoveDirectionAndStep to gmgDescOffset on
     * each tick, which scrolls text taller than its area.
     */
    private int maxGmgDescLines = 0;
    private int gmgDescOverHeight = 0;
    private int gmgDescOffset = 0;
    private int gmgMoveDirectionAndStep = 1;
    /**
     * Number of font line heights the scrolled text holds at its end before it restarts from the
     * top.
     */
    private int gmgDescWaitTime = 4;

    private static int[] LOGO_TEXT_LOADING;
	/**
	 * At most five splash images are loaded.
	 */
	private final static int MAX_GMG_ITEM = 5;

    /**
     * Loads GMG splash images "/gmg_N.png" (N from 1) and the descriptions and
     * URLs of the items from the "GMG-Item-N-Desc" and "GMG-Item-N-URL"
     * application properties, then switches to the GMG screen.
     */
    private void showGmgScreen() // GMG
    {
        loadingProgress = 0;
        currentGmgItem = 0;
        imgGmgSplashes = new Image[MAX_GMG_ITEM];
        
        boolean endOfImages = false;
        
        while (!endOfImages)
        {
            try
            {
                imgGmgSplashes[currentGmgItem] = Image.createImage("/gmg_" + (currentGmgItem + 1) + ".png");
                currentGmgItem++;
            }
            catch (Throwable ex)
            {
                endOfImages = true;
            }
		}
        
        // Without at least one splash there is nothing to page through, so the error screen is
        // shown.
        if (currentGmgItem == 0)
        {
            showErrorScreen("GMG Error.\\No GMG images.");
            return;
		}
        
        // The arrow sheet is loaded here only when it is still null.
        if (imgArrows == null)
            try
            {
                imgArrows = Image.createImage("/arrows.png");
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        
        try
        {
            imgGmgIcons = Image.createImage("/gmgi.png");
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        // The icon worker moves the side arrows and scrolls the descriptions. If an icon loop is
        // already running, the new one returns at once.
        new OperationThread(this, OperationThread.OP_ANIMATE_ICONS).start();

        gmgDesc = new String[currentGmgItem];
        gmgDescWrapped = new int[currentGmgItem][][];
        gmgUrl = new String[currentGmgItem];
        for (int i = 0; i < currentGmgItem; i++)
        {
            gmgDesc[i] = Main.currentMidlet.getAppProperty("GMG-Item-" + (i + 1) + "-Desc");
            gmgUrl[i] = Main.currentMidlet.getAppProperty("GMG-Item-" + (i + 1) + "-URL");
            // A missing description becomes one space so wrapping always has text. A missing URL
            // stays null and hides the open button.
            if (gmgDesc[i] == null)
            {
                gmgDesc[i] = " ";
            }
            // The wrap width is the screen minus three halves of the icon sheet width, one half
            // being one icon cell.
            gmgDescWrapped[i] = fontGMG.wrapString(fontMapper.mapString(gmgDesc[i]),
                    SCREEN_WIDTH -  3 * imgGmgIcons.getWidth() / 2, SPLIT_CHAR_INT, BREAK_LINE_CHAR_INT);
        }
        currentGmgItem = 0;

        loadingProgress = 100;
        
        // Only a real screen id is pushed. Callers that set currentScreen to -1 first leave the
        // stack empty, so FIRE on this screen then goes on to the sound menu instead of back.
        if (currentScreen > 0)
            previousScreenStack.addElement(new Integer(currentScreen));
        
        gmgRecalculateDescription();
        // The OperationThread constructor fixes the field half-height for this screen at 161 px.
        new OperationThread(this, OperationThread.OP_CHANGE_SCREEN, SCREEN_GET_MORE_GAMES).start();
    }
    
    private void gmgRecalculateDescription()
    {
        // The description area is the three quarters of free height below the splash. Example with
        // a 120 px splash and a 17 px font: 3 * 200 / 4 = 150 px, so 8 lines fit; 10 wrapped lines
        // overflow by 34 px; the offset starts at -17 - 68 = -85, which holds the text at the top
        // for four line heights.
        int maxDescHeight = 3 * (SCREEN_HEIGHT - imgGmgSplashes[currentGmgItem].getHeight()) / 4;
        maxGmgDescLines = maxDescHeight / fontGMG.getHeight();
        gmgDescOverHeight = fontGMG.getHeight() * Math.max((gmgDescWrapped[currentGmgItem].length - maxGmgDescLines), 0);
        gmgDescOffset = -gmgDescOverHeight / 2 - fontGMG.getHeight() * 4;
    }

    /**
     * The splash sits a quarter of the free height below the top. The description is centred at
     * (5H + 3h) / 8, the middle of the area between the splash bottom and the screen bottom.
     */
    private void paint_GetMoreGames(Graphics g)
    {
        if (!paint_MenuBackground(g))
            return;
        
        g.drawImage(imgGmgSplashes[currentGmgItem], SCREEN_WIDTH / 2,
                (SCREEN_HEIGHT - imgGmgSplashes[currentGmgItem].getHeight()) / 4,
                Graphics.HCENTER | Graphics.TOP);
        
        g.setColor(COLOR_BLACK);
        g.drawRect(SCREEN_WIDTH / 2 - imgGmgSplashes[currentGmgItem].getWidth() / 2 - 1,
                (SCREEN_HEIGHT - imgGmgSplashes[currentGmgItem].getHeight()) / 4 - 1,
                imgGmgSplashes[currentGmgItem].getWidth() + 1, imgGmgSplashes[currentGmgItem].getHeight() + 1);
        
        // Side arrows appear only when there is more than one item to page through.
        if (gmgDesc.length > 1)
        {
            drawSprite(g, imgArrows, MENU_ARROW_SIDE_MARGIN + arrowOffset, SCREEN_HEIGHT / 2 - fontGMG.getHeight(),
                        imgArrows.getWidth() / 2, imgArrows.getHeight() / 2, 0, 0);
            drawSprite(g, imgArrows, SCREEN_WIDTH - MENU_ARROW_SIDE_MARGIN - arrowOffset - imgArrows.getWidth() / 2,
                        SCREEN_HEIGHT / 2 - fontGMG.getHeight(),
                        imgArrows.getWidth() / 2, imgArrows.getHeight() / 2,
                        imgArrows.getWidth() / 2, 0);
        }
        
        // The left icon cell is always drawn. The right cell, which opens the item, appears only
        // when the item has a non-empty URL.
        if (!gmgButtonsDisabled)
        {
            drawSprite(g, imgGmgIcons, 2,
                    SCREEN_HEIGHT - imgGmgIcons.getHeight() - 2,
                    imgGmgIcons.getWidth() / 2, imgGmgIcons.getHeight(),
                    0, 0);
            
            if (gmgUrl[currentGmgItem] != null && !gmgUrl[currentGmgItem].equals(""))
            {
                drawSprite(g, imgGmgIcons, SCREEN_WIDTH - imgGmgIcons.getWidth() / 2 - 2,
                        SCREEN_HEIGHT - imgGmgIcons.getHeight() - 2,
                        imgGmgIcons.getWidth() / 2, imgGmgIcons.getHeight(),
                        imgGmgIcons.getWidth() / 2, 0);
            }
        }
        
        // The clip keeps the description below the splash and between the two icons, so the
        // scrolled text slides out of view at the edges.
        g.clipRect(imgGmgIcons.getWidth() / 2 + 4,
                (SCREEN_HEIGHT - imgGmgSplashes[currentGmgItem].getHeight()) / 4
                + imgGmgSplashes[currentGmgItem].getHeight(),
                SCREEN_WIDTH - 2 * (imgGmgIcons.getWidth() / 2 + 4),
                3 * (SCREEN_HEIGHT - imgGmgSplashes[currentGmgItem].getHeight()) / 4);
        
        // The offset is clamped to plus or minus half the overflow. The text therefore stays still
        // at each end while gmgDescOffset keeps running past those bounds before it is reset.
        drawTextLines(g, gmgDescWrapped[currentGmgItem],
                SCREEN_WIDTH / 2,
                ((5 * SCREEN_HEIGHT + 3 * imgGmgSplashes[currentGmgItem].getHeight()) / 8 -
                        Math.min(Math.max(gmgDescOffset, -gmgDescOverHeight / 2), gmgDescOverHeight / 2)),
                fontGMG, true, 0);
        
        drawMenuBorders(g);
    }
    
    private void keyPressed_GetMoreGames(int key)
    {
        // Key -7 opens the current item with GmgItemLauncher when the item has a URL. The same key
        // is then also tested by the checks below.
        if (key == -7 || getGameAction(key) == -7) // open current item
        {
            String url = gmgUrl[currentGmgItem];
            if (url != null && !url.equals(""))
                new GmgItemLauncher(this).start();
        }
        
        if (getGameAction(key) == Canvas.FIRE)
        {
            // An empty stack means the screen was shown at startup, so leaving it goes to the
            // sound choice menu over the game logo.
            if (previousScreenStack.empty())
            {
                imgCurrentImage = imgLogoGame;
                showEnableSound();
            }
            else
            {
                new OperationThread(this, OperationThread.OP_CHANGE_SCREEN,
                        ((Integer)previousScreenStack.pop()).intValue()).start();
            }
        }
        
        if (getGameAction(key) == Canvas.LEFT)
        {
            // LEFT and RIGHT wrap around the item list, then the description scroll is recomputed
            // for the new splash.
            currentGmgItem--;
            if (currentGmgItem < 0)
                currentGmgItem = gmgDesc.length - 1;
            gmgRecalculateDescription();
            repaint();
            return;
        }
        
        if (getGameAction(key) == Canvas.RIGHT)
        {
            currentGmgItem++;
            if (currentGmgItem > gmgDesc.length - 1)
                currentGmgItem = 0;
            gmgRecalculateDescription();
            repaint();
            return;
        }
    }

    /**
     * Invokes wap page from current GMG. GMG mode should be equal to
     *      GMG_MODE_LINK, and fully set up lust to work, otherwise nothing happens.
     */
    private void invokeGmgWapPage()
    {
        // Starts GmgLinkLauncher only in link mode with a URL set; otherwise nothing happens.
        if (gmgMenuMode == GMG_MODE_LINK && gmgLinkUrl != null)
            new GmgLinkLauncher(this).start();
    }
    
    // ***********************************************************************************************************************
	// GMG
	// ***********************************************************************************************************************
	 
	private static class OperationThread extends Thread
	{
		/**
		 * Operation codes for run. A new worker is created for every request and performs one
		 * operation.
		 */
		public final static int OP_DELAYED_SECOND_LOGO = 0;
		public final static int OP_LOADING_APP = 1;
		public final static int OP_OPEN_MENU_ANIMATION = 2;
		public final static int OP_CLOSE_MENU_ANIMATION = 3;
		public final static int OP_CHANGE_SCREEN = 4;
		public final static int OP_ANIMATE_ICONS = 5;
		public final static int OP_ANIMATE_GAME = 6;
		public final static int OP_FLASH = 7;
		public final static int OP_SLEEP = 8;
		public final static int OP_ANIMATE_COLORS = 9;
		public final static int OP_START_MUSIC = 10;
		public final static int OP_STOP_MUSIC = 11;
        
		
		public final static int OP_EXIT = 99;
		public int operation = -1;
		/**
		 * Target screen for OP_CHANGE_SCREEN; OP_SLEEP uses it as the sleep length in ms.
		 */
		public int nextScreen = -1;
		
		private final GameScreen screen;
		
		public OperationThread(GameScreen screen, int requiredOperation)
		{
			this.screen = screen;
			operation = requiredOperation;
		}

		public OperationThread(GameScreen screen, int requiredOperation, int requestedScreen)
		{
			this.screen = screen;
			operation = requiredOperation;
			nextScreen = requestedScreen;
			
			// This constructor changes the screen's field state on the calling thread, before
			// start. It saves the current height for the closing speed and picks the half-height
			// to open to. Screens with no case, such as the game dialog, keep the previous
			// requested height.
			screen.menuFieldHeightCurrentMax = screen.menuFieldHeightCurrent;

			switch (requestedScreen)
			{
				case SCREEN_MENU_MAIN:
					screen.menuFieldHeightRequested = MENU_FIELD_HEIGHT;
					break;
				case SCREEN_MENU_ABOUT:
					screen.menuFieldHeightRequested = HELP_FIELD_HEIGHT;
					break;
				case SCREEN_MENU_HELP:
					screen.menuFieldHeightRequested = HELP_FIELD_HEIGHT;
					break;
				case SCREEN_MENU_OPTIONS:
					screen.menuFieldHeightRequested = OPTIONS_FIELD_HEIGHT;
					break;
				case SCREEN_GET_MORE_GAMES:
					screen.menuFieldHeightRequested = 161;
					break;
				case SCREEN_FINISH_GAME:
					screen.menuFieldHeightRequested = FINISH_FIELD_HEIGHT;
					break;
			}
			
		}
        
		/**
		 * synchronized locks only this worker object, and each request has its own worker, so
		 * operations still run concurrently and coordinate through the shared static flags. Any
		 * Throwable, including InterruptedException from sleep, is printed and ends the worker.
		 */
		public synchronized void run()
		{
			try {
				switch (operation)
				{
					case OP_DELAYED_SECOND_LOGO:
						sleep(GameScreen.BRAND_LOGO_DISPLAY_TIME);
						screen.requestSecondLogoDisplayed = true;
						// currentScreen is cleared first so that showGmgScreen does not push the
						// logo screen on the back stack.
						if (screen.gmgStartupEnabled && !screen.logoDisabled) // GMG
                                                {
                                                    currentScreen = -1;
                                                    screen.showGmgScreen();
                                                }
                        screen.repaint();
						break;

					case OP_LOADING_APP:
                        // The order matters. The brand logo must exist before the first repaint
                        // shows anything. imgArrows and the configuration must be loaded before
                        // initializeConstants reads them. The second-logo timer starts only once
                        // the constants exist.
                        screen.loadMusicPlayer();
						
						try
						{
							screen.imgLogoBrand = Image.createImage("/brand_logo.png");
						} catch (IOException ex)
						{
							ex.printStackTrace();
							screen.showErrorScreen("Can't load brand logo.");
							return;
						}
						screen.repaint();

						try
						{
							screen.imgArrows = Image.createImage("/arrows.png");
						} catch (IOException ex)
						{
							ex.printStackTrace();
						}

                        screen.conf = screen.loadConfFile();
                        if (screen.conf == null)
                            return; // the error screen is shown
                        screen.initializeConstants();
						// The game logo appears BRAND_LOGO_DISPLAY_TIME ms later, while the
						// remaining resources keep loading.
						new OperationThread(screen, OperationThread.OP_DELAYED_SECOND_LOGO).start();
						
						try
						{
							screen.imgLogoGame = Image.createImage("/title.png");
						}
						catch (IOException ex)
						{
							ex.printStackTrace();
							screen.showErrorScreen("Can't load game logo.");
							return;
						}
						screen.repaint();
                        
                        // GMG
						if (screen.gmgStartupEnabled && screen.logoDisabled)
                        {
                            currentScreen = -1;
                            screen.showGmgScreen();
                        }
						try
						{
							// loadingProgress is raised after each finished resource to fill the
							// bar. The value at the moment an IOException occurs goes into the
							// error message and shows which load failed.
							screen.loadingProgress = 10;
							screen.repaint();
							screen.loadScenario();
							// One state slot per scenario index, gaps included.
							screen.framesStates = new int[screen.scenario.size()];
							screen.loadingProgress = 35;
							screen.repaint();
							screen.imgFaces = Image.createImage("/heads.png");
							screen.loadingProgress = 40;
							screen.repaint();
							screen.imgIconsMain = Image.createImage("/icons_main.png");
							screen.loadingProgress = 45;
							screen.repaint();
							screen.imgTransparent = Image.createImage("/transparent.png");
							screen.loadingProgress = 55;
							screen.repaint();
							screen.imgHud = Image.createImage("/hud.png");
							screen.loadingProgress = 70;
							screen.repaint();
							screen.loadingProgress = 99;
							screen.repaint();
							sleep(500);

						} catch (IOException ex)
						{
							ex.printStackTrace();
							screen.showErrorScreen("error loading resources at " + screen.loadingProgress + ".#" + ex.getMessage());
							return;
						}
					
						screen.loadingProgress = 100;
						// The flash worker blinks the press-key prompt until keyPressed_LogoScreen
						// sets stopFlashing.
						new OperationThread(screen, OperationThread.OP_FLASH).start();
						screen.repaint();

						break;
					case OP_OPEN_MENU_ANIMATION:
						menuOpenAnimation();
						break;
					case OP_CLOSE_MENU_ANIMATION:
						menuCloseAnimation();
						break;
					case OP_CHANGE_SCREEN:
                        // A request that arrives while another change is resizing the field is
                        // dropped, not queued.
                        if (isAnimationFieldResizeInProgress)
                            return;

                        isAnimationFieldResizeInProgress = true;
                        
						// Screens with a central field close it first, step by step down to zero
						// height.
						if (currentScreen == SCREEN_MENU_MAIN
								|| currentScreen == SCREEN_MENU_ABOUT
								|| currentScreen == SCREEN_MENU_HELP
								|| currentScreen == SCREEN_MENU_OPTIONS
								|| currentScreen == SCREEN_GET_MORE_GAMES
								|| currentScreen == SCREEN_FINISH_GAME
								)
						{
                            menuCloseAnimation();
						}

                        
                        // Leaving the GMG screen drops its images so they can be collected.
                        if (currentScreen == SCREEN_GET_MORE_GAMES)
                        {
                            // release GMG images
                            screen.imgGmgIcons = null;
                            if (screen.imgGmgSplashes != null)
                            {
                                for (int i = 0; i < screen.imgGmgSplashes.length; i++)
                                {
                                    screen.imgGmgSplashes[i] = null;
                                }
                                screen.imgGmgSplashes = null;
                            }
                            System.gc();
                        }
                        
						// The screen switches while the field is closed. paint_MenuBackground
						// draws only the backdrop at zero height, so the new contents appear only
						// as the field opens.
						currentScreen = nextScreen;
                        
                        screen.repaint();

						// The pending selection and item list are applied between close and open,
						// so the old list is never drawn in the new field. itemSelectedRequested
						// -1 keeps the current selection.
						if (screen.itemSelectedRequested >= 0)
						{
							screen.itemSelected = screen.itemDest = screen.itemSelectedRequested;
							screen.itemSelectedRequested = -1;
						}
                        
						if (screen.itemsRequested != null)
						{
							screen.items = new int[screen.itemsRequested.length][];
							screen.itemsSecondLine = new int[screen.itemsRequested.length][];
                            
							for (int i = 0; i < screen.itemsRequested.length; i++)
							{
                                // Each label is wrapped to the room between the two side arrows,
                                // and only its first two lines are kept. A one-line label gets a
                                // null second line.
                                int[][] menu_lines = screen.fontMenu.wrapString(screen.itemsRequested[i], 
                                                SCREEN_WIDTH - 2 * MENU_ARROW_MOVEMENT_SIZE - 2 * MENU_ARROW_SIDE_MARGIN
                                                - screen.imgArrows.getWidth() - 4, screen.SPLIT_CHAR_INT, screen.BREAK_LINE_CHAR_INT);

                                if (menu_lines.length == 1)
                                {
                                    screen.items[i] = menu_lines[0];
                                    screen.itemsSecondLine[i] = null;
                                }
                                else
                                {
                                    screen.items[i] = menu_lines[0];
									screen.itemsSecondLine[i] = menu_lines[1];
                                }
							}
                            
							// itemsNonWrap keeps the original label arrays so keyPressed_Menu can
							// identify the chosen item by reference.
							screen.itemsNonWrap = screen.itemsRequested;
                            
							screen.itemsIconIndexes = screen.itemsIconIndexesRequested;
							screen.menuTypeCurrent = screen.menuTypeRequested;
						}
						
						// Screens with a central field open it again to menuFieldHeightRequested.
						if (nextScreen == SCREEN_MENU_MAIN
								|| currentScreen == SCREEN_MENU_ABOUT
								|| currentScreen == SCREEN_MENU_HELP
								|| currentScreen == SCREEN_MENU_OPTIONS
								|| currentScreen == SCREEN_GET_MORE_GAMES
								|| currentScreen == SCREEN_FINISH_GAME
								)
						{
                            menuOpenAnimation();
						}

						// Main menu, help, options and GMG have moving arrows, so an icon loop is
						// started for them unless one is already running.
						if ((nextScreen == SCREEN_MENU_MAIN
                                || nextScreen == SCREEN_MENU_HELP
                                || currentScreen == SCREEN_GET_MORE_GAMES
                                || nextScreen == SCREEN_MENU_OPTIONS)
								&& !isAnimationIconsInProgress)
						{
							new OperationThread(screen, OperationThread.OP_ANIMATE_ICONS).start();
						}
                        
                        isAnimationFieldResizeInProgress = false;
						break;

					case OP_ANIMATE_ICONS:
                        // Only one icon loop runs at a time. It repeats until stopMenuAnimation is
                        // set, then clears that flag on exit.
                        if (isAnimationIconsInProgress)
                            break;
                        
						isAnimationIconsInProgress = true;
						
						screen.arrowMovementDirection = MENU_ARROW_MOVEMENT_STEP;
						screen.arrowOffset = 0;
						
						stopMenuAnimation = false;
                        
						while (!stopMenuAnimation)
						{                
							if (currentScreen == SCREEN_MENU_MAIN)
                            {
                                // Scrolls the icon row toward itemDest by a sixth of the remaining
                                // distance per tick, at least 4 px. With 60 px icons and interIcon
                                // 20 one slot is 80 px; a single right press gives steps of 13,
                                // 11, 9 and so on. Once itemOffset reaches 80, the selection
                                // advances by one and the offset drops back by 80.
                                if (!(screen.itemDest == screen.itemSelected && screen.itemOffset == 0))
                                {
									int direction = 1;

									if (screen.itemDest != screen.itemSelected)
									{
										direction = (screen.itemDest - screen.itemSelected)
												/ Math.abs((screen.itemDest - screen.itemSelected));
									}
									else if (screen.itemOffset != 0)
									{
										direction = -screen.itemOffset / Math.abs(screen.itemOffset);
									}
									int distance = (screen.itemDest - screen.itemSelected)
											* (MENU_ICONS_WIDTH + screen.interIcon) - screen.itemOffset;
									int step = direction *
                                            Math.max(
                                                (Math.abs(distance)
                                                / MENU_ICONS_ANIMATION_SPEED),
                                                MENU_ICONS_ANIMATION_MIN_SPEED);
                                    screen.itemOffset += step;
                                    if (Math.abs(screen.itemOffset) >= Math.abs(MENU_ICONS_WIDTH + screen.interIcon))
                                    {
                                        // While several presses are queued, itemSelected can leave
                                        // 0..length-1. It is wrapped with mod only when it reaches
                                        // itemDest.
                                        screen.itemSelected += screen.itemOffset / (MENU_ICONS_WIDTH + screen.interIcon);
                                        screen.itemOffset -= (screen.itemOffset / (MENU_ICONS_WIDTH + screen.interIcon)) *
                                                        (MENU_ICONS_WIDTH + screen.interIcon);
                                        
                                        if (screen.itemSelected == screen.itemDest)
                                        {
                                            screen.itemSelected = screen.mod(screen.itemSelected, screen.items.length);
                                            screen.itemDest = screen.itemSelected;
                                            screen.itemOffset = 0;
                                        }
                                    }
                                    else if (screen.itemSelected == screen.itemDest && screen.itemOffset * direction > 0)
                                    {
                                        // When the selection is already at its destination and the
                                        // step carried the offset past zero, the offset is snapped
                                        // to 0.
                                        screen.itemOffset = 0;
                                    }
                                }
							}

                            // The side arrows bounce between 0 and MENU_ARROW_MOVEMENT_SIZE. The
                            // options frame colour steps along with them and reverses at the same
                            // moment.
                            screen.arrowOffset += screen.arrowMovementDirection;
							screen.frameColor += screen.frameColorChangeDirection;
							if (screen.arrowOffset <= 0 || screen.arrowOffset >= MENU_ARROW_MOVEMENT_SIZE)
							{
                                screen.arrowMovementDirection = -screen.arrowMovementDirection;
								screen.frameColorChangeDirection = -screen.frameColorChangeDirection;
							}
                        
                            screen.repaint();
                            
							// The GMG description offset rises 1 px per tick. After passing the
							// lower clamp by gmgDescWaitTime line heights, it restarts where the
							// text holds four line heights at the top.
							screen.gmgDescOffset += screen.gmgMoveDirectionAndStep;
                            if (screen.gmgDescOffset > screen.gmgDescOverHeight / 2
                                    + screen.gmgDescWaitTime * screen.fontGMG.getHeight())
                            {
                                screen.gmgDescOffset = -screen.gmgDescOverHeight / 2 - screen.fontGMG.getHeight() * 4;
                            }
                            
							sleep(MENU_ANIMATION_BASE_INTERVAL);
                            
						} // end while
                        
						isAnimationIconsInProgress = false;
						stopMenuAnimation = false;
						break;
                        
					case OP_ANIMATE_GAME:

                        System.out.println("OP_GAME started");
						stopAnimateGame = false;
						// During aiming the sweep is recomputed as often as yield allows;
						// otherwise the dialog animates once every MENU_ANIMATION_BASE_INTERVAL.
						while (!stopAnimateGame)
						{
                            if ((screen.arcadeState == ARCADE_STATE_HORIZONTAL) || (screen.arcadeState == ARCADE_STATE_VERTICAL))
                            {
                                doAnimateArcade();
                            }
                            else
                            {
                                doAnimateDialog();
                            }
						}
						stopAnimateGame = false;
                        System.out.println("    OP_GAME stopped");
						break;
                        
					case OP_FLASH:
						// flashState starts true and is flipped before the first sleep, so the
						// prompt first shows after one interval.
						isFlashing = true;
						flashState = true;
						while (!stopFlashing)
						{
							flashState = !flashState;
							sleep(FLASH_INTERVAL);
							screen.repaint();
						}
						isFlashing = false;
						stopFlashing = false;
						break;

					case OP_SLEEP:
						isSleeping = true;
						// Sleeps for the time passed in nextScreen, then releases the thread
						// spinning in pause.
						sleep(nextScreen);
						isSleeping = false;
						break;

					case OP_START_MUSIC:
						
						try
						{
							playerMusic.start();
							try
							{
								VolumeControl vc = (VolumeControl) playerMusic.getControl("VolumeControl");
								if (vc != null)
									vc.setLevel(volumeMusic * 10);
							}
							catch (Exception ex)
							{
							}
						}
						catch (Exception ex) // recreate the player and try again
						{
							// A failed start closes the player, builds a new one with
							// loadMusicPlayer and tries to start once more.
							playerMusic.close();
							System.gc();
							screen.loadMusicPlayer();
							try
							{
								playerMusic.start();
								VolumeControl vc = (VolumeControl) playerMusic.getControl("VolumeControl");
								if (vc != null)
									vc.setLevel(volumeMusic * 10);
							}
							catch (MediaException ex1)
							{
							}
						}
                        
						break;

					case OP_STOP_MUSIC:
						
						try
						{
							playerMusic.stop();
						}
						catch (Exception ex)
						{
						}

						break;

					case OP_EXIT:
						// The field closes and the worker waits 200 ms before the MIDlet is
						// destroyed.
						menuCloseAnimation();
						
						sleep(200);
						currentScreen = -1;

						Main.currentMidlet.destroyApp(false);
						
						break;
				}
			} catch (Throwable er)
			{
                er.printStackTrace();
			}
		}
		
		private void menuOpenAnimation() throws InterruptedException
		{
			// Grows by a fixed step of requested / MENU_ANIMATION_OPENING_SPEED, at least
			// MENU_ANIMATION_OPENING_MIN_SPEED, clamped at the target. Target 80 with speed 8 and
			// minimum 4 gives steps of 10 and takes 8 ticks.
			while (screen.menuFieldHeightCurrent < screen.menuFieldHeightRequested)
			{
				int step = Math.max(screen.menuFieldHeightRequested / MENU_ANIMATION_OPENING_SPEED, MENU_ANIMATION_OPENING_MIN_SPEED);

				screen.menuFieldHeightCurrent += step;
				screen.menuFieldHeightCurrent = Math.min(screen.menuFieldHeightCurrent, screen.menuFieldHeightRequested);
                screen.repaint();
                
				sleep(MENU_ANIMATION_BASE_INTERVAL);
			}
		}

		private void menuCloseAnimation() throws InterruptedException
		{
			if (screen.menuFieldHeightRequested < 0)
			{
				screen.menuFieldHeightRequested = screen.menuFieldHeightCurrent;
			}
			while (screen.menuFieldHeightCurrent > 0)
			{
				// The step is the height saved when the change was requested, divided by
				// MENU_ANIMATION_CLOSING_SPEED. For example 80 / 4 gives 20 px per tick.
				int step = screen.menuFieldHeightCurrentMax / MENU_ANIMATION_CLOSING_SPEED;
				screen.menuFieldHeightCurrent -= step;
				screen.menuFieldHeightCurrent = Math.max(screen.menuFieldHeightCurrent, 0);
				screen.repaint();
				sleep(MENU_ANIMATION_BASE_INTERVAL);
			}
		}
		
        private void doAnimateDialog() throws InterruptedException
        {
            // Runs only while the player speaks. The choice box colour pulses between the dark and
            // light shades by COLOR_CHANGE_STEP, and the arrow offset bounces between 0 and
            // DIALOG_ARROW_MOVEMENT_SIZE.
            if (screen.whosTalking == TALKING_PLAYER)
            {
				screen.colorDialogPlayer += screen.colorChangeDirection;
				
				if (screen.colorDialogPlayer <= COLOR_DIALOG_BKG_PLAYER_DARK)
				{
					screen.colorDialogPlayer = COLOR_DIALOG_BKG_PLAYER_DARK;
					screen.colorChangeDirection = -screen.colorChangeDirection;
				}
				if (screen.colorDialogPlayer >= COLOR_DIALOG_BKG_PLAYER_LIGHT)
				{
					screen.colorDialogPlayer = COLOR_DIALOG_BKG_PLAYER_LIGHT;
					screen.colorChangeDirection = -screen.colorChangeDirection;
				}
                
				screen.arrowDialogOffset += screen.arrowDialogMovementDirection;
				if (screen.arrowDialogOffset < 0)
				{
					screen.arrowDialogOffset = 0;
					screen.arrowDialogMovementDirection = -screen.arrowDialogMovementDirection;
				}
				if (screen.arrowDialogOffset > DIALOG_ARROW_MOVEMENT_SIZE)
				{
					screen.arrowDialogOffset = DIALOG_ARROW_MOVEMENT_SIZE;
					screen.arrowDialogMovementDirection = -screen.arrowDialogMovementDirection;
				}
                
				screen.repaint();

				sleep(MENU_ANIMATION_BASE_INTERVAL);
			}
            else if (screen.arcadeState != ARCADE_STATE_HORIZONTAL && screen.arcadeState != ARCADE_STATE_VERTICAL)
			{
				// Otherwise the loop only sleeps so it does not spin. The aiming states go to
				// doAnimateArcade instead.
				sleep(MENU_ANIMATION_BASE_INTERVAL);
			}
        }
        private void doAnimateArcade() throws InterruptedException
        {
			// A triangle wave over one ARCADE_ARROW_MOVEMENT_STEP ms period. The clock phase is
			// scaled to 0..4S, values above 2S are mirrored, and S is subtracted, giving -S..S.
			// With S 10 and period 1000: phase 0 gives -10, 250 gives 0, 500 gives +10, and 750
			// gives 0 again.
			int position = (int)(System.currentTimeMillis() % ARCADE_ARROW_MOVEMENT_STEP * (ARCADE_ARROW_MOVEMENT_SIZE * 2 * 2) / ARCADE_ARROW_MOVEMENT_STEP);
            
			if (position > ARCADE_ARROW_MOVEMENT_SIZE * 2)
			{
				position = ARCADE_ARROW_MOVEMENT_SIZE * 2 * 2 - position;
			}
			screen.arrowHudOffset = position - ARCADE_ARROW_MOVEMENT_SIZE;
			
			screen.repaint();
            
            // There is no sleep here. The position comes from the clock, so the sweep speed does
            // not depend on how often this runs.
            yield();
        }
	}
    
	public void musicStart()
	{
		new OperationThread(this, OperationThread.OP_START_MUSIC).start();
	}

	public void musicStop()
	{
		new OperationThread(this, OperationThread.OP_STOP_MUSIC).start();
	}
	
	/**
	* Loading the music player in this function
	*/
	public void loadMusicPlayer()
	{
		try
		{
			playerMusic = Manager.createPlayer(getClass().getResourceAsStream("/melody.mid"), "audio/midi");

			if (playerMusic == null)
			{
				isEnabledMusic = false;                                
				return;
			}
			playerMusic.realize();
			
			// Loop count -1 repeats the melody until the player is stopped. Any exception while
			// creating it shows the error screen.
			playerMusic.setLoopCount(-1);// infinity loop   
		}
		catch (Exception e)
		{
			e.printStackTrace();
			showErrorScreen("Can't load music file!\\" + e.getMessage());
			return;
		}
				
		// Reached only when the player was created; its volume is set right away.
		VolumeControl vc = (VolumeControl) playerMusic.getControl("VolumeControl");
		if (vc != null)
			vc.setLevel(volumeMusic * 10);
	}
	

	//
	//
	/*
	 * 
	 * Logo screen implementation
	 * 
	 * 
	 */
    
	private static int[] LOGO_TEXT_PRESS = null;
	private static int[] LOGO_TEXT_PRESS_2 = null;
	private static int LOGO_BAR_POS;
	private static int LOGO_BAR_COLOR;
	private static int LOGO_TEXT_POS;

    private static int LOGO_BAR_WIDTH;
    private static int LOGO_BAR_HEIGHT;
	
	/**
	 * Drawing current screen
	 * @param g 
	 * 		Graphics
	 */
	private void paint_LogoScreen(Graphics g)
	{
		System.gc();
		// Until the second logo is due, or while title.png has not loaded, only the brand logo on
		// white is drawn.
		if (requestSecondLogoDisplayed && imgLogoGame != null)
		{
			g.drawImage(imgLogoGame, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, Graphics.VCENTER | Graphics.HCENTER);
			
			if (loadingProgress < 100)
			{
				g.setColor(COLOR_WHITE);
				drawStringOutlined(g, LOGO_TEXT_LOADING, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, Graphics.BOTTOM | Graphics.HCENTER, COLOR_BLACK, fontHelpPlain);
				
				g.setColor(COLOR_BLACK);
                // The bar is centred and 2 * LOGO_BAR_WIDTH wide, outlined in black and in white,
                // and its fill grows linearly with loadingProgress. With LOGO_BAR_WIDTH 50 at 45
                // %, 45 of the 100 px are filled.
                g.drawRect(SCREEN_WIDTH / 2 - LOGO_BAR_WIDTH - 1, SCREEN_HEIGHT / 2 + LOGO_BAR_HEIGHT + 1,
                           2 * (LOGO_BAR_WIDTH + 2) - 3, LOGO_BAR_HEIGHT + 1);
                
				g.setColor(COLOR_WHITE);
                g.drawRect(SCREEN_WIDTH / 2 - LOGO_BAR_WIDTH - 2, SCREEN_HEIGHT / 2 + LOGO_BAR_HEIGHT,
                           2 * (LOGO_BAR_WIDTH + 2) - 1, LOGO_BAR_HEIGHT + 3);
                
                g.fillRect(SCREEN_WIDTH / 2 - LOGO_BAR_WIDTH, SCREEN_HEIGHT / 2 + LOGO_BAR_HEIGHT + 2,
                           (loadingProgress * 2 * LOGO_BAR_WIDTH) / 100, LOGO_BAR_HEIGHT);
			}
            else if (flashState)
			{
				g.setColor(COLOR_WHITE);
                
				// One line is drawn around the screen middle; with two lines, the first starts one
				// dialog font height higher.
				if (LOGO_TEXT_PRESS_2 == null || LOGO_TEXT_PRESS_2.length == 0)
				{
					drawStringOutlined(g, LOGO_TEXT_PRESS, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2 - fontDialog.getHeight() / 2 + 1, Graphics.TOP | Graphics.HCENTER, COLOR_BLACK, fontHelpPlain);
				}
				else
				{
					drawStringOutlined(g, LOGO_TEXT_PRESS, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2 - fontDialog.getHeight() + 1, Graphics.TOP | Graphics.HCENTER, COLOR_BLACK, fontHelpPlain);
					drawStringOutlined(g, LOGO_TEXT_PRESS_2, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2 + 1, Graphics.TOP | Graphics.HCENTER, COLOR_BLACK, fontHelpPlain);
				}
			}            
		}
		else
		{
			// With startup GMG and the logo disabled, the GMG screen has already taken over, so
			// nothing is drawn here.
			if (gmgStartupEnabled && logoDisabled) // GMG
            {
                return; // splash screen is already showed
            }
            
			if (imgLogoBrand != null)
			{
				g.setColor(COLOR_WHITE);
				g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);                
				g.drawImage(imgLogoBrand, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, Graphics.VCENTER | Graphics.HCENTER);
			}
		}
	}
	
	/**
	 * Handling of keyPressedEvent on logo screen
	 * @param key
	 * 		Key pressed
	 */
    private void keyPressed_LogoScreen(int key)
	{
		// Keys do nothing until loading reaches 100 and the game logo is showing.
		if (loadingProgress == 100 && requestSecondLogoDisplayed)
		{

			stopFlashing = true;
			imgLogoBrand = null;
			// The game logo becomes the backdrop for the screens that follow.
			imgCurrentBackground = imgLogoGame;
			imgCurrentImage = imgLogoGame;
			// Reads the startup property again. When it is "true", a key on the logo leads to the
			// GMG screen; otherwise it leads to the sound choice menu.
			String gmgStartupEnabledStr = Main.currentMidlet.getAppProperty("GMG-Show-At-Startup");
			if (gmgStartupEnabledStr != null && gmgStartupEnabledStr.equals("true"))
			{
				showGmgScreen(); // GMG
			}
			else
			{
				showEnableSound();
			}
		}
	}
	//
	//
	//
	/*
	 * 
	 * Menu screen implementation
	 * 
	 * 
	 */

	private static int MENU_FIELD_HEIGHT;
	private static int MENU_FIELD_BORDER_COLOR;
	private static int MENU_TEXT_MARGIN;
    private static int MENU_ICONS_POSITION;
	private static int MENU_ANIMATION_BASE_INTERVAL;
	private static int MENU_ANIMATION_OPENING_SPEED;
	private static int MENU_ANIMATION_CLOSING_SPEED;
	private static int MENU_ANIMATION_OPENING_MIN_SPEED;
	/**
	 * Three icons fit across the screen. interIcon spreads the remaining width evenly: (240 - 3 *
	 * width) / 3.
	 */
	private static int MENU_ICONS_ON_SCREEN = 3;

    private static int MENU_ICONS_WIDTH;
    private static int MENU_ICONS_SMALL_WIDTH;
	
	/**
	 * Divisor and minimum step, in px, for the icon scroll in OP_ANIMATE_ICONS.
	 */
	private static int MENU_ICONS_ANIMATION_SPEED = 6;
	private static int MENU_ICONS_ANIMATION_MIN_SPEED = 4;


    private static int MENU_ARROW_MOVEMENT_SIZE;
	private static int MENU_ARROW_MOVEMENT_STEP;

    private static int MENU_ARROW_SIDE_MARGIN = 3;
    
	private static int[] TEXT_MENU_MAIN_START;
	private static int[] TEXT_MENU_INSTRUCTIONS;
	private static int[] TEXT_MENU_ABOUT;
	private static int[] TEXT_MENU_EXIT;
	private static int[] TEXT_MENU_CONTINUE;
	private static int[] TEXT_MENU_OPTIONS;
	private static int[] TEXT_MENU_GOTO_MAIN;
	private static int[] TEXT_MENU_ARCADE;
	private static int[] TEXT_MENU_FOTO_DEBUG;
	private static int[] TEXT_MUSIC_ON;
	private static int[] TEXT_MUSIC_OFF;

    private static int[] TEXT_MENU_GET_MORE_GAMES; // GMG
	
	public static final int MENU_TYPE_MAIN = 1;
	public static final int MENU_TYPE_INGAME = 2;
	public static final int MENU_TYPE_ENABLE_SOUND = 3;
	
	/**
	 * Type of the list on screen. menuTypeRequested waits until OP_CHANGE_SCREEN copies it.
	 */
	private int menuTypeCurrent = 0;
	private int menuTypeRequested = 0;
	
	/**
	 * imgCurrentImage is drawn first by the menus and the game. During the game it becomes a
	 * mutable screen buffer that requestImageUpdate builds from imgCurrentBackground.
	 */
	private Image imgCurrentBackground = null;
	private Image imgCurrentImage = null;
	
	/**
	 * itemSelected is the item the icon row rests on, and itemDest the item it is scrolling to.
	 * Both may run outside 0..length-1 and are always read through mod.
	 */
	private int itemSelected = 0;
	private int itemDest = 0;
	/**
	 * Selection to apply at the next screen change; -1 means keep the current one.
	 */
	private int itemSelectedRequested = -1;
	
	private int[][] items = null;
	private int[][] itemsNonWrap = null;
	private int[][] itemsSecondLine = null;
    
	private int[] itemsIconIndexes = null;
	/**
	 * Requested list, icons and type wait here until OP_CHANGE_SCREEN applies them while the field
	 * is closed.
	 */
	private int[][] itemsRequested = null;
	private int[] itemsIconIndexesRequested = null;
	
	private int menuFieldHeightCurrent = 0;
	/**
	 * Copy of menuFieldHeightCurrent taken at the start of each paint. One frame then uses one
	 * height while the animation thread keeps changing the live value.
	 */
	private int menuFieldHeightCurrentBlocked = 0;
    
	public static boolean isAnimationFieldResizeInProgress = false;
	public static boolean isAnimationIconsInProgress = false;
	public static boolean stopMenuAnimation = false;
    
	private int interIcon;
    
	/**
	 * Pixel shift of the icon row during a scroll, positive toward the next item.
	 */
	private int itemOffset = 0;
	private int arrowOffset = 0;
	private int arrowMovementDirection;
	

	private static int[][] MENU_ITEMS_MAIN;
	private static int[] MENU_ITEMS_MAIN_ICONS_INDEXES;

	private static int[][] MENU_ITEMS_MAIN_WITH_ARCADE;
	private static int[] MENU_ITEMS_MAIN_ARCADE_ICONS_INDEXES;

	private static int[][] MENU_ITEMS_INGAME;
	private static int[] MENU_ITEMS_INGAME_ICONS_INDEXES;
	
	private static int[][] MENU_ITEMS_ENABLE_SOUND;
	private static int[] MENU_ITEMS_ENABLE_SOUND_ICONS_INDEXES;
	
	/**
	 * Creates main menu and shows it on the screen.
	 */
    private void showMenuMain(boolean reset)
	{
        keysBlocked = true;
		// The title image is moved out of imgLogoGame so only one field holds it. Later calls find
		// imgLogoGame null and load title.png again.
		if (imgLogoGame != null)
		{
			imgCurrentImage = imgLogoGame;
			imgLogoGame = null;
		}
		else
		{
            try
            {
                imgCurrentImage = Image.createImage("/title.png");
            } catch (IOException ex)
            {
                ex.printStackTrace();
            }
		}
        

		menuTypeRequested = MENU_TYPE_MAIN;
		
		if (isContinueIconEnabled)
		{
			itemsRequested = MENU_ITEMS_MAIN_WITH_ARCADE;
			itemsIconIndexesRequested = MENU_ITEMS_MAIN_ARCADE_ICONS_INDEXES;
		}
		else
		{
			itemsRequested = MENU_ITEMS_MAIN;
			itemsIconIndexesRequested = MENU_ITEMS_MAIN_ICONS_INDEXES;
		}
		// Spacing for the three icons across the screen width.
		interIcon = (SCREEN_WIDTH - MENU_ICONS_WIDTH * MENU_ICONS_ON_SCREEN) / MENU_ICONS_ON_SCREEN;
        
		isImageBlurred = false;
		if (reset)
		{
			itemSelectedRequested = 0;
		}
        
		new OperationThread(this, OperationThread.OP_CHANGE_SCREEN, SCREEN_MENU_MAIN).start();
        keysBlocked = false;
	}

	/**
	 * Shows menu which is presented at game time
	 */	
	private void showInGameMain(boolean reset)
	{
		// Pushes the game screen so that the continue item can pop back to it. The game loop is
		// stopped; continue starts a new one.
		previousScreenStack.addElement(new Integer(currentScreen));
		if (reset)
		{
			itemSelectedRequested = 0;
		}
		menuTypeRequested = MENU_TYPE_INGAME;
		itemsRequested = MENU_ITEMS_INGAME;
		itemsIconIndexesRequested = MENU_ITEMS_INGAME_ICONS_INDEXES;
		stopAnimateGame = true;
		new OperationThread(this, OperationThread.OP_CHANGE_SCREEN, SCREEN_MENU_MAIN).start();
	}

	private void showEnableSound()
	{
	    if (isEnabledMusic)
		{
			itemSelectedRequested = 1;
		}
		else
		{
			itemSelectedRequested = 0;
		}
		menuTypeRequested = MENU_TYPE_ENABLE_SOUND;
		itemsRequested = MENU_ITEMS_ENABLE_SOUND;
		itemsIconIndexesRequested = MENU_ITEMS_ENABLE_SOUND_ICONS_INDEXES;
		interIcon = (SCREEN_WIDTH - imgIconsMain.getHeight() * MENU_ICONS_ON_SCREEN) / MENU_ICONS_ON_SCREEN;
		new OperationThread(this, OperationThread.OP_CHANGE_SCREEN, SCREEN_MENU_MAIN).start();
	}
	
	/**
	 * Method that redraws menu elements on screen. Called every time
	 * after repaint().
	 * @param g
	 * 		Graphics to draw with
	 */
	private void paint_Menu(Graphics g)
	{
		// Needs items, itemsSecondLine and itemsIconIndexes, which OP_CHANGE_SCREEN fills before
		// the field opens.
		if (!paint_MenuBackground(g))
			return;
		
		int iconX = SCREEN_WIDTH / 2 - MENU_ICONS_WIDTH / 2;
		int cursorPosY = SCREEN_HEIGHT / 2 - MENU_FIELD_HEIGHT + MENU_ICONS_POSITION;

		// icons
		if (menuTypeCurrent == MENU_TYPE_ENABLE_SOUND)
		{
			// In the sound menu only the centre icon shows: the clip is cut to its frame and to
			// the current field band.
			g.setClip(iconX - 2, Math.max(cursorPosY - 2, SCREEN_HEIGHT / 2 - menuFieldHeightCurrentBlocked + 1),
			   MENU_ICONS_WIDTH + 4, Math.min(imgIconsMain.getHeight() + 4, 2 * menuFieldHeightCurrentBlocked - 1));
		}
		// Draws five slots, from two left to two right of the centre, so icons that slide in from
		// either side during a scroll are already in place. mod wraps the index, so a two-item
		// list repeats along the row.
		for (int i = -(MENU_ICONS_ON_SCREEN / 2) - 1; i <= MENU_ICONS_ON_SCREEN / 2 + 1; i++)
		{
			drawSprite(g, imgIconsMain,
					iconX + i * (MENU_ICONS_WIDTH + interIcon) - itemOffset, cursorPosY,
					MENU_ICONS_WIDTH, imgIconsMain.getHeight(),
					itemsIconIndexes[mod(i + itemSelected, items.length)] * MENU_ICONS_WIDTH, 0);
		}
		if (menuTypeCurrent == MENU_TYPE_ENABLE_SOUND)
		{
			g.setClip(0, SCREEN_HEIGHT / 2 - menuFieldHeightCurrentBlocked + 1,
			   SCREEN_WIDTH, 2 * menuFieldHeightCurrentBlocked - 1);
		}

        g.drawRect(iconX - 4, cursorPosY - 4, MENU_ICONS_WIDTH + 7, imgIconsMain.getHeight() + 7);
        g.drawRect(iconX - 3, cursorPosY - 3, MENU_ICONS_WIDTH + 5, imgIconsMain.getHeight() + 5);

		// The label of itemDest shows at once, before the icons finish scrolling.
		cursorPosY = SCREEN_HEIGHT / 2 + MENU_FIELD_HEIGHT - MENU_TEXT_MARGIN;
		
        if (itemsSecondLine[mod(itemDest, items.length)] == null
            || itemsSecondLine[mod(itemDest, items.length)].length == 0)
        {
            fontMenu.drawString(g, items[mod(itemDest, items.length)],
					SCREEN_WIDTH / 2, cursorPosY, Graphics.BOTTOM | Graphics.HCENTER);
        }
        else
        {
            fontMenu.drawString(g, items[mod(itemDest, items.length)],
					SCREEN_WIDTH / 2, cursorPosY - fontMenu.getHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
            fontMenu.drawString(g, itemsSecondLine[mod(itemDest, items.length)],
					SCREEN_WIDTH / 2, cursorPosY + fontMenu.getHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
		}
		
		
		// The side arrows are centred on the label row and move inward by arrowOffset.
		cursorPosY -= fontMenu.getHeight() / 2 + imgArrows.getHeight() / 4;
		
		drawSprite(g, imgArrows, MENU_ARROW_SIDE_MARGIN + arrowOffset, cursorPosY,
                        imgArrows.getWidth() / 2, imgArrows.getHeight() / 2, 0, 0);
		drawSprite(g, imgArrows, SCREEN_WIDTH - MENU_ARROW_SIDE_MARGIN - arrowOffset - imgArrows.getWidth() / 2, cursorPosY,
                        imgArrows.getWidth() / 2, imgArrows.getHeight() / 2, imgArrows.getWidth() / 2, 0);
        
		drawMenuBorders(g);
	}
    
    public boolean paint_MenuBackground(Graphics g)
    {
        // background
		if (imgCurrentImage != null)
		{
			g.drawImage(imgCurrentImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		}
		
        if (menuFieldHeightCurrent <= 0)
        {
            return false;
        }
        
		g.setColor(MENU_FIELD_BORDER_COLOR);
		// Every later drawing step of this paint uses this copy of the height.
		menuFieldHeightCurrentBlocked = menuFieldHeightCurrent;

		int top = SCREEN_HEIGHT / 2 - menuFieldHeightCurrentBlocked;

		g.setClip(0, top, getWidth(), 2 * menuFieldHeightCurrentBlocked);
		
		// The overlay is drawn at the screen origin, and the clip limits it to the field band. The
		// clip stays set for the caller until drawMenuBorders resets it.
		g.drawImage(imgTransparent, 0, 0, Graphics.LEFT | Graphics.TOP);
        
        return true;
    }
    
    private void drawMenuBorders(Graphics g)
    {
		g.setClip(0, 0, getWidth(), getHeight());

        g.setColor(COLOR_BLACK);
        int top = SCREEN_HEIGHT / 2 - menuFieldHeightCurrentBlocked;
        int bottom = SCREEN_HEIGHT / 2 + menuFieldHeightCurrentBlocked;

        g.drawLine(0, top, getWidth(), top);
        g.drawLine(0, bottom - 1, getWidth(), bottom - 1);
    }
	
	private void keyPressed_Menu(int key)
	{
		if (isAnimationFieldResizeInProgress)
		{
			return;
		}
		
		// Presses are ignored once itemDest is a full lap away from itemSelected, which limits how
		// far presses can queue ahead of the scroll.
		if (Math.abs(itemSelected - itemDest) >= items.length)
			return;
		
		switch (getGameAction(key))
		{
			case Canvas.LEFT:
				// In the sound menu both indexes move together, so the change appears without a
				// scroll.
				if (menuTypeCurrent == MENU_TYPE_ENABLE_SOUND)
				{
					itemDest = --itemSelected;
				}
				else
				{
					itemDest--;
				}
				break;
			case Canvas.RIGHT:
				if (menuTypeCurrent == MENU_TYPE_ENABLE_SOUND)
				{
					itemDest = ++itemSelected;
				}
				else
				{
					itemDest++;
				}
				break;
			case Canvas.FIRE:
				// FIRE acts only after the scroll has settled. The selection is then wrapped into
				// range and matched against the label arrays by reference.
				if (itemSelected == itemDest)
				{
					itemDest = itemSelected = mod(itemSelected, items.length);
					if (itemsNonWrap[itemSelected] == TEXT_MENU_MAIN_START)
					{
						showGameScreen(true);
					}
					else if (itemsNonWrap[itemSelected] == TEXT_MENU_ARCADE)
					{
						// The arcade entry restarts play at the saved continue frame.
						showGameScreen(continueFrameId);
					}
					else if (itemsNonWrap[itemSelected] == TEXT_MENU_FOTO_DEBUG)
					{
						showGameScreen(33);
					}
					else if (itemsNonWrap[itemSelected] == TEXT_MENU_CONTINUE)
					{
						// Pops the game screen pushed by showInGameMain and restarts the game
						// animation loop.
						new OperationThread(this, OperationThread.OP_CHANGE_SCREEN,
								((Integer)previousScreenStack.pop()).intValue()).start();
						new OperationThread(this, OperationThread.OP_ANIMATE_GAME).start();
					}
					else if (itemsNonWrap[itemSelected] == TEXT_MENU_ABOUT)
					{
						showHelpAbout(SCREEN_MENU_ABOUT);
					}
					else if (itemsNonWrap[itemSelected] == TEXT_MENU_INSTRUCTIONS)
					{
						showHelpAbout(SCREEN_MENU_HELP);
					}
					else if (itemsNonWrap[itemSelected] == TEXT_MENU_OPTIONS)
					{
						showOptions();
					}
					else if (itemsNonWrap[itemSelected] == TEXT_MENU_GOTO_MAIN)
					{
						// Returning to the main menu clears all dialog and arcade state, including
						// the continue point.
						stopAnimateGame = true;
						currentFrame = null;
						currentImageId = -1;
						isArcadeModeActive = false;
						whosTalking = -1;
						arcadeState = -1;
						currentClothes = ARCADE_CLOTHES_INITIAL;
						requestedArcadeNextFrame = -1;
						playerTextSelected = 0;
						currentClothesVisible = false;
						isContinueIconEnabled = false;
						continueFrameId = -1;
						
						isImageBlurred = false;
						showMenuMain(true);
					}
					else if (itemsNonWrap[itemSelected] == TEXT_MENU_EXIT)
					{
						// Stops the icon loop and waits 50 ms in pause before the exit worker
						// closes the field and destroys the MIDlet.
						stopMenuAnimation = true;
						pause(50);
						new OperationThread(this, OperationThread.OP_EXIT).start();
						return;
					}
					else if (itemsNonWrap[itemSelected] == TEXT_MUSIC_OFF)
					{
						isEnabledMusic = false;
						// gameStarted is set once sound has been chosen. It lets hideNotify and
						// showNotify pause and resume the music.
						gameStarted = true;
						showMenuMain(true);
					}
					else if (itemsNonWrap[itemSelected] == TEXT_MUSIC_ON)
					{
						isEnabledMusic = true;
						gameStarted = true;
						new OperationThread(this, OperationThread.OP_START_MUSIC).start();
						showMenuMain(true);
					}
                    else if (itemsNonWrap[itemSelected] == TEXT_MENU_GET_MORE_GAMES) // GMG
                    {
                        // Link mode opens the page and returns at once. The splash modes build the
                        // GMG screen, and any other mode does nothing.
                        if (gmgMenuMode == GMG_MODE_LINK)
                        {
                            invokeGmgWapPage();
                            return;
                        }
                        else if (gmgMenuMode == GMG_MODE_SPLASHES
                                || gmgMenuMode == GMG_MODE_SPLASHES_FULL_SCREEN)
                        {
                            showGmgScreen();
                        }
                    }
				}
				break;
		}
	}

	//
	//
	//
	/*
	 * 
	 * Options screen implementation
	 * 
	 * 
	 */
	private int optionItemSelected = 0;
	
	private static int OPTIONS_FIELD_HEIGHT;
	
	private static String OPTION_TEXT_MUSIC;
	private static String OPTION_TEXT_SOUND;
	private static String OPTION_TEXT_ENABLE_SOUND;
	private static String OPTION_TEXT_OK;
	private static String OPTION_TEXT_OFF;
	private static String OPTION_TEXT_YES;
	private static String OPTION_TEXT_NO;
	
	private static String[] OPTIONS_TEXTS;
	private int optionInterline;
	
	public int FRAME_COLOR_DARK = 0x202020;
	public int FRAME_COLOR_STEP = 0x101010;
	private int frameColor = FRAME_COLOR_DARK;
	private int frameColorChangeDirection = FRAME_COLOR_STEP;
	public boolean isFrameColorAnimating = false;
	public static boolean stopFrameColorAnimation = false;
	
	public static int HELP_FIELD_HEIGHT;
	private static int ABOUT_FIELD_HEIGHT;
	
	public static int HELP_TEXT_WIDTH;
	
	private void showOptions()
	{
		// Option 0, OK, is preselected.
		optionItemSelected = 0;
		previousScreenStack.push(new Integer(currentScreen));
		new OperationThread(this, OperationThread.OP_CHANGE_SCREEN, SCREEN_MENU_OPTIONS).start();
		new OperationThread(this, OperationThread.OP_ANIMATE_COLORS).start();
	}

	private void paint_Options(Graphics g)
	{
        if (!paint_MenuBackground(g))
            return;
        
		for (int i = 0; i < OPTIONS_TEXTS.length; i++)
		{
			// Rows are laid out bottom-up: entry i sits (length - 1 - i) rows below the first row,
			// so OK at index 0 is the lowest.
			int top = SCREEN_HEIGHT / 2 - OPTIONS_FIELD_HEIGHT
					+ 3 * optionInterline / 2 - 1
					+ (OPTIONS_TEXTS.length - 1 - i) * (fontMenu.getHeight() + optionInterline);
			
			String text = OPTIONS_TEXTS[i];
			// The volume number and the yes/no state are appended to their labels before mapping.
			if (OPTIONS_TEXTS[i] == OPTION_TEXT_MUSIC)
			{
				text += ": " + volumeMusic;
			}
			else if (OPTIONS_TEXTS[i] == OPTION_TEXT_ENABLE_SOUND)
			{
				if (isEnabledMusic)
					text += ": " + OPTION_TEXT_YES;
				else
					text += ": " + OPTION_TEXT_NO;
			}
			fontMenu.drawString(g, fontMapper.mapString(text), SCREEN_WIDTH / 2, top, Graphics.TOP | Graphics.HCENTER);
			
			if (optionItemSelected == i)
			{
				g.setColor(frameColor);

				g.drawRect(2, top, SCREEN_WIDTH - 5, fontMenu.getHeight() + 1);
				g.drawRect(1, top - 1, SCREEN_WIDTH - 3, fontMenu.getHeight() + 3);

				// Arrows mark only the adjustable rows and swing half as far as the menu arrows.
				if (optionItemSelected > 0)
				{
					drawSprite(g, imgArrows, MENU_ARROW_SIDE_MARGIN + arrowOffset / 2, top + 1 + fontMenu.getHeight() / 2 - imgArrows.getHeight() / 4,
										imgArrows.getWidth() / 2, imgArrows.getHeight() / 2, 0, 0);
					drawSprite(g, imgArrows, SCREEN_WIDTH - MENU_ARROW_SIDE_MARGIN - arrowOffset / 2 - imgArrows.getWidth() / 2, top + 1 + fontMenu.getHeight() / 2 - imgArrows.getHeight() / 4,
						imgArrows.getWidth() / 2, imgArrows.getHeight() / 2, imgArrows.getWidth() / 2, 0);
				}
				g.setColor(COLOR_BLACK);
			}
		}
		
        drawMenuBorders(g);
	}

	private void keyPressed_Options(int key)
	{
		if (isAnimationFieldResizeInProgress)
		{
			return;
		}
		
		switch (getGameAction(key))
		{
			case Canvas.UP:
				// UP raises the index, which moves the highlight upward because of the bottom-up
				// layout. Both directions wrap.
				optionItemSelected = mod(++optionItemSelected, OPTIONS_TEXTS.length);
				repaint();
				break;
			case Canvas.LEFT:
				// Volume stops at 1 going down and at VOLUME_MAX going up. On the enable row, LEFT
				// and RIGHT both toggle the music.
				if (OPTIONS_TEXTS[optionItemSelected] == OPTION_TEXT_MUSIC && volumeMusic > 1)
				{
					volumeMusic--;
				}
				
				if (OPTIONS_TEXTS[optionItemSelected] == OPTION_TEXT_ENABLE_SOUND)
				{
					isEnabledMusic = !isEnabledMusic;


					if (isEnabledMusic)
					{
						new OperationThread(this, OperationThread.OP_START_MUSIC).start();
					}
					else
					{
						new OperationThread(this, OperationThread.OP_STOP_MUSIC).start();
					}
					
				}
				repaint();
				break;
			case Canvas.RIGHT:
				if (OPTIONS_TEXTS[optionItemSelected] == OPTION_TEXT_MUSIC && volumeMusic < VOLUME_MAX)
				{
					volumeMusic++;
				}
				
				if (OPTIONS_TEXTS[optionItemSelected] == OPTION_TEXT_ENABLE_SOUND)
				{ 
					isEnabledMusic = !isEnabledMusic;


					if (isEnabledMusic)
					{
						new OperationThread(this, OperationThread.OP_START_MUSIC).start();
					}
					else
					{
						new OperationThread(this, OperationThread.OP_STOP_MUSIC).start();
					}
				}
				repaint();
				break;
			case Canvas.DOWN:
				optionItemSelected = mod(--optionItemSelected, OPTIONS_TEXTS.length);
				repaint();
				break;
            case Canvas.FIRE:
                // Only OK leaves the screen; it pops the screen that opened the options.
                if (OPTIONS_TEXTS[optionItemSelected] == OPTION_TEXT_OK)
                {
                    new OperationThread(this,
                            OperationThread.OP_CHANGE_SCREEN,
                            ((Integer)previousScreenStack.pop()).intValue()).start();
                    stopFrameColorAnimation = true;
                }
                break;
		}
              
		// After a volume change the new level is applied to the player at once when music is on.
		if (isEnabledMusic)
		{
			switch (getGameAction(key))
			{
				case Canvas.RIGHT:
				case Canvas.LEFT:
					try
					{
						VolumeControl vc = (VolumeControl) playerMusic.getControl("VolumeControl");
						if (vc != null)
							vc.setLevel(volumeMusic * 10);
					} catch (Exception ex)
					{
					}
			}
		}
	}
	
	//
	//
    //
	/*
	 * 
	 * Help/about screen implementation. The screen is designed to
	 * display a bit of text.
	 * 
	 * 
	 */

	private static int HELP_TEXT_INTERLINE = 0;
	private int[][] HELP_TEXT_LINES = null;
	private int[][] ABOUT_TEXT_LINES = null;
	private int[][] helpAboutTextLines = null;
	/**
	 * Index of the first visible line. The key handler keeps it between 0 and lines minus lines on
	 * screen.
	 */
	private int helpTextFirstLine = 0;
	private int helpTextLinesOnScreen = 0;
	private int HELP_TEXT_TOP_MARGIN = 1;
	private static int FINISH_FIELD_HEIGHT;
	private static int FINISH_MARGIN;
	private static int[] FINISH_END_TEXT;
    
	/**
	 * Shows Help/About screen.
	 * @param type
	 * 		Can be equal to SCREEN_MENU_HELP or SCREEN_MENU_ABOUT,
	 * 		depends on what file of text we want to read
	 */
	private void showHelpAbout(int type)
	{
		// Both texts use the SCREEN_MENU_HELP id, so they share its field height and handlers;
		// only helpAboutTextLines differs.
		previousScreenStack.addElement(new Integer(currentScreen));
		helpAboutTextLines = (type == SCREEN_MENU_HELP ? HELP_TEXT_LINES : ABOUT_TEXT_LINES);
		helpTextFirstLine = 0;
		new OperationThread(this, OperationThread.OP_CHANGE_SCREEN, SCREEN_MENU_HELP).start();
	}

	/**
	 * Paint method for Help/About screen
	 * @param g
	 * 		Graphics
	 */
    private void paint_HelpAbout(Graphics g)
	{
        if (!paint_MenuBackground(g))
            return;
        
		g.setColor(COLOR_BLACK);
		VectorFont currentLineFont;
		for (int i = 0; i < helpTextLinesOnScreen && i < helpAboutTextLines.length; i++)
		{
			int[] line = helpAboutTextLines[i + helpTextFirstLine];

			// lines starting with the bold marker are drawn with the bold font
			if (line != null && line.length > 0
					 && ((line[0] & 0xff) == SPECIAL_CHAR_BOLD))
			{
				line = VectorFont.substring(line, 1);
				currentLineFont = fontHelpBold;
			}
			else
			{
				currentLineFont = fontHelpPlain;
			}

			// Line tops start HELP_TEXT_TOP_MARGIN below the field top and step by one plain font
			// line.
			int top = SCREEN_HEIGHT / 2 - HELP_FIELD_HEIGHT + HELP_TEXT_TOP_MARGIN
					  + i * (fontHelpPlain.getHeight() + HELP_TEXT_INTERLINE);
			
			// A line is drawn only if it overlaps the current field band, so text appears
			// gradually while the field opens.
			if (top + fontHelpPlain.getHeight() > SCREEN_HEIGHT / 2 - menuFieldHeightCurrentBlocked
				&& top < SCREEN_HEIGHT / 2 + menuFieldHeightCurrentBlocked)
			{
				currentLineFont.drawString(g, line, SCREEN_WIDTH / 2 - imgArrows.getWidth() / 4, top, Graphics.TOP | Graphics.HCENTER);
			}
		}
		
		// The up arrow shows when lines are hidden above, and the down arrow when more lines
		// follow below.
		if (helpTextFirstLine > 0)
		{
			drawSprite(g, imgArrows, SCREEN_WIDTH - imgArrows.getWidth() / 2 - 2,
					SCREEN_HEIGHT / 2 - HELP_FIELD_HEIGHT + arrowOffset / 2,
					imgArrows.getWidth() / 2, imgArrows.getHeight() / 2, 0, imgArrows.getHeight() / 2);
		}
		if (helpTextFirstLine < helpAboutTextLines.length - helpTextLinesOnScreen)
		{
			drawSprite(g, imgArrows, SCREEN_WIDTH - imgArrows.getWidth() / 2 - 2,
					SCREEN_HEIGHT / 2 + HELP_FIELD_HEIGHT - imgArrows.getHeight() / 2 - arrowOffset / 2,
					imgArrows.getWidth() / 2, imgArrows.getHeight() / 2, imgArrows.getWidth() / 2, imgArrows.getHeight() / 2);
		}
        
        drawMenuBorders(g);
	}

	private void keyPressed_HelpAbout(int key)
	{
		if (isAnimationFieldResizeInProgress)
		{
			return;
		}
		switch (getGameAction(key))
		{
			case Canvas.UP:
				if (helpTextFirstLine > 0)
				{
					helpTextFirstLine--;
                }
				repaint();
				break;
			case Canvas.DOWN:
				if (helpTextFirstLine < helpAboutTextLines.length - helpTextLinesOnScreen)
				{
					helpTextFirstLine++;
				}
				repaint();
				break;
            case Canvas.FIRE:
				// FIRE pops back to the screen that opened help or about.
				new OperationThread(this, OperationThread.OP_CHANGE_SCREEN,
						((Integer)previousScreenStack.pop()).intValue()).start();
				break;
		}
	}

	/**
	 * Shows congrats screen that user won frame animation sequence
	 */
	private void paint_Finish(Graphics g)
	{
        if (!paint_MenuBackground(g))
            return;
        
		int cursorPosY = SCREEN_HEIGHT / 2 - FINISH_FIELD_HEIGHT + FINISH_MARGIN;

		// When the final frame's answer does not start with the "(-)" marker, it is shown at the
		// top and FINISH_END_TEXT at the bottom. Otherwise only the end text is drawn, centred.
		// The test compares the first packed int of each mapped text.
		if (currentFrame != null
				 && currentFrame.textLady[0][0][0] != fontMapper.mapString("(-)")[0])
		{
			fontMenu.drawString(g, currentFrame.textLady[0][0], SCREEN_WIDTH / 2, cursorPosY, Graphics.TOP | Graphics.HCENTER);
			cursorPosY = SCREEN_HEIGHT / 2 + FINISH_FIELD_HEIGHT - FINISH_MARGIN;
		}
		else
		{
			cursorPosY = SCREEN_HEIGHT / 2 + fontMenu.getHeight() / 2;
		}

		fontMenu.drawString(g, FINISH_END_TEXT, SCREEN_WIDTH / 2, cursorPosY, Graphics.BOTTOM | Graphics.HCENTER);

        drawMenuBorders(g);
	}

	private void keyPressed_Finish(int key)
	{
		if (isAnimationFieldResizeInProgress)
		{
			return;
		}
		switch (getGameAction(key))
		{
            case Canvas.FIRE:
				// Confirming the finish screen clears the frame and clothes state before the main
				// menu opens.
				stopAnimateGame = true;
				currentFrame = null;
				currentClothesVisible = false;
				currentClothes = ARCADE_CLOTHES_INITIAL;
				imgCurrentBackground = null;
                System.gc();
                showMenuMain(true);
                break;
        }
	}
    
	//
	//
	//
	/*
	 * 
	 * Game screen implementation. Animated borders, frame scenarios etc.
	 * 
	 * 
	 */


	public static int COLOR_DIALOG_BKG_PLAYER_LIGHT = 0xffffff;
	public static int COLOR_DIALOG_BKG_PLAYER_DARK = 0xccccff;
	public static int COLOR_DIALOG_BKG_OTHER_WOMAN = 0xffcccc;
	public static int COLOR_DIALOG_BKG_OTHER_MAN = 0xffffcc;

	public static int COLOR_DIALOG_BKG_INFO = 0xffffff;
	/**
	 * doAnimateDialog adds or subtracts this step. Starting from white, the first step overshoots
	 * and reverses. After that, each step lowers red and green by 5: after ten steps the colour is
	 * 0xcdcdff, and the eleventh clamps to 0xccccff.
	 */
	public static int COLOR_CHANGE_STEP = 0x050500;
	
	private static int[] ARCADE_PARAM_TEXT_1;
	private static int[] ARCADE_PARAM_TEXT_2;
	private static int ARCADE_PARAM_MARG_X;
	private static int ARCADE_PARAM_MARG_Y;
	private static int ARCADE_PARAM_COLOR;
	
	private static int DIALOG_ARROW_MARGIN = 1;
	private static int DIALOG_ARROW_MOVEMENT_STEP = 50;
	/**
	 * The offset runs from 0 to 500 in steps of 50 and is divided by 100 when drawn, so the arrows
	 * move 0 to 5 px.
	 */
	private static int DIALOG_ARROW_MOVEMENT_SIZE = 500;
	
	private static int ARCADE_ARROW_OFFSET_X;
	private static int ARCADE_ARROW_OFFSET_Y;
	private static int ARCADE_ARROW_MOVEMENT_SIZE;
	private static int ARCADE_ARROW_MOVEMENT_SPEED;
	private static int ARCADE_ARROW_MOVEMENT_STEP;

	private static int WINNING_AREA_RADIUS;
	
	/**
	 * Reset value for currentClothes. nextGameStepImpl sets it to 1 or 16 the first time an 'A'
	 * frame is entered.
	 */
	private static int ARCADE_CLOTHES_INITIAL = 0;

    /**
     * whosTalking picks the text array and face to show: player lines come from textPlayer,
     * answers from textLady. Resets also set it to -1.
     */
    public static final int TALKING_NON = 0;
    public static final int TALKING_PLAYER = 1;
    public static final int TALKING_LADY = 2;

	private int arrowDialogOffset = 0;
	private int arrowDialogMovementDirection;

	public static boolean stopAnimateGame = false;
    
	private int colorDialogPlayer;
	private int colorChangeDirection;
    
	/**
	 * While true, each paint copies the sweep position into the horizontal or vertical aim.
	 * Clearing it, as a FIRE step does, freezes the aim at that value.
	 */
	private boolean enableHudArrowCapture = false;
	/**
	 * Current sweep position from doAnimateArcade, between minus and plus
	 * ARCADE_ARROW_MOVEMENT_SIZE.
	 */
	private int arrowHudOffset = -5;
	private int arrowHudOffsetHorizontal = -5;
	private int arrowHudOffsetVertical = -5;
	private int arrowHudMovementDirection;

    private FrameOfScenario currentFrame = null;
	private int previousFrameId = 0;
    private int whosTalking = TALKING_NON;
    private int playerTextSelected = 0;
	
	private int[][][] currentTextShownWrapped = null;
	
	private boolean isArcadeModeActive = false;
	private boolean isArcadeDialogDiscard = false;
	private boolean isArcadeGameWon = false;
	private int currentImageId = -1;
	
	/**
	 * Steps of an 'A' frame: DIALOG (choose an option), PROMPT, HORIZONTAL and VERTICAL aiming,
	 * PRESENTATION of the result, then NONE once play moves on.
	 */
	private int arcadeState = -1;
    private static final int ARCADE_STATE_NONE = -1;
	private static final int ARCADE_STATE_DIALOG = 1;
	private static final int ARCADE_STATE_HORIZONTAL = 2;
	private static final int ARCADE_STATE_VERTICAL = 3;
	private static final int ARCADE_STATE_PRESENTATION = 4;
	private static final int ARCADE_STATE_PROMPT = 5;
	private boolean isImageBlurred = false;

    private int currentClothes;
	private boolean currentClothesVisible = false;
	
	/**
	 * Index into currentFrame.nextId to follow after an arcade sequence or a 'J' frame; -1 means
	 * follow the normal selection.
	 */
	private int requestedArcadeNextFrame = -1;

	private int boxHeight = 0;


    protected void hideNotify()
    {
        // When the canvas is hidden after sound was chosen with music enabled and playing, the
        // player is stopped on a worker; showNotify restarts it under the same conditions.
        gamePaused = true;

        if (GameScreen.gameStarted && GameScreen.isEnabledMusic &&
                GameScreen.playerMusic != null && GameScreen.playerMusic.getState() == Player.STARTED)
        {
            new OperationThread(this, OperationThread.OP_STOP_MUSIC).start();
        }
    }

    protected void showNotify()
    {
        if (GameScreen.gameStarted && GameScreen.isEnabledMusic &&
                GameScreen.playerMusic != null && GameScreen.playerMusic.getState() != Player.STARTED)
        {
            new OperationThread(this, OperationThread.OP_START_MUSIC).start();
        }

        gamePaused = false;
    }


	public void showGameScreen(boolean newGame)
	{
		// Resets the dialog pulse, the arrow swing and the clothes, and clears the continue point.
		colorChangeDirection = COLOR_CHANGE_STEP;
		colorDialogPlayer = COLOR_DIALOG_BKG_PLAYER_LIGHT;

		arrowDialogMovementDirection = DIALOG_ARROW_MOVEMENT_STEP;
		arrowDialogOffset = 0;

		currentClothes = ARCADE_CLOTHES_INITIAL;

        isContinueIconEnabled = false;
		continueFrameId = -1;

        bottleIndicatorShown = false;

        new OperationThread(this, OperationThread.OP_CHANGE_SCREEN, SCREEN_GAME_DIALOG).start();
		if (newGame)
		{
			currentFrame = null;
			whosTalking = -1;
			currentImageId = 0;
			framesStates = null;
            System.gc();
			// A new game clears every frame state.
			framesStates = new int[scenario.size()];
		}
		nextGameStep(false);

		// The first step runs before the game loop starts. With currentFrame null, that step loads
		// scenario element 0.
		new OperationThread(this, OperationThread.OP_ANIMATE_GAME).start();
	}

	/**
	 * Starts the game from the given frame.
	 */
	public void showGameScreen(int initialFrame)
	{
		// Builds a one-slot 'I' frame whose only target is initialFrame and makes it current, so
		// the first nextGameStep switches to initialFrame.
		currentFrame = new FrameOfScenario(0, 0, 'I', 1, 1);

		currentFrame.nextId[0] = initialFrame;
		currentImageId = -1;

        // reset the state of 'V' frames
		for (int i = 0; i < scenario.size(); i++)
		{
			FrameOfScenario frame = (FrameOfScenario) scenario.elementAt(i);
            
			if (frame.type == 'V')
			{
				framesStates[i] = 0;
			}
		}

		showGameScreen(false);
	}
    
    /**
     * HUD aim lines move 5 px per unit of offset, shift 1 px toward the centre, are 2 px thick and
     * at least 6 px long.
     */
    private int HUD_LINES_SPACE = 5;
    private int HUD_LINES_CENTER_SIZE = 1;
    
    private int HUD_OFFSET_XY = 1;
    private int HUD_LINES_HEIGHT = 6;
    private int HUD_LINES_WIDTH = 2;
		
	private int prevArrowHudOffsetHorizontal = 0;
	private int prevArrowHudOffsetVertical = 0;
    
	private int prevArrowHX = 0;
	private int prevArrowHY = 0;
	private int prevArrowHW = 0;
	private int prevArrowHH = 0;
	private int prevArrowVX = 0;
	private int prevArrowVY = 0;
	private int prevArrowVW = 0;
	private int prevArrowVH = 0;
    
	public void paint_GameDialog(Graphics g)
	{        
		// Capture copies the live sweep into the axis being aimed; see enableHudArrowCapture.
		if (enableHudArrowCapture && arcadeState == ARCADE_STATE_HORIZONTAL)
        {
            arrowHudOffsetHorizontal = arrowHudOffset;
        }
        else if (enableHudArrowCapture && arcadeState == ARCADE_STATE_VERTICAL)
        {
			arrowHudOffsetVertical = arrowHudOffset;
		}
        
		g.drawImage(imgCurrentImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        
		final int DIALOG_TEXT_INTERLINE = 0;
		final int DIALOG_TEXT_OFFSET = -1;
		final int DIALOG_BOX_ADDITIONAL_SPACE = 5;

		if (currentTextShownWrapped != null)
		{
			// Box height is the number of wrapped lines of the selected slot times the font
			// height, plus 5 px.
			boxHeight = currentTextShownWrapped[playerTextSelected].length
					  * (fontDialog.getHeight() + DIALOG_TEXT_INTERLINE)
					  + DIALOG_BOX_ADDITIONAL_SPACE + 2 * DIALOG_TEXT_INTERLINE;
		}
		else
		{
			boxHeight = 0;
		}

		int upperBox = SCREEN_HEIGHT - boxHeight;

		// Aim lines are hidden while a hint is shown.
		if (isArcadeModeActive && shownHintId < 0)
		{
            if (arcadeState == ARCADE_STATE_HORIZONTAL || arcadeState == ARCADE_STATE_VERTICAL)
            {
				if (arrowHudOffsetHorizontal != 0)
				{
					// The horizontal aim is a vertical bar 5 px per unit from the centre, shifted
					// 1 px toward the centre, that grows longer with the offset. At offset 5: x =
					// 120 - 1 - 1 + 25 = 143 plus ARCADE_ARROW_OFFSET_X, and the length is 6 + 4 =
					// 10.
					prevArrowHX = SCREEN_WIDTH / 2 - HUD_OFFSET_XY
							- HUD_LINES_CENTER_SIZE * (arrowHudOffsetHorizontal / Math.abs(arrowHudOffsetHorizontal))
							+ arrowHudOffsetHorizontal * HUD_LINES_SPACE;
				}
				else
				{
					prevArrowHX = SCREEN_WIDTH / 2 - HUD_OFFSET_XY;
				}
				prevArrowHX += ARCADE_ARROW_OFFSET_X;
				prevArrowHH = HUD_LINES_HEIGHT + (((Math.abs(arrowHudOffsetHorizontal) - 1) >> 1) << 1);
				prevArrowHY = SCREEN_HEIGHT / 2 - (prevArrowHH >> 1);
				prevArrowHY += ARCADE_ARROW_OFFSET_Y;

				g.setColor(COLOR_HUD_ACTIVE);
				g.fillRect(prevArrowHX, prevArrowHY,
						   HUD_LINES_WIDTH, prevArrowHH);
                
				prevArrowHudOffsetHorizontal = arrowHudOffsetHorizontal;
			}
			// During vertical aiming the horizontal bar stays at its frozen value, and a
			// horizontal bar built the same way shows the vertical aim.
			if (arcadeState == ARCADE_STATE_VERTICAL)
			{
				if (arrowHudOffsetVertical != 0)
				{
					prevArrowVY = SCREEN_HEIGHT / 2 - HUD_OFFSET_XY
							- HUD_LINES_CENTER_SIZE * (arrowHudOffsetVertical / Math.abs(arrowHudOffsetVertical))
							+ arrowHudOffsetVertical * HUD_LINES_SPACE;
				}
				else
				{
					prevArrowVY = SCREEN_HEIGHT / 2 - HUD_OFFSET_XY;
				}
				prevArrowVY += ARCADE_ARROW_OFFSET_Y;
				prevArrowVW = HUD_LINES_HEIGHT + 2 * ((Math.abs(arrowHudOffsetVertical) - 1) / 2);
				prevArrowVX = SCREEN_WIDTH / 2 - prevArrowVW / 2;
				prevArrowVX += ARCADE_ARROW_OFFSET_X;

				g.setColor(COLOR_HUD_ACTIVE);
				g.fillRect(prevArrowVX, prevArrowVY,
						   prevArrowVW, HUD_LINES_WIDTH);

				prevArrowHudOffsetVertical = arrowHudOffsetVertical;
			}
		}

		// The dialog box is drawn only when not aiming and someone is talking.
		if (!(arcadeState == ARCADE_STATE_HORIZONTAL || arcadeState == ARCADE_STATE_VERTICAL)
			&& whosTalking != TALKING_NON)
		{
			boolean blinking = false;
				
			// Arrows blink when the player chooses among several lines of a 'D', 'C', 'J' or 'V'
			// frame, or among the options of an arcade dialog. 'J' and 'V' are then excluded again
			// just below.
			if ((whosTalking == TALKING_PLAYER && (currentFrame.type == 'D'
					|| currentFrame.type == 'C'
					|| currentFrame.type == 'J'
					|| currentFrame.type == 'V')
					&& currentFrame.selectionsCount > 1)
					|| (whosTalking == TALKING_PLAYER && arcadeState == ARCADE_STATE_DIALOG
					&& currentFrame.selectionsCount > 3))
			{
				blinking = true;
			}
			
			if (whosTalking == TALKING_PLAYER)
			{
				if (currentFrame.type == 'J'
						|| currentFrame.type == 'V')
				{
					blinking = false;
				}
			}
			
			if (whosTalking == TALKING_PLAYER)
			{
				// Faces are square cells of the heads sheet, indexed by head id; a negative id
				// draws no face.
				if (currentFrame.headIds[playerTextSelected] >= 0)
				{
					drawSprite(g, imgFaces, 5, upperBox - 1 - imgFaces.getHeight(),
							imgFaces.getHeight(), imgFaces.getHeight(),
							imgFaces.getHeight() * currentFrame.headIds[playerTextSelected], 0);
				}
				
				if (blinking)
				{
					g.setColor(colorDialogPlayer);
				}
				else
				{
					if (currentFrame.headIds[playerTextSelected] >= 0)
					{
						g.setColor(COLOR_DIALOG_BKG_PLAYER_DARK);
					}
					else
					{
						g.setColor(COLOR_DIALOG_BKG_INFO);
					}
				}
			}
			else if (whosTalking == TALKING_LADY)
			{
				// Answer heads are stored after the player heads, at slot index plus
				// selectionsCount.
				if (currentFrame.headIds[playerTextSelected
						+ currentFrame.selectionsCount] >= 0)
				{
					drawSprite(g, imgFaces, 5, upperBox - 1 - imgFaces.getHeight(),
							imgFaces.getHeight(), imgFaces.getHeight(),
							imgFaces.getHeight() * currentFrame.headIds[playerTextSelected
													+ currentFrame.selectionsCount], 0);
				}
			}

			// Box colour follows the speaker's head: 0 is the player (pulsing while choosing), 1
			// to 3 use the other-woman colour, and anything else uses the info colour.
			switch (currentFrame.headIds[playerTextSelected + (whosTalking == TALKING_LADY ?
				currentFrame.selectionsCount : 0)])
			{
				case 0:
					if (blinking)
					{
						g.setColor(colorDialogPlayer);
					}
					else
					{
						g.setColor(COLOR_DIALOG_BKG_PLAYER_DARK);
					}
					break;
				case 1:
				case 2:
				case 3:
					g.setColor(COLOR_DIALOG_BKG_OTHER_WOMAN);
					break;
				default:
					g.setColor(COLOR_DIALOG_BKG_INFO);
					break;
			}
			// The box spans the full width from upperBox to the bottom and gets a white outer and
			// a black inner rounded border.
			g.fillRoundRect(0, upperBox - 1, 239, SCREEN_HEIGHT - upperBox, 12, 12);

			g.setColor(COLOR_WHITE);
			g.drawRoundRect(0, upperBox - 1, 239, SCREEN_HEIGHT - upperBox, 12, 12);
			g.setColor(COLOR_BLACK);
			g.drawRoundRect(1, upperBox, 237, SCREEN_HEIGHT - upperBox - 2, 12, 12);
			
			if (currentTextShownWrapped != null)
			{
				drawTextLines(g, currentTextShownWrapped[playerTextSelected],
						SCREEN_WIDTH / 2,
						(SCREEN_HEIGHT + upperBox + DIALOG_TEXT_OFFSET) / 2,
						fontDialog,
						true,
						DIALOG_TEXT_INTERLINE);
			}
			if (blinking)
			{
				// Arrow positions move by arrowDialogOffset / 100 px, 0 to 5.
				drawSprite(g, imgArrows, DIALOG_ARROW_MARGIN + arrowDialogOffset / 100 + 1,
							(SCREEN_HEIGHT + upperBox) / 2 - imgArrows.getHeight() / 4 - 1,
						imgArrows.getWidth() / 2, imgArrows.getHeight() / 2, 0, 0);
				drawSprite(g, imgArrows, SCREEN_WIDTH - DIALOG_ARROW_MARGIN - imgArrows.getWidth() / 2 - arrowDialogOffset / 100,
							(SCREEN_HEIGHT + upperBox) / 2 - imgArrows.getHeight() / 4 - 1,
							imgArrows.getWidth() / 2, imgArrows.getHeight() / 2, imgArrows.getWidth() / 2, 0);
			}
		}
		
		// The hint is drawn last, over everything else.
		drawHint(g, shownHintId);
	}

	//
	// Hints
	//
	private int shownHintId = -1;

	/**
	 * Marks which hints have already been shown; nextGameStepImpl shows hints 0, 2 and 3 only once
	 * each.
	 */
	public static boolean[] hintUsed = new boolean[10];

    private static int[][] HINTS_TEXTS;
	
	/**
	 * Next painted frame will be hint
	 * @param requestedHintId
	 * 		Hint ID
	 */
	public void enableShowHint(int requestedHintId)
	{
		shownHintId = requestedHintId;
	}
	
	public void drawHint(Graphics g, int hintId)
	{
		if (hintId >= 0)
		{
			// The hint is wrapped on every paint and centred vertically on the screen.
			int[][] hintLines = fontDialog.wrapString(HINTS_TEXTS[hintId], SCREEN_WIDTH - 24, SPLIT_CHAR_INT, BREAK_LINE_CHAR_INT);
            
			for (int i = 0; i < hintLines.length; i++)
			{
				g.setColor(COLOR_WHITE);
				drawStringOutlined(g, hintLines[i], SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2 - hintLines.length * fontDialog.getHeight() / 2
						+ i * fontDialog.getHeight(), Graphics.TOP | Graphics.HCENTER, COLOR_BLACK, fontHelpPlain);
			}
		}
	}

	/**
	 * Handling of key presses on the game screen
	 * @param key
	 * 		Key pressed
	 */
	public void keyPressed_GameDialog(int key)
	{

		// Dismissing hint 3 starts horizontal aiming. The sweep is placed just outside the winning
		// radius and the HUD is redrawn.
		if (shownHintId == 3)
		{
			arrowHudOffset = (-WINNING_AREA_RADIUS - 1); // attach to the border at the beginning
			shownHintId = -1;
			requestImageUpdate(currentFrame.imageId, true);
			enableHudArrowCapture = true;
			return;
		}
		
		shownHintId = -1;
		
        // Key -7 or key 7 opens the in-game menu.
        if (key == -7 || key == KEY_NUM7)
		{
            showInGameMain(true);
            return;
		}
        
		if (getGameAction(key) == Canvas.FIRE)
		{
			nextGameStep(false);
			return;
		}
		
		// Choices can be cycled only while the player speaks in 'D' and 'C' frames or in the
		// arcade dialog.
		int selectionCount = -1;
		if ((currentFrame.type == 'D'
				|| currentFrame.type == 'C')
				&& whosTalking == TALKING_PLAYER)
		{
			selectionCount = currentFrame.selectionsCount;
		}
        
		if (currentFrame.type == 'A' && arcadeState == ARCADE_STATE_DIALOG
			&& whosTalking == TALKING_PLAYER)
		{
			// 'A' frames have two text slots beyond the options, so only selectionsCount - 2 slots
			// are choices.
			selectionCount = currentFrame.selectionsCount - 2;
		}
        
        if (selectionCount > 0)
		{
			switch (getGameAction(key))
		 	{
				case Canvas.LEFT:
					playerTextSelected = mod(--playerTextSelected, selectionCount);
					repaint();
					return;
				case Canvas.RIGHT:
					playerTextSelected = mod(++playerTextSelected, selectionCount);
					repaint();
					return;
            }
		}

        // Any other key on an 'A' frame is ignored.
        if (currentFrame.type == 'A')
		{
			return;
		}

        // Direction keys do nothing here; any other key shows the key hint.
        if (getGameAction(key) == Canvas.UP || getGameAction(key) == Canvas.DOWN
                || getGameAction(key) == Canvas.LEFT || getGameAction(key) == Canvas.RIGHT)
		{
            return;
		}
		else
		{
			// The hint is skipped while the player is choosing among several lines. hintUsed[1] is
			// cleared, so it can show every time.
			if (whosTalking != TALKING_PLAYER || currentFrame.textPlayer.length <= 1)
			{
                // show hint
                hintUsed[1] = false;
                enableShowHint(1);
                repaint();
            }
            return;
        }
    }



	/**
	 * Advances the game to the next dialog step.
	 */
	public void nextGameStep(boolean emptyFrame)
	{
        // Runs one step. Then, while the newly shown text starts with the "(-)" marker, it steps
        // again with emptyFrame true, so these silent steps do not clear bottleIndicatorShown. An
        // 'E' frame stops this unless the player is speaking.
        nextGameStepImpl(emptyFrame);
        
        if (currentFrame.type == 'E' && whosTalking != TALKING_PLAYER)
		{
			return;
		}

        // if the shown text is "(-)" then skip to the next step
        if (currentTextShownWrapped != null
                && arcadeState != ARCADE_STATE_HORIZONTAL
				&& arcadeState != ARCADE_STATE_VERTICAL
				&& currentTextShownWrapped[playerTextSelected][0][0] == fontMapper.mapString("(-)")[0])
		{
			nextGameStep(true);
			return;
		}
    }
	private void nextGameStepImpl(boolean emptyFrame)
	{


        // While aiming, FIRE counts only when the aim is live. The logic below moves through
        // whosTalking, arcadeState and the frame type, one step per call.
        if (!(arcadeState == ARCADE_STATE_HORIZONTAL || arcadeState == ARCADE_STATE_VERTICAL) || enableHudArrowCapture)
		{
			// After an aim result, the next real step clears the flag and redraws the background
			// image in full.
			if (bottleIndicatorShown && !emptyFrame)
            {
                bottleIndicatorShown = false;
                requestImageUpdate(currentImageId, true);
			}

			// After a player line, the answer of the same slot is shown, except in the prompt
			// state and on 'E' frames.
			if (whosTalking == TALKING_PLAYER
                && arcadeState != ARCADE_STATE_PROMPT
                && currentFrame.type != 'E')
			{
				whosTalking = TALKING_LADY;
				currentTextShownWrapped = currentFrame.textLady;
				repaint();
				return;
			}
            
			if (isArcadeModeActive)
			{
				if (arcadeState == ARCADE_STATE_DIALOG)
				{
					// DIALOG to PROMPT: the chosen option's clothes mask is nextId[2*sel+1], and
					// its target index 2*sel+2 is saved for later. The frame state records sel+1,
					// and the text moves to the prompt slot, second from last. With option 1
					// chosen, the clothes come from nextId[3] and the later target is nextId[4].
					arcadeState = ARCADE_STATE_PROMPT;
					whosTalking = TALKING_PLAYER;
					currentTextShownWrapped = currentFrame.textPlayer;
					currentClothes = currentFrame.nextId[2 * playerTextSelected + 1];
					framesStates[currentFrame.id] = playerTextSelected + 1;
					requestedArcadeNextFrame = 2 * playerTextSelected + 2;
					playerTextSelected = currentTextShownWrapped.length - 2;
					requestImageUpdate(currentFrame.imageId, true);
					repaint();
					return;
				}
				else if (arcadeState == ARCADE_STATE_PROMPT)
				{
					// PROMPT to HORIZONTAL: the sweep starts. The very first time, hint 3 appears
					// and capture waits until the hint is dismissed.
					arcadeState = ARCADE_STATE_HORIZONTAL;
					enableHudArrowCapture = true;
					if (!hintUsed[3])
					{
						enableShowHint(3);
						hintUsed[3] = true;
						enableHudArrowCapture = false;
					}
					whosTalking = TALKING_LADY;
					currentTextShownWrapped = currentFrame.textLady;
					requestImageUpdate(currentFrame.imageId, true);
					repaint();
					return;
				}
				else if (arcadeState == ARCADE_STATE_HORIZONTAL)
				{
					// HORIZONTAL to VERTICAL: capture stops so paint keeps the frozen horizontal
					// value, the frame is pushed to the screen, and after 700 ms vertical aiming
					// starts from the sweep's current position.
					enableHudArrowCapture = false;
					repaint();
					serviceRepaints();
					whosTalking = TALKING_LADY;
					pause(700);
					arcadeState = ARCADE_STATE_VERTICAL;
					arrowHudOffsetVertical = arrowHudOffset;
					requestImageUpdate(currentFrame.imageId, false);
					enableHudArrowCapture = true;
					return;
				}
				else if (arcadeState == ARCADE_STATE_VERTICAL)
				{
					enableHudArrowCapture = false;
					repaint();
					serviceRepaints();
					pause(350);
					// A win needs both frozen offsets within WINNING_AREA_RADIUS of the centre; a
					// miss blurs the image. The answer slot selectionsCount - 2 then presents the
					// result.
					if (Math.abs(arrowHudOffsetHorizontal) <= WINNING_AREA_RADIUS
							&& Math.abs(arrowHudOffsetVertical) <= WINNING_AREA_RADIUS)
					{
						isArcadeGameWon = true;
						isImageBlurred = false;
					}
					else
					{
						isArcadeGameWon = false;
						isImageBlurred = true;
					}
					arcadeState = ARCADE_STATE_PRESENTATION;
					bottleIndicatorShown = true;
                    
					whosTalking = TALKING_LADY;
					playerTextSelected = currentFrame.selectionsCount - 2;
					currentTextShownWrapped = currentFrame.textLady;
					requestImageUpdate(currentFrame.imageId, true);
					repaint();
					return;
				}
				else if (arcadeState == ARCADE_STATE_PRESENTATION)
				{
					// After a win, the player's last slot is shown and arcade mode ends. The saved
					// target index stays set, so the next steps show the answer and then move to
					// nextId[2*sel+2].
					if (isArcadeGameWon)
					{
						playerTextSelected = currentFrame.selectionsCount - 1;
						whosTalking = TALKING_PLAYER;
						currentTextShownWrapped = currentFrame.textPlayer;
						isArcadeModeActive = false;
                        isContinueIconEnabled = false;
						repaint();
						return;
					}
					else
					{
						// After a miss, the saved target is dropped and the selection reset to 0,
						// so the code below moves on to nextId[0].
						isArcadeModeActive = false;


						if (isArcadeGameWon)
						{
							arcadeState = ARCADE_STATE_NONE;
						}
						requestedArcadeNextFrame = -1;
                        isContinueIconEnabled = false;
						playerTextSelected = 0;
						whosTalking = TALKING_PLAYER;
					}
				}
			}
            
			// The first step of a new game starts at scenario element 0.
			if (currentFrame == null)
			{
				currentFrame = (FrameOfScenario) scenario.firstElement();
				whosTalking = TALKING_PLAYER;
				isImageBlurred = false;
			}
			else if (!isArcadeModeActive)
			{
				// An 'E' frame shows its answer and opens the finish screen.
				if (currentFrame.type == 'E')
				{
					currentTextShownWrapped = currentFrame.textLady;
					whosTalking = TALKING_LADY;
					new OperationThread(this, OperationThread.OP_CHANGE_SCREEN, SCREEN_FINISH_GAME).start();
					return;
				}
				
				if (currentFrame.type == 'J')
				{
					// 'J' frames jump by the state of the frame named in nextId[0]. A frame never
					// left (state 0) leads to nextId[1], and one left with option k leads to
					// nextId[k + 2].
					requestedArcadeNextFrame = framesStates[currentFrame.nextId[0]] + 1;
				}
				if (requestedArcadeNextFrame > 0)
				{
					switchCurrentFrameTo(currentFrame.nextId[requestedArcadeNextFrame]);
					requestedArcadeNextFrame = -1;
					
					if (currentFrame.type != 'A'
						&& arcadeState == ARCADE_STATE_PRESENTATION)
					{
						arcadeState = ARCADE_STATE_NONE;
					}
				}
				else
				{
					if (!isArcadeModeActive)
					{
						if (currentFrame.type != 'A'
							&& arcadeState == ARCADE_STATE_PRESENTATION)
						{
							arcadeState = ARCADE_STATE_NONE;
						}
					}
					switchCurrentFrameTo(currentFrame.nextId[playerTextSelected]);
				}
                
				// After a return through id 999, an 'A' frame restarts at its dialog with the
				// earlier choice restored. Any other frame is left again at once through its
				// current selection.
				if (isArcadeDialogDiscard)
				{
					isArcadeDialogDiscard = false;
					if (currentFrame.type == 'A')
					{
						isArcadeModeActive = true;
						whosTalking = TALKING_LADY;
						arcadeState = ARCADE_STATE_DIALOG;
						if (framesStates[currentFrame.id] > 0)
							playerTextSelected = framesStates[currentFrame.id] - 1;
						nextGameStep(false);
						return;
					}
					else
					{
						currentFrame = (FrameOfScenario) scenario.elementAt(currentFrame.nextId[playerTextSelected]);
					}
				}
			}
			
			// Entering a new frame outside arcade mode: the player speaks first, and first-time
			// hints and the starting selection are set.
			if (!isArcadeModeActive)
			{
				whosTalking = TALKING_PLAYER;
				if (currentFrame.type == 'J'
                    || currentFrame.type == 'V')
				{
					if (!hintUsed[0])
                    {
                        enableShowHint(0);
                        hintUsed[0] = true;
                    }
				}
				else
				{
					if (!hintUsed[2]
							&& currentFrame.textPlayer.length > 1)
					{
						enableShowHint(2);
						hintUsed[2] = true;
					}
				}
				
				if (currentFrame.type == 'A')
				{
					isArcadeModeActive = true;
					arcadeState = ARCADE_STATE_DIALOG;
					whosTalking = TALKING_PLAYER;
					currentClothesVisible = true;
                    // The first 'A' frame reached records itself as the continue point and sets
                    // ARCADE_CLOTHES_INITIAL from the clothes mask so far.
                    if (continueFrameId < 0)
					{
                        continueFrameId = currentFrame.id;
						if (currentClothes < 16)
						{
							ARCADE_CLOTHES_INITIAL = 1;
						}
						else
						{
							ARCADE_CLOTHES_INITIAL = 16;
						}
                        
                        isContinueIconEnabled = false;
                    }
				}
                
                // 'J' shows the slot matching the referenced frame's state. 'V' shows the slot for
                // its own state, capped at its last slot. Other types start at slot 0.
                if (currentFrame.type == 'J')
				{
					playerTextSelected = framesStates[currentFrame.nextId[0]];
				}
				else if (currentFrame.type == 'V')
				{
					playerTextSelected = framesStates[currentFrame.id];
					if (playerTextSelected >= currentFrame.selectionsCount)
					{
						playerTextSelected = currentFrame.selectionsCount - 1;
					}
				}
				else
				{
					playerTextSelected = 0;
				}
                
				// 'C' frames take their clothes mask from the id after the last option and redraw
				// at once.
				if (currentFrame.type == 'C')
				{
					currentClothes = currentFrame.nextId[currentFrame.selectionsCount]; // bitmask of clothes parts
					currentClothesVisible = true;
					requestImageUpdate(currentFrame.imageId, true);
				}
                
                
			}
            
			// Every step that reaches here shows the player lines of the current frame and redraws
			// the background, loading a new image only when the image id changed.
			currentTextShownWrapped = currentFrame.textPlayer;
                                        
			requestImageUpdate(currentFrame.imageId, false);
			repaint();
		}
    }

    private int previousDiscardedArcadeSelection = -1;
	/**
	 * Continues work of game - User presses the dialog option. What user will select
	 * depends entirely on ID of next scene. Next scene can be changed inside the
	 * nextGameStep method().
	 * @param nextFrameId
	 * 		ID of the next frame, 999 returns to the previous frame
	 */
	private void switchCurrentFrameTo(int nextFrameId)
	{
        // Records sel+1 as the state of the frame being left. 'A' frames are skipped because the
        // arcade prompt step sets their state.
        if (currentFrame.type != 'A')
		{
			framesStates[currentFrame.id] = playerTextSelected + 1;
        }


        // Target 999 goes back to the previously left frame and flags the return for
        // nextGameStepImpl.
        if (nextFrameId == 999)
		{
			nextFrameId = previousFrameId;
			isArcadeDialogDiscard = true;
		}
		previousFrameId = currentFrame.id;
		currentFrame = (FrameOfScenario) scenario.elementAt(nextFrameId);
        
		// Clothes are hidden whenever the next frame uses another background.
		if (currentFrame.imageId != currentImageId)
		{
			currentClothesVisible = false;
		}
	}

	
	/**
	 * POWERS[i] is 1 << i and tests bit i of currentClothes.
	 */
	public static final int[] POWERS = new int[] { 1, 2 ,4, 8, 16, 32, 64, 128};
	/**
	 * Rewrite background image to fit current image ID
	 * @param requestedImageId
	 * @param forceUpdate
	 */
	public void requestImageUpdate(int requestedImageId, boolean forceUpdate)
	{
		// Images loaded from files cannot be drawn into, so a mutable 240x320 buffer replaces the
		// current image on first use.
		if (imgCurrentImage == null || !imgCurrentImage.isMutable())
		{
			imgCurrentImage = Image.createImage(GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
		}
        
		// '@' keeps the current image
		if (requestedImageId == 64)
		{
			requestedImageId = currentImageId;
		}
        
		// A new id frees the old background, loads the file named by the id character plus .png,
		// and forces a full redraw.
		if (currentImageId != requestedImageId)
		{
			imgCurrentBackground = null;
			forceUpdate = true;
            System.gc();
			try
			{
				imgCurrentBackground = Image.createImage("/" + (char)requestedImageId + ".png");
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				showErrorScreen("Cant load /" + (char)requestedImageId + ".png");
				return;
			}
			currentImageId = currentFrame.imageId;
		}

		Graphics g = imgCurrentImage.getGraphics();
		
		// A full redraw lays the background first, then any clothes parts, then the HUD frame
		// during aiming.
		if (forceUpdate)
		{
			g.drawImage(imgCurrentBackground, 0, 0, Graphics.LEFT | Graphics.TOP);

			if ((arcadeState == ARCADE_STATE_PRESENTATION
					|| arcadeState == ARCADE_STATE_HORIZONTAL
					|| arcadeState == ARCADE_STATE_VERTICAL
					|| arcadeState == ARCADE_STATE_DIALOG
					|| arcadeState == ARCADE_STATE_PROMPT) || currentClothesVisible)
			{
				// Parts are drawn from part6 down to part1, so lower bits end up on top, and each
				// part image is loaded again on every redraw. A mask of 5 draws part3 and then
				// part1.
				for (int part = NUMBER_OF_CLOTHES_PARTS - 1; part >= 0; part--)
				{
					if ((currentClothes & POWERS[part]) > 0)
                    {
						Image img;
						try
						{
							img = Image.createImage("/part" + (part + 1) + ".png");
							g.drawImage(img, CLOTHES_PARTS_POSITIONS_X[part], CLOTHES_PARTS_POSITIONS_Y[part], Graphics.LEFT | Graphics.TOP);
						}
						catch (IOException ex)
						{
							ex.printStackTrace();
						}
                    }
            	}
			}

			// The HUD frame image is drawn only while aiming and when no hint is showing.
			if (isArcadeModeActive
					&& (arcadeState == ARCADE_STATE_HORIZONTAL || arcadeState == ARCADE_STATE_VERTICAL)
					&& imgHud != null && shownHintId < 0)
			{
				g.drawImage(imgHud, GameScreen.SCREEN_WIDTH / 2, GameScreen.SCREEN_HEIGHT / 2,
						Graphics.VCENTER | Graphics.HCENTER);
			}
		}

		// The aim caption is refreshed on every call. The background under its box is restored
		// inside a clip, then the text for the current axis is drawn 7 px from the left with its
		// bottom 7 px above the screen edge.
		if ((arcadeState == ARCADE_STATE_HORIZONTAL || arcadeState == ARCADE_STATE_VERTICAL)
				&& shownHintId < 0)
		{
			int[] paramString = null;
			VectorFont fontDescription = fontHelpBold;
            
			if (arcadeState == ARCADE_STATE_HORIZONTAL)
			{
				paramString = ARCADE_PARAM_TEXT_1;
			}
			else if (arcadeState == ARCADE_STATE_VERTICAL)
			{
				paramString = ARCADE_PARAM_TEXT_2;
			}
			int stringWidth = fontDescription.getStringWidth(paramString);
			int stringHeight = fontDescription.getHeight();
			int stringPosX = 7;
			int stringPosY = 313 - stringHeight;

			g.setClip(stringPosX - 1, stringPosY - 1, stringWidth + 2, stringHeight + 2);
			g.drawImage(imgCurrentBackground, 0, 0, Graphics.LEFT | Graphics.TOP);

			g.setColor(0x00ffff);
			fontDescription.drawString(g, paramString, stringPosX, stringPosY, Graphics.TOP | Graphics.LEFT);

			g.setColor(COLOR_BLACK);
			g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		}
	}

    /**
	 * Switches to the error screen showing the given message
	 */

    private String errorMessage = null;
    /**
     * Can be called from any thread and at any point of loading. It only switches the screen and
     * stores the message, so the caller has to return on its own.
     */
    final void showErrorScreen(String errorMessage)
    {
    	currentScreen = SCREEN_ERROR;
    	this.errorMessage = errorMessage;
        repaint();
	}
    
	/**
	 * Drawing notice screen
	 * @param g
	 */
    
	private void paint_ErrorScreen(Graphics g)
	{
        g.setColor(COLOR_WHITE);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(COLOR_BLACK);
        if (fontMapper == null)
        {
            // The fonts did not load, so the message is drawn in the phone's own font.
            g.drawString(errorMessage.replace('\\', ' '), 12, SCREEN_HEIGHT / 2, Graphics.TOP | Graphics.LEFT);
            return;
        }
        // The backslash is the mapped line-break character, so messages built with '\\' split into
        // lines; the text is wrapped to 216 px and centred.
        drawTextLines(g, fontDialog.wrapString(fontMapper.mapString(errorMessage), 216, SPLIT_CHAR_INT, BREAK_LINE_CHAR_INT),
                        SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2,
						fontDialog,
						true,
						0);
	}
	private void keyPressed_ErrorScreen(int key)
	{
		// Any key on the error screen ends the MIDlet.
		Main.currentMidlet.destroyApp(true);
	}
    
	//
	//
	//
	/*
	 * 
	 * Utility functions
	 * 
	 * 
	 */

	/**
	 * Draws sprite from image ONLY inside the clipped area (eg. inside MENU field).
	 * Counts automatically position offset of upper left point
	 * @param g
	 * 		Graphics
	 * @param img
	 * 		Source of sprites
	 * @param posX
	 * 		Position X where sprite should be drawn
	 * @param posY
	 * 		Position Y where sprite should be drawn
	 * @param width
	 * 		Width of sprite
	 * @param height
	 * 		Height of sprite
	 * @param offsetX
	 * 		Offset from img x. eg. offsetX = 5 => the image will be drawn with 5pixel offset
	 * 		from the left side
	 * @param offsetY
	 * 		the same as offsetX, depends in Y
	 */
	public void drawSprite(Graphics g, Image img, int posX, int posY, int width, int height, int offsetX, int offsetY)
	{
		// Intersects the sprite rectangle with the current clip, draws the whole sheet shifted by
		// the offset so only the wanted cell shows, then restores the clip. A 20x20 cell at offset
		// (20, 0), drawn at (10, 50), puts the sheet at (-10, 50), clipped to x 10..30.
		int x = g.getClipX();
		int y = g.getClipY();
		int w = g.getClipWidth();
		int h = g.getClipHeight();

		int xp = Math.max(posX, x);
		int yp = Math.max(posY, y);
		int xr = Math.min(posX + width, x + w);
		int yr = Math.min(posY + height, y + h);

		g.setClip(xp, yp, xr - xp, yr - yp);
        
		// Nothing is drawn when the intersection is empty or starts left of or above the origin.
		if (xp < 0 || yp < 0 || xr - xp <= 0 || yr - yp <= 0)
		{
			g.setClip(x, y, w, h);
			return;
		}
        
		g.drawImage(img, posX - offsetX, posY - offsetY, Graphics.LEFT | Graphics.TOP);
		g.setClip(x, y, w, h);
	}

	public void drawTextLines(Graphics g, int[][] textLines, int posX, int posY,
			VectorFont font, boolean isCenteredVertically, int interline)
	{
		int topY;

		if (isCenteredVertically)
		{
			// Moves up by half the block height. For example, 3 lines of 15 px around y 160 start
			// at 160 - 22 = 138.
			topY = posY - textLines.length * (font.getHeight() + interline) / 2;
		}
		else
		{
			topY = posY;
		}

		for (int i = 0; i < textLines.length; i++)
		{
			font.drawString(g, textLines[i], posX, topY + i * (font.getHeight() + interline), Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Modulo that also returns a non-negative result for negative "a"
	 * @param a
	 * @param b
	 * @return
	 */
	public int mod(int a, int b)
	{
		if (a >= 0)
			return a % b;
		// Adds enough multiples of b to make a non-negative. For a = -1 and b = 5: (-1 + 1 * 5) %
		// 5 = 4. For a = -5: (-5 + 2 * 5) % 5 = 0.
		return (a + (-a / b + 1) * b) % b;
	}

	public void drawStringOutlined(Graphics g, int[] string, int posX, int posY, int align, int colorOutline, VectorFont font)
	{
		// Draws the text offset by one pixel in each direction in the outline colour, then once
		// more in the caller's colour on top.
		int colorPrev = g.getColor();
		g.setColor(colorOutline);
		font.drawString(g, string, posX + 1, posY + 1, align);
		font.drawString(g, string, posX - 1, posY, align);
		font.drawString(g, string, posX + 1, posY, align);
		font.drawString(g, string, posX, posY - 1, align);
		font.drawString(g, string, posX, posY + 1, align);
		font.drawString(g, string, posX - 1, posY - 1, align);
		font.drawString(g, string, posX - 1, posY + 1, align);
		font.drawString(g, string, posX + 1, posY - 1, align);
		font.drawString(g, string, posX + 1, posY + 1, align);
		g.setColor(colorPrev);
		font.drawString(g, string, posX, posY, align);
	}

    public void pause(int time)
    {
        // Blocks the calling thread, spinning until the OP_SLEEP worker clears isSleeping. The
        // flag is raised before the worker starts, so the loop cannot finish early. The callers
        // here are key handlers, which do not return until the time has passed.
        isSleeping = true;
        new OperationThread(this, OperationThread.OP_SLEEP, time).start();
        while (isSleeping)
        {
			System.out.print("");
		}
        System.out.println("");
    }

}
