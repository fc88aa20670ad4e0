/*
 * Plays the story from the main menu's Start. Each case begins at frame 0 and advances with keys.
 * It checks the frame id, the wrapped text of the selected line, hints, arcade state and pixels
 * through reflected fields. fireTo presses FIRE until a frame is reached with the player talking,
 * capped at 30 presses. Some cases write game fields directly to force a choice record or to
 * freeze the arcade marker, and one serves its own scenario file to reach the parse error.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.media.Player;

import org.junit.Test;

/** The story played from the main menu: frames, choices, the arcade, the in-game menu, the end. */
public class StoryTest extends PhoneTest {
    static final int DIALOG = 10, FINISH = 89;
    /**
     * PLAYER and LADY are whosTalking values; PROMPT and PRESENTATION are arcadeState values.
     */
    static final int PLAYER = 1, LADY = 2, PROMPT = 5, PRESENTATION = 4;

    void newGame() throws Exception {
        phone = new Phone().mainMenu();
        phone.press(Phone.FIRE);
        Phone.waitFor(() -> phone.screen() == DIALOG && frame() == 0);
    }

    int frame() throws Exception {
        Object f = phone.get("currentFrame");
        // getField finds only public fields, so the frame's id must stay public; Phone.get instead
        // searches declared fields up the class chain.
        return f.getClass().getField("id").getInt(f);
    }

    String shown() throws Exception {
        int[][][] text = (int[][][]) phone.get("currentTextShownWrapped");
        // The wrapped text holds one set of lines per selectable text, and playerTextSelected
        // picks the one shown. Phone.text joins its lines with spaces.
        return phone.text(text[(Integer) phone.get("playerTextSelected")]);
    }

    /** Presses FIRE until the frame is reached with the player talking. */
    void fireTo(int id) throws Exception {
        // The cap of 30 turns a story that never reaches the frame into a failed assertEquals
        // instead of an endless loop.
        for (int i = 0; i < 30 && !(frame() == id && phone.get("whosTalking").equals(PLAYER)); i++) {
            phone.press(Phone.FIRE);
        }
        assertEquals(id, frame());
    }

    @Test
    public void newGamePlaysLinesAnswersAndChoicesWithHintsFacesAndBackgrounds() throws Exception {
        newGame();
        assertEquals("Hello there. May I sit here?", shown());
        Phone.waitFor(() -> phone.pixel(200, 40) == 0x406080);
        int[] heads = (int[]) phone.get("currentFrame").getClass().getField("headIds").get(phone.get("currentFrame"));
        assertArrayEquals(new int[] {0, 1}, heads);
        phone.press(Phone.FIRE);
        assertEquals("Of course. I'm Anna.", shown());
        phone.press('1');
        assertEquals(1, phone.get("shownHintId"));

        phone.press(Phone.FIRE);
        assertEquals(1, frame());
        assertEquals(2, phone.get("shownHintId"));
        phone.press(Phone.RIGHT);
        // In frame 1 the first RIGHT only hides the hint; the choice changes on the next RIGHT.
        assertEquals(-1, phone.get("shownHintId"));
        assertEquals("Do you come here often?", shown());
        phone.press(Phone.RIGHT);
        assertEquals("Would you like a drink?", shown());
        // LEFT goes back to the first choice before FIRE takes it, so the answer shown is the
        // reply to that question.
        phone.press(Phone.LEFT, Phone.FIRE);
        assertEquals("Only on Fridays.", shown());
        phone.press(Phone.FIRE);
        assertEquals(2, frame());
        Phone.waitFor(() -> phone.pixel(200, 40) == 0x608040);
    }

    @Test
    public void clothesFrameDrawsThePartsOfItsMask() throws Exception {
        newGame();
        fireTo(2);
        assertEquals(3, phone.get("currentClothes"));
        Phone.waitFor(() -> phone.pixel(25, 65) == 0xff0000);
        assertEquals(0x00ff00, phone.pixel(50, 80));
        assertEquals(0x608040, phone.pixel(66, 96));
    }

