/*
 * Draws glyphs cut from one image, where each image row is one line of glyphs and each row's int
 * array lists the x offsets at which consecutive glyphs begin. A row with n offsets therefore
 * holds n-1 glyphs.
 */
package font;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.AbstractFont;

public class ImageFont extends AbstractFont {
    private Image image;
    private int[][] glyphs;
    private final int lineHeight;

        
    
    public ImageFont( Image image, int[][] glyphs ) {
        this.image = image;

        this.glyphs = new int[ glyphs.length ][];
        for ( int i = 0; i < glyphs.length; i++ ) {
            this.glyphs[i] = new int[ glyphs[i].length ];
            
            for ( int j = 0; j < glyphs[i].length; j++ ) {
                this.glyphs[i][j] = glyphs[i][j];
            }
        }

        this.lineHeight = image.getHeight() / glyphs.length;
    }
    
    
    public int getHeight() { return this.lineHeight; }
    
    public final int getGlyphWidth( int ch ) {
        int[] p = findGlyph( ch );
        
        return this.glyphs[ p[0] ][ p[1]+1 ] - this.glyphs[ p[0] ][ p[1] ];
    }
    
    
    public final void drawGlyph( Graphics g, int x, int y, int ch ) {
        int lX = g.getClipX();
        int lY = g.getClipY();
        int lWidth = g.getClipWidth();
        int lHeight = g.getClipHeight();

        int rY = Math.max( y, lY );
        int rHeight;

        // Returns early when the glyph's line and the current clip share no rows.
        if ( ( rHeight = Math.min( y + this.lineHeight, lY + lHeight ) - rY ) <= 0 ) {
            return;
        }

        int rWidth = this.getGlyphWidth( ch );

        int[] idx = findGlyph( ch );
        int sX = this.glyphs[ idx[0] ][ idx[1] ];
        int sY = idx[0] * this.lineHeight;

        g.setClip( x, rY, rWidth, rHeight );
        // Draws the whole image shifted so the glyph's cell lands at (x, y); the temporary clip
        // hides the rest.
        g.drawImage( this.image, x - sX, y - sY, Graphics.TOP | Graphics.LEFT );
        g.setClip( lX, lY, lWidth, lHeight );
    }
    
    
    // Returns the image row of the glyph and its index within that row's x offsets.
    private int[] findGlyph( int ch ) {
        int i = 0;
        int x = ch;
        
        // Example: rows of 5 and 4 offsets hold glyphs 0-3 and 4-6, so for ch 5, row 0 is skipped
        // (3 < 5), leaving x at 1 in row 1.
        while ( this.glyphs[ i ].length - 2 < x ) {
            x -= ( this.glyphs[ i++ ].length - 1 );
        }
        
        int[] r = { i, x };
        return r;
    }
}
