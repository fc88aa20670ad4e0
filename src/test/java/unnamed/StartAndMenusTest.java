/*
 * Plays the MIDlet from launch through the title, the music prompt, the main-menu carousel,
 * options, help, about, exit and the error screen. Each case starts a fresh Phone, presses keys
 * through it and reads the game's fields by name. Packed texts are decoded through the game's own
 * charset. Only the settings case uses the file record store, so its second Phone sees what the
 * first one wrote.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;

import javax.microedition.media.Player;

import org.junit.Test;

/** The start, the menus, the settings and the error screen, played through the MIDlet's keys. */
public class StartAndMenusTest extends PhoneTest {
    static final int LOGO = 1, OPTIONS = 6, HELP = 5;
    static final int TYPE_MAIN = 1, TYPE_SOUND = 3;

    String label() throws Exception {
        int[][] items = (int[][]) phone.get("items");
        int dest = (Integer) phone.get("itemDest");
        // itemDest can run below 0 or past the end as the carousel wraps, so it is reduced twice.
        // With 5 items, -1 gives ((-1 % 5) + 5) % 5 = 4.
        return phone.text(items[((dest % items.length) + items.length) % items.length]);
    }

    @Test
    public void startShowsBrandLogoThenTitleWithFlashingPrompt() throws Exception {
        phone = new Phone();
        Phone.waitFor(() -> phone.get("imgLogoBrand") != null && phone.pixel(120, 160) == 0x3060a0);
        assertEquals(LOGO, phone.screen());
        // Before the title the corner pixel is white; once the title shows, it turns to the colour
        // waited for below.
        assertEquals(0xffffff, phone.pixel(2, 2));

        phone.started();
        assertEquals("Press any key", phone.text((int[]) phone.get("LOGO_TEXT_PRESS")));
        boolean first = (Boolean) phone.get("flashState");
        // flashState must toggle at least once, which shows that the prompt flashes rather than
        // just appearing.
        Phone.waitFor(() -> (Boolean) phone.get("flashState") != first);
        Phone.waitFor(() -> phone.pixel(2, 2) == 0x804060);
    }

    @Test
    public void keyOpensSoundPromptAndMusicOnStartsThePlayer() throws Exception {
        phone = new Phone().started();
        phone.press(Phone.FIRE);
        Phone.waitFor(() -> (Integer) phone.get("menuTypeCurrent") == TYPE_SOUND);
        assertEquals("Music on", label());

        phone.press(Phone.FIRE);
        Phone.waitFor(() -> (Integer) phone.get("menuTypeCurrent") == TYPE_MAIN);
        assertEquals("Start", label());
        Phone.waitFor(() -> ((Player) phone.get("playerMusic")).getState() == Player.STARTED);
    }

    @Test
    public void musicOffOpensTheMenuWithoutMusic() throws Exception {
        phone = new Phone().started();
        phone.press(Phone.FIRE);
        Phone.waitFor(() -> (Integer) phone.get("menuTypeCurrent") == TYPE_SOUND);
        phone.press(Phone.LEFT);
        assertEquals("Music off", label());
        phone.press(Phone.FIRE);
        Phone.waitFor(() -> (Integer) phone.get("menuTypeCurrent") == TYPE_MAIN);
        assertFalse((Boolean) phone.get("isEnabledMusic"));
        assertTrue(((Player) phone.get("playerMusic")).getState() != Player.STARTED);
    }

    @Test
    public void carouselMovesBothWaysAndWraps() throws Exception {
        phone = new Phone().mainMenu();
        phone.press(Phone.RIGHT);
        assertEquals("Options", label());
        phone.press(Phone.LEFT, Phone.LEFT);
        // Without GMG lines the menu has five items. LEFT from Options reaches Start, and a second
        // LEFT wraps to Exit at index 4.
        assertEquals("Exit", label());
        Phone.waitFor(() -> phone.get("itemSelected").equals(4));
        // Once itemSelected has caught up with the destination, no scroll offset may remain.
        assertEquals(0, phone.get("itemOffset"));
    }