    @Test
    public void varFrameShowsTheTextOfEachPassAndDashTextsAreSkipped() throws Exception {
        newGame();
        fireTo(3);
        assertEquals(0, phone.get("shownHintId"));
        assertEquals("You look great.", shown());
        // Two FIRE presses pass from the player's line to the lady's frame 4, which sends the
        // story back to frame 3.
        phone.press(Phone.FIRE, Phone.FIRE);
        assertEquals(4, frame());
        assertEquals(LADY, phone.get("whosTalking"));
        assertEquals("Sorry, the music is so loud. Say that again?", shown());
        phone.press(Phone.FIRE);
        assertEquals(3, frame());
        assertEquals("You still look great.", shown());
        // On the second pass, frame 3 shows its next text and then leads on to frame 5, not to
        // frame 4 again.
        phone.press(Phone.FIRE, Phone.FIRE);
        assertEquals(5, frame());
    }

    @Test
    public void jumpFrameBranchesOnTheChoiceMadeAtItsFrame() throws Exception {
        String[] lines = {"I never asked you anything.", "About that wine...", "About Fridays..."};
        int[] next = {6, 6, 7};
        for (int state = 0; state < 3; state++) {
            newGame();
            fireTo(3);
            ((int[]) phone.get("framesStates"))[1] = state;
            // Frame 1's choice record, overwritten after frame 1 has passed, picks both the line
            // frame 5 shows and the jump. States 0 and 1 go to frame 6, and state 2 goes to frame
            // 7.
            fireTo(5);
            assertEquals(lines[state], shown());
            fireTo(next[state]);
            // Each pass starts its own Phone and the @After quits only the last one, so the
            // earlier phones are quit here.
            phone.quit();
        }
    }

    void aimAndShoot(int reach) throws Exception {
        fireTo(8);
        // RIGHT then FIRE takes frame 8's second choice, which starts the arcade.
        phone.press(Phone.RIGHT, Phone.FIRE);
        assertEquals("Good luck.", shown());
        phone.press(Phone.FIRE);
        assertEquals(PROMPT, phone.get("arcadeState"));
        assertEquals(9, phone.get("currentClothes"));
        // the marker stands still at -reach: the sweep is one step of one millisecond
        phone.set("ARCADE_ARROW_MOVEMENT_STEP", 1);
        phone.set("ARCADE_ARROW_MOVEMENT_SIZE", reach);
        phone.press(Phone.FIRE);
        // The first FIRE in the prompt shows hint 3; the next FIRE starts the horizontal sweep.
        assertEquals(3, phone.get("shownHintId"));
        phone.press(Phone.FIRE);
        Phone.waitFor(() -> phone.get("arrowHudOffsetHorizontal").equals(-reach));
        phone.press(Phone.FIRE);
        // The third FIRE fixes the horizontal offset and starts the vertical sweep, state 3, which
        // also stops at -reach.
        Phone.waitFor(() -> phone.get("arcadeState").equals(3) && phone.get("arrowHudOffsetVertical").equals(-reach));
        phone.press(Phone.FIRE);
        Phone.waitFor(() -> phone.get("arcadeState").equals(PRESENTATION));
        assertEquals(-reach, phone.get("arrowHudOffsetHorizontal"));
        assertEquals("Let's see...", shown());
    }

    @Test
    public void arcadeHitOnTheRadiusWinsGoesToTheChosenBranchAnd999GoesBack() throws Exception {
        newGame();
        // A hit exactly on the winning radius counts as a win; the miss case uses radius + 1.
        aimAndShoot((Integer) phone.get("WINNING_AREA_RADIUS"));
        assertTrue((Boolean) phone.get("isArcadeGameWon"));
        phone.press(Phone.FIRE);
        assertEquals("I hit it!", shown());
        phone.press(Phone.FIRE);
        assertEquals("Well done, you win.", shown());
        phone.press(Phone.FIRE);
        assertEquals(11, frame());
        assertEquals("One more round?", shown());
        // The win leads to frame 11, and the hint shown during the arcade is cleared.
        assertEquals(-1, phone.get("shownHintId"));

        phone.press(Phone.FIRE, Phone.FIRE);
        assertEquals(8, frame());
        // Two FIRE presses from frame 11 go back to frame 8, with the arcade reset to its prompt
        // and frame 8's clothes.
        assertEquals(PROMPT, phone.get("arcadeState"));
        assertEquals("Aim now!", shown());
        assertEquals(9, phone.get("currentClothes"));
    }

