/*
 * Checks the packed-code font rules on the shipped charset and font, which load reads once for the
 * class and quit releases at the end. A FontMapper turns strings into the packed ints that
 * AbstractFont measures, wraps and draws. The tests compare those arrays whole, so a change in
 * padding or array length fails them. Wrapping always uses the space as split code and the
 * backslash as break code.
 */
package font;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Phone;
import unnamed.AbstractFont;

/** The font rules that the game's texts rest on, on the shipped charset and fonts. */
public class FontTest {
    static Phone phone;
    static FontMapper mapper;
    static VectorFont font;
    /**
     * mapString packs a single code into the lowest byte with zeros above, so element 0 of the
     * result equals the code itself.
     */
    static int split, lineBreak;

    @BeforeClass
    public static void load() throws Exception {
        phone = new Phone(); // the device that creates and draws images
        DataInputStream charset = new DataInputStream(FontTest.class.getResourceAsStream("/charset.txt.JUTF"));
        mapper = new FontMapper(charset.readUTF(), false);
        font = open(0);
        split = mapper.mapString(" ")[0];
        lineBreak = mapper.mapString("\\")[0];
    }

    @AfterClass
    public static void quit() throws Exception {
        phone.quit();
    }

    static VectorFont open(int height) throws Exception {
        return new VectorFont(new DataInputStream(FontTest.class.getResourceAsStream("/ls_15.font")), height);
    }

    int[][] wrap(String text, int width) {
        return font.wrapString(mapper.mapString(text), width, split, lineBreak);
    }

    @Test
    public void mapperFromAStringPacksFourCodesAnIntFirstInTheLowestByte() {
        FontMapper m = new FontMapper("abc", false);
        // Charset "abc" gives a=1, b=2 and c=3, and the unknown x gives 0, so "cabcxa" packs
        // 3,1,2,3 into the first int and 0,1 into the second, whose top two bytes stay zero
        // padding.
        assertArrayEquals(new int[] {3 | 1 << 8 | 2 << 16 | 3 << 24, 0 | 1 << 8}, m.mapString("cabcxa"));
    }

    @Test
    public void wrapsAtSplitCodesWithinTheWidthAndDropsTheSplitCode() {
        // The width is exactly that of "one two", so the t of "three" overflows it while the last
        // space lies past the line start; the line ends before that space, and the space is
        // dropped.
        int width = font.getStringWidth(mapper.mapString("one two"));
        int[][] lines = wrap("one two three", width);
        assertEquals(2, lines.length);
        assertArrayEquals(mapper.mapString("one two"), lines[0]);
        assertArrayEquals(mapper.mapString("three"), lines[1]);

        // No space precedes "extraordinary", so it cannot wrap and stays whole though it is wider
        // than the width. The "a b" that follows fits exactly, because split codes still add their
        // own width.
        lines = wrap("extraordinary a b", font.getStringWidth(mapper.mapString("a b")));
        assertArrayEquals(mapper.mapString("extraordinary"), lines[0]);
        assertArrayEquals(mapper.mapString("a b"), lines[1]);
    }

    @Test
    public void breakCodeForcesANewLineAndIsInNoLine() {
        int[][] lines = wrap("ab\\cd ef", 240);
        assertEquals(2, lines.length);
        assertArrayEquals(mapper.mapString("ab"), lines[0]);
        assertArrayEquals(mapper.mapString("cd ef"), lines[1]);
        // Empty text has zero codes, yet the outer loop still runs once for start 0 <= 0, so one
        // empty line comes back.
        assertEquals(1, wrap("", 240).length);
    }

    @Test
    public void dashLineIsPackedAsMapStringPacksIt() {
        // pack sizes its array as (3 + 3) / 4 = 1 int for three codes, so the line matches
        // mapString's array in length as well as in content.
        assertArrayEquals(mapper.mapString("(-)"), wrap("(-)", 240)[0]);
    }

    @Test
    public void substringAfterTheBoldMarker() {
        assertArrayEquals(mapper.mapString("Keys and more"), AbstractFont.substring(mapper.mapString("*Keys and more"), 1));
    }

