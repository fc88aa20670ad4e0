/*
 * Plays the More games feature under each JAD mode. Each case starts a Phone with extra JAD lines
 * and reaches the feature from the main menu or at startup. It then checks URL requests through
 * the emulator's log, state fields by reflection, and display pixels. The with helper appends mode
 * lines after the shared item lines, and PhoneTest quits whichever phone the case last assigned.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** "Get More Games" in each mode that the JAD can set. */
public class GmgTest extends PhoneTest {
    /**
     * ICONS is the colour the tests expect at both bottom corners while the buttons are shown, and
     * not when they are disabled.
     */
    static final int GMG = 12, ICONS = 0x20c020;
    /**
     * logged matches line endings, so waiting for this prefix plus a URL finds the request line
     * for exactly that URL.
     */
    static final String REQUEST = "MIDlet requests that the device handle the following URL: ";
    /**
     * Item 1's description is long enough to need scrolling. Item 2 has only a URL, and the tests
     * expect a single space as its description.
     */
    static final String[] ITEMS = {"GMG-Show-At-Menu: true",
        "GMG-Item-1-Desc: A card game for two. Play against the phone or a friend, learn the rules in the first"
            + " round and win the cup in the last. Twelve tables, three levels and a score list that keeps your best games.",
        "GMG-Item-1-URL: http://localhost/games/1", "GMG-Item-2-URL: http://localhost/games/2"};

    void toMoreGames(String... jad) throws Exception {
        phone = new Phone(jad).mainMenu();
        assertEquals("Start Options Instructions About More games Exit", phone.text((int[][]) phone.get("items")));
        // More games is the fifth of six items: from Start (0), the first LEFT wraps to Exit (5)
        // and the second reaches More games (4).
        phone.press(Phone.LEFT, Phone.LEFT, Phone.FIRE);
    }

    String[] with(String... lines) {
        String[] all = new String[ITEMS.length + lines.length];
        System.arraycopy(ITEMS, 0, all, 0, ITEMS.length);
        System.arraycopy(lines, 0, all, ITEMS.length, lines.length);
        return all;
    }

    void waitForRequest(String url) throws Exception {
        Phone.waitFor(() -> phone.logged(REQUEST + url));
    }

    @Test
    public void imageModeCarouselScrollsChangesItemsOpensTheUrlAndGoesBack() throws Exception {
        toMoreGames(with("GMG-Menu-Mode: Image"));
        Phone.waitFor(() -> phone.screen() == GMG && (Integer) phone.get("menuFieldHeightCurrent") == 161);
        assertTrue((Integer) phone.get("gmgDescOverHeight") > 0);
        int offset = (Integer) phone.get("gmgDescOffset");
        // The description offset changing over time shows that the overlong text scrolls by
        // itself.
        Phone.waitFor(() -> (Integer) phone.get("gmgDescOffset") != offset);
        Phone.waitFor(() -> phone.pixel(10, 308) == ICONS && phone.pixel(230, 308) == ICONS);

        phone.press(Phone.SOFT_RIGHT);
        waitForRequest("http://localhost/games/1");
        // Item 2 has no description, so nothing overflows and the over-height is 0. RIGHT past the
        // last item wraps to 0, and LEFT wraps back to 1.
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.get("currentGmgItem"));
        assertEquals(" ", ((String[]) phone.get("gmgDesc"))[1]);
        assertEquals(0, phone.get("gmgDescOverHeight"));
        phone.press(Phone.SOFT_RIGHT);
        waitForRequest("http://localhost/games/2");
        phone.press(Phone.RIGHT);
        assertEquals(0, phone.get("currentGmgItem"));
        phone.press(Phone.LEFT);
        assertEquals(1, phone.get("currentGmgItem"));

        phone.press(Phone.FIRE);
        // Leaving the carousel must drop the splash images as well as return to the menu.
        Phone.waitFor(() -> phone.screen() == MENU && phone.get("imgGmgSplashes") == null);
    }

    @Test
    public void fullModeOpensTheCarouselAndAnItemWithoutUrlOpensNothing() throws Exception {
        toMoreGames("GMG-Show-At-Menu: true", "GMG-Menu-Mode: Full", "GMG-Item-2-URL: http://localhost/games/2");
        Phone.waitFor(() -> phone.screen() == GMG);
        phone.press(Phone.SOFT_RIGHT, Phone.RIGHT, Phone.SOFT_RIGHT);
        waitForRequest("http://localhost/games/2");
        // The first SOFT_RIGHT, on item 1, which has no URL here, must log no request ending in
        // null.
        assertFalse(phone.logged(REQUEST + "null"));
    }

    @Test
    public void linkModeOpensTheLinkUrl() throws Exception {
        toMoreGames("GMG-Show-At-Menu: true", "GMG-Menu-Mode: Link", "GMG-Link-URL: http://localhost/more");
        waitForRequest("http://localhost/more");
        // Link mode opens the URL straight from the menu item and stays on the menu screen.
        assertEquals(MENU, phone.screen());
    }

    @Test
    public void linkUrlWithoutHttpShowsTheErrorScreen() throws Exception {
        phone = new Phone("GMG-Show-At-Menu: true", "GMG-Menu-Mode: Link", "GMG-Link-URL: localhost/more");
        Phone.waitFor(() -> phone.screen() == ERROR);
        // The URL is checked at startup, before any menu. The backslashes are break codes for the
        // error screen's wrapping.
        assertEquals("GMG-Link-URL error.\\Empty or incorect URL.\\localhost/more", phone.get("errorMessage"));
    }

    @Test
    public void atStartupTheCarouselFollowsTheBrandLogoAndFireGoesToTheMusicPrompt() throws Exception {
        phone = new Phone(with("GMG-Menu-Mode: Image", "GMG-Show-At-Startup: true"));
        Phone.waitFor(() -> phone.pixel(120, 160) == 0x3060a0);
        Phone.waitFor(() -> phone.screen() == GMG);
        assertTrue((Boolean) phone.get("requestSecondLogoDisplayed"));
        Phone.waitFor(() -> (Integer) phone.get("loadingProgress") == 100);
        phone.press(Phone.FIRE);
        // Menu type 3 is the music prompt, the same type StartAndMenusTest waits for after the
        // title.
        Phone.waitFor(() -> phone.screen() == MENU && (Integer) phone.get("menuTypeCurrent") == 3);
    }

    @Test
    public void withoutLogoTheCarouselComesAsSoonAsTheTitleIsLoadedAndButtonsCanBeHidden() throws Exception {
        phone = new Phone(with("GMG-Menu-Mode: Image", "GMG-Show-At-Startup: true", "GMG-Disable-Logo: true",
                "GMG-Disable-Buttons: true"));
        Phone.waitFor(() -> phone.screen() == GMG);
        assertFalse((Boolean) phone.get("requestSecondLogoDisplayed"));
        Phone.waitFor(() -> (Integer) phone.get("menuFieldHeightCurrent") == 161 && phone.pixel(120, 100) == 0x3080ff);
        assertFalse(phone.pixel(10, 308) == ICONS || phone.pixel(230, 308) == ICONS);
    }
}