    @Test
    public void arcadeMissJustOutsideGoesToTheLosingFrameAndOnToTheEnd() throws Exception {
        newGame();
        aimAndShoot((Integer) phone.get("WINNING_AREA_RADIUS") + 1);
        assertFalse((Boolean) phone.get("isArcadeGameWon"));
        phone.press(Phone.FIRE);
        assertEquals(9, frame());
        assertEquals("I missed.", shown());

        fireTo(12);
        phone.press(Phone.FIRE);
        Phone.waitFor(() -> phone.screen() == FINISH && (Integer) phone.get("menuFieldHeightCurrent") > 0);
        assertEquals("Good night!", phone.text(((int[][][]) phone.get("currentTextShownWrapped"))[0][0]));
        phone.press(Phone.FIRE);
        Phone.waitFor(() -> phone.screen() == MENU && (Integer) phone.get("menuTypeCurrent") == 1);
    }

    @Test
    public void inGameMenuContinuesInTheSameFrameAndGoesToMain() throws Exception {
        newGame();
        fireTo(1);
        // RIGHT only hides the hint, so SOFT_RIGHT opens the in-game menu, type 2, with the first
        // choice still selected.
        phone.press(Phone.RIGHT, Phone.SOFT_RIGHT);
        Phone.waitFor(() -> phone.screen() == MENU && (Integer) phone.get("menuTypeCurrent") == 2);
        assertEquals("Continue Options Instructions About Go to main", phone.text((int[][]) phone.get("items")));
        phone.press(Phone.RIGHT, Phone.FIRE);
        Phone.waitFor(() -> phone.screen() == 6);
        phone.press(Phone.FIRE);
        Phone.waitFor(() -> phone.screen() == MENU && phone.get("itemSelected").equals(1));
        phone.press(Phone.LEFT, Phone.FIRE);
        Phone.waitFor(() -> phone.screen() == DIALOG);
        assertEquals(1, frame());
        // Continue returns to frame 1 with the same line selected as before the menu.
        assertEquals("Do you come here often?", shown());

        // Key 7 opens the same in-game menu, and LEFT from Continue wraps to Go to main.
        phone.press(Phone.KEY_7);
        Phone.waitFor(() -> phone.screen() == MENU && (Integer) phone.get("menuTypeCurrent") == 2);
        phone.press(Phone.LEFT, Phone.FIRE);
        Phone.waitFor(() -> phone.screen() == MENU && (Integer) phone.get("menuTypeCurrent") == 1);
        phone.press(Phone.FIRE);
        Phone.waitFor(() -> phone.screen() == DIALOG && frame() == 0);
        assertEquals("Hello there. May I sit here?", shown());
    }

    @Test
    public void pauseStopsTheMusicAndResumeStartsItAgain() throws Exception {
        newGame();
        // The player is read once, so every wait watches the same Player object through pause and
        // resume.
        Player player = (Player) phone.get("playerMusic");
        Phone.waitFor(() -> player.getState() == Player.STARTED);
        org.microemu.MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        Phone.waitFor(() -> player.getState() != Player.STARTED);
        org.microemu.MIDletBridge.getMIDletAccess(phone.midlet).startApp();
        Phone.waitFor(() -> player.getState() == Player.STARTED);

        // hideNotify and showNotify are protected Canvas callbacks, so they are called by
        // reflection. They must stop and restart the music as pauseApp and startApp do.
        Method hide = phone.game().getClass().getDeclaredMethod("hideNotify");
        hide.setAccessible(true);
        hide.invoke(phone.game());
        Phone.waitFor(() -> player.getState() != Player.STARTED);
        Method show = phone.game().getClass().getDeclaredMethod("showNotify");
        show.setAccessible(true);
        show.invoke(phone.game());
        Phone.waitFor(() -> player.getState() == Player.STARTED);
    }

    @Test
    public void scenarioHeaderThatFailsToParseShowsTheErrorScreen() throws Exception {
        File dir = Files.createTempDirectory("suite").toFile();
        new File(dir, "unnamed").mkdir();
        // writeUTF writes the length-prefixed form that readUTF expects. The first string is the
        // header line the game fails to parse.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "unnamed/scenario.txt.JUTF")))) {
            out.writeUTF("#0x0 aD 1 AB 001");
            out.writeUTF("Hi#Hello");
        }
        // --appclasspath adds this folder to the emulator's class path, where the test expects the
        // game to find the scenario.
        phone = new Phone(Arrays.asList("--rms", "memory", "--appclasspath", dir.getPath()));
        Phone.waitFor(() -> phone.screen() == ERROR);
        assertEquals("Can't parse some numbers at\\#0x0 aD 1 AB 001", phone.get("errorMessage"));
    }
}