    @Test
    public void codeZeroHasNoWidthAndDrawsNothing() {
        int[] withUnknown = mapper.mapString("a\u00e9b");
        // Byte 1 holds the second code. The accented letter maps to 0, which getStringWidth skips,
        // so the width equals that of "ab".
        assertEquals(0, (withUnknown[0] >> 8) & 0xff);
        assertEquals(font.getStringWidth(mapper.mapString("ab")), font.getStringWidth(withUnknown));
    }

    @Test
    public void drawStringHonoursTheAnchorsInTheCurrentColour() {
        Image image = Image.createImage(100, 40);
        Graphics g = image.getGraphics();
        g.setColor(0xff0000);
        int[] text = mapper.mapString("II");
        int width = font.getStringWidth(text);
        // BOTTOM | RIGHT moves the origin to 80 - width and 30 - height, so all red ink must lie
        // left of 80 and above 30.
        font.drawString(g, text, 80, 30, Graphics.BOTTOM | Graphics.RIGHT);
        int[] ink = inkBox(image, 0xff0000);
        assertTrue(ink[0] >= 80 - width && ink[2] < 80 && ink[1] >= 30 - font.getHeight() && ink[3] < 30);

        image = Image.createImage(100, 40);
        g = image.getGraphics();
        g.setColor(0x0000ff);
        font.drawString(g, text, 50, 5, Graphics.TOP | Graphics.HCENTER);
        ink = inkBox(image, 0x0000ff);
        // HCENTER subtracts width / 2 rounded down. With an odd width such as 9, the text starts
        // at 46 and ends at column 54; the + 1 allows for that rounding.
        assertTrue(ink[0] >= 50 - width / 2 && ink[2] < 50 + width / 2 + 1 && ink[1] >= 5);
    }

    @Test
    public void imageFontReadsGlyphsAcrossTwoRows() {
        Image strip = Image.createImage(10, 20);
        Graphics g = strip.getGraphics();
        g.setColor(0x00ff00);
        g.fillRect(0, 0, 10, 10);
        g.setColor(0x0000ff);
        g.fillRect(0, 10, 10, 10);
        // By the asserts below, glyph 0 is the first 4 columns of the green top row and glyph 2
        // the 6 columns of the blue second row. Codes 1 and 3 select them, and 4 + 6 gives the
        // width of 10.
        ImageFont imageFont = new ImageFont(strip, new int[][] {{0, 4, 10}, {0, 6}});

        int[] codes = {1 | 3 << 8};
        assertEquals(10, imageFont.getHeight());
        assertEquals(10, imageFont.getStringWidth(codes));

        Image image = Image.createImage(20, 10);
        imageFont.drawString(image.getGraphics(), codes, 0, 0, Graphics.TOP | Graphics.LEFT);
        assertEquals(0x00ff00, rgb(image, 3, 5));
        assertEquals(0x0000ff, rgb(image, 4, 5));
        assertEquals(0x0000ff, rgb(image, 9, 5));
        assertEquals(0xffffff, rgb(image, 10, 5));
    }

    @Test
    public void scaledVectorFontScalesHeightAndAdvances() throws Exception {
        VectorFont big = open(30);
        assertEquals(30, big.getHeight());
        int[] text = mapper.mapString("Wm");
        assertEquals(2 * font.getStringWidth(text), big.getStringWidth(text));
    }

    static int rgb(Image image, int x, int y) {
        int[] p = new int[1];
        image.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xffffff;
    }

    // left, top, right, bottom of the pixels in the colour
    static int[] inkBox(Image image, int colour) {
        int[] box = {image.getWidth(), image.getHeight(), -1, -1};
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (rgb(image, x, y) == colour) {
                    box = new int[] {Math.min(box[0], x), Math.min(box[1], y), Math.max(box[2], x), Math.max(box[3], y)};
                }
            }
        }
        // If no pixel matched, right stays at -1 and this assert fails, so a drawing test cannot
        // pass on an empty image.
        assertTrue(box[2] >= 0);
        return box;
    }
}