    @Test
    public void optionsSetVolumeAndSoundAndTheyComeBackAfterExit() throws Exception {
        File home = new File(System.getProperty("user.home"), ".microemulator");
        if (home.exists()) {
            // Sorting the paths in reverse puts every file before its folder, so each folder is
            // empty when deleted and no settings from an earlier run remain.
            Files.walk(home.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
        phone = new Phone(Arrays.asList("--rms", "file")).mainMenu();
        phone.press(Phone.RIGHT, Phone.FIRE);
        Phone.waitFor(() -> phone.screen() == OPTIONS);
        phone.press(Phone.UP, Phone.UP);
        for (int i = 0; i < 7; i++) {
            phone.press(Phone.RIGHT);
        }
        assertEquals(10, phone.get("volumeMusic"));
        // Twelve LEFT presses from 10 are more than the nine steps down to 1, so the value must
        // stop at 1.
        for (int i = 0; i < 12; i++) {
            phone.press(Phone.LEFT);
        }
        assertEquals(1, phone.get("volumeMusic"));
        // Two RIGHT presses raise the volume to 3. DOWN moves to the next row, where RIGHT
        // switches the music off.
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.RIGHT);
        assertEquals(3, phone.get("volumeMusic"));
        assertFalse((Boolean) phone.get("isEnabledMusic"));
        phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> phone.screen() == MENU && "Options".equals(label()));

        phone.press(Phone.LEFT, Phone.LEFT);
        Phone.waitFor(() -> phone.get("itemSelected").equals(4));
        phone.press(Phone.FIRE);
        Phone.waitFor(phone::destroyed);

        // A new Phone on the same file store reads back both settings written at exit.
        phone = new Phone(Arrays.asList("--rms", "file")).started();
        assertEquals(3, phone.get("volumeMusic"));
        assertFalse((Boolean) phone.get("isEnabledMusic"));
    }

    @Test
    public void instructionsScrollWithBoldLinesAndAboutReturns() throws Exception {
        phone = new Phone().mainMenu();
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        Phone.waitFor(() -> phone.screen() == HELP && (Integer) phone.get("menuFieldHeightCurrent") > 0);
        int[][] lines = (int[][]) phone.get("helpAboutTextLines");
        // The leading * that marks a bold line stays in the stored text.
        assertEquals("*The story", phone.text(lines[0]));
        int onScreen = (Integer) phone.get("helpTextLinesOnScreen");
        assertTrue(lines.length > onScreen);

        phone.press(Phone.UP);
        assertEquals(0, phone.get("helpTextFirstLine"));
        for (int i = 0; i < lines.length; i++) {
            phone.press(Phone.DOWN);
        }
        // One DOWN per line is more than enough, and the first line stops at lines.length -
        // onScreen, so the last page stays full.
        assertEquals(lines.length - onScreen, phone.get("helpTextFirstLine"));
        phone.press(Phone.UP);
        assertEquals(lines.length - onScreen - 1, phone.get("helpTextFirstLine"));

        phone.press(Phone.FIRE);
        Phone.waitFor(() -> phone.screen() == MENU);
        phone.press(Phone.RIGHT, Phone.FIRE);
        Phone.waitFor(() -> phone.screen() == HELP);
        // RIGHT from Instructions reaches About, whose text replaces the help lines in the same
        // field.
        assertTrue(phone.text((int[][]) phone.get("helpAboutTextLines")).startsWith("*A night out Version 1.0"));
        phone.press(Phone.FIRE);
        Phone.waitFor(() -> phone.screen() == MENU && "About".equals(label()));
    }

    @Test
    public void exitClosesTheGameAndWritesTheSettings() throws Exception {
        phone = new Phone().mainMenu();
        phone.press(Phone.LEFT);
        Phone.waitFor(() -> phone.get("itemSelected").equals(4));
        phone.press(Phone.FIRE);
        Phone.waitFor(phone::destroyed);
        // get still reads the canvas after destroy because Phone keeps its first reference; the
        // test expects the player field to be cleared on exit.
        assertEquals(null, phone.get("playerMusic"));
    }

    @Test
    public void unknownGmgModeShowsTheErrorAndAnyKeyQuits() throws Exception {
        phone = new Phone("GMG-Show-At-Menu: true", "GMG-Menu-Mode: Bogus");
        Phone.waitFor(() -> phone.screen() == ERROR);
        assertEquals("GMG-Menu-Mode error.\\Unknown mode: Bogus", phone.get("errorMessage"));
        // The message must put non-white pixels somewhere in the band from y 140 to 180 on the
        // white screen.
        Phone.waitFor(() -> phone.pixel(2, 2) == 0xffffff && phone.inked(0, 140, 240, 180, 0xffffff));
        phone.press('1');
        Phone.waitFor(phone::destroyed);
    }
}
