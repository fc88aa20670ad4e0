package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the fonts. Works on the packed strings of <code>FontMapper.mapString</code>: four codes
 * an int, the first in the lowest byte. Code c is glyph c - 1; code 0 draws nothing and has no
 * width.
 */
public abstract class AbstractFont {
    public abstract int getHeight();

    /** Advance width of one glyph. */
    public abstract int getGlyphWidth( int glyph );

    /** Draws one glyph with its top left corner at x, y. */
    public abstract void drawGlyph( Graphics g, int x, int y, int glyph );


    public int getStringWidth( int[] text ) {
        // Padding codes are 0 and add no width, so measuring all text.length * 4 codes gives the
        // width of the text alone.
        return measure( text, 0, text.length * 4 );
    }

    public void drawString( Graphics g, int[] text, int x, int y, int anchor ) {
        if ( ( anchor & Graphics.HCENTER ) != 0 ) {
            // Integer halving: a width of 15 moves x left by 7.
            x -= getStringWidth( text ) / 2;
        } else if ( ( anchor & Graphics.RIGHT ) != 0 ) {
            x -= getStringWidth( text );
        }
        // Only BOTTOM moves y; any other vertical anchor draws with y as the top.
        if ( ( anchor & Graphics.BOTTOM ) != 0 ) {
            y -= getHeight();
        }

        for ( int i = 0; i < text.length * 4; i++ ) {
            int c = code( text, i );
            if ( c > 0 ) {
                this.drawGlyph( g, x, y, c - 1 );
                x += this.getGlyphWidth( c - 1 );
            }
        }
    }

    /**
     * Splits the text into lines at every break code and wraps it at split codes so that no line
     * is wider than width, unless one word alone is. The split code at a wrap point is dropped.
     */
    public int[][] wrapString( int[] text, int width, int splitCode, int breakCode ) {
        int n = length( text );
        java.util.Vector lines = new java.util.Vector();
        int start = 0;

        // Uses <= so that an empty text, or one ending in a break code, still yields a last, empty
        // line: "" gives one line.
        while ( start <= n ) {
            int end = start;
            while ( end < n && code( text, end ) != breakCode ) {
                end++;
            }

            // wraps the part between two break codes
            int lineStart = start;
            int lineWidth = 0;
            int lastSplit = -1;
            for ( int i = start; i < end; i++ ) {
                int c = code( text, i );
                int w = ( c > 0 ) ? this.getGlyphWidth( c - 1 ) : 0;

                if ( c == splitCode ) {
                    lastSplit = i;
                } else if ( lineWidth + w > width && lastSplit > lineStart ) {
                    lines.addElement( pack( text, lineStart, lastSplit ) );
                    lineStart = lastSplit + 1;
                    // The codes after the split up to i-1 open the new line; code i is added just
                    // below.
                    lineWidth = measure( text, lineStart, i );
                    lastSplit = -1;
                }
                lineWidth += w;
            }
            lines.addElement( pack( text, lineStart, end ) );
            start = end + 1;
        }

        int[][] r = new int[ lines.size() ][];
        lines.copyInto( r );
        return r;
    }

    /** Returns the packed codes from position begin on. */
    public static int[] substring( int[] text, int begin ) {
        return pack( text, begin, length( text ) );
    }


    // Width of the codes begin..end-1.
    private int measure( int[] text, int begin, int end ) {
        int w = 0;
        for ( int i = begin; i < end; i++ ) {
            int c = code( text, i );
            if ( c > 0 ) {
                w += this.getGlyphWidth( c - 1 );
            }
        }
        return w;
    }

    private static int code( int[] text, int i ) {
        // The mask drops the sign bits that >> carries down from the top byte; i = 5 reads bits
        // 8..15 of text[1].
        return ( text[ i / 4 ] >> ( ( i % 4 ) * 8 ) ) & 0xFF;
    }

    // Number of codes, without the padding after the last one.
    private static int length( int[] text ) {
        int n = text.length * 4;
        // Trailing code 0s count as padding, even ones that stood in the text.
        while ( n > 0 && code( text, n - 1 ) == 0 ) {
            n--;
        }
        return n;
    }

    // Packs the codes begin..end-1 as mapString does.
    private static int[] pack( int[] text, int begin, int end ) {
        // Five codes need two ints; Math.max gives an empty array when begin is past end.
        int[] r = new int[ ( Math.max( end - begin, 0 ) + 3 ) / 4 ];
        for ( int i = begin; i < end; i++ ) {
            r[ ( i - begin ) / 4 ] |= code( text, i ) << ( ( ( i - begin ) % 4 ) * 8 );
        }
        return r;
    }
}
