package font;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import unnamed.AbstractFont;

/**
    A simple monochromatic vector font implementation.
*/
public class VectorFont extends AbstractFont {
    private int height;
    private int[][] glyphs;
    
    
    /**
        Constructs a <code>VectorFont</code> from a resource file.
        @param source file name to read the font from
        @throws IOException if there is an error while reading the data
    */
    public VectorFont( String source ) throws IOException {
        this( new DataInputStream( new Object().getClass().getResourceAsStream( source ) ) );
    }
    
    /**
        Constructs a <code>VectorFont</code> from font data.
        @param source font data, pointed to by a <code>DataInputStream</code>
        @throws IOException if there is an error while reading the data, that is unexpected input data or no additional data remaining
    */
    public VectorFont( DataInputStream source ) throws IOException {
        this( source, 0 );
    }
    
    /**
        Constructs a <code>VectorFont</code> from font data, with a desired dimension.
        @param source font data, pointed to by a <code>DataInputStream</code>
        @param height optional, if non-zero the glyphs are scaled to the given height
        @throws IOException if there is an error while reading the data, that is unexpected input data or no additional data remaining
    */
    public VectorFont( DataInputStream source, int height ) throws IOException {
        this.readFont( source, height );
    }
    
    
    private void readFont( DataInputStream source, int h ) throws IOException {
        // Requested height is clamped to 0..255 so scaled coordinates still fit in one byte each.
        final int height = Math.max( 0, Math.min( 0xFF, h ) );
        
        // Data layout: design height, glyph count, then per glyph its advance, rectangle count and
        // the rectangles, four bytes each.
        int normalHeight = source.readUnsignedByte();
        int count = source.readUnsignedByte();
        
        this.height = ( height == 0 )? normalHeight : height;
        this.glyphs = new int[ count ][];
        
        for ( int i = 0; i < count; i++ ) {
            final int advx = source.readUnsignedByte();
            final int number = source.readUnsignedByte();
            
            this.glyphs[i] = new int[ 1 + number ];
            // Scaled advance is kept at least 1 so a glyph never has zero width; e.g. advance 6 at
            // design height 12 scaled to 8 gives 4.
            this.glyphs[i][0] = ( height == 0 )?
                advx : Math.max( 1, height * advx / normalHeight );

            // each rectangle is packed as x, y, width, height bytes, highest byte first
            for ( int j = 0; j < number; j++ ) {
                // Unscaled rectangles are read as one int; scaled ones are read byte by byte, each
                // multiplied by height over design height, with width and height held at a minimum
                // of 1 so thin strokes do not vanish.
                int recs = ( height == 0 )?
                    source.readInt() : ( ( ( height * source.readUnsignedByte() / normalHeight ) << 24 ) |
                            ( ( height * source.readUnsignedByte() / normalHeight ) << 16 ) |
                            ( Math.max( 1, height * source.readUnsignedByte() / normalHeight ) << 8 ) |
                                Math.max( 1, height * source.readUnsignedByte() / normalHeight ) );
            
                this.glyphs[i][ 1 + j ] = recs;
            }
        }
        
        // The stream is closed here, so a caller cannot read past the font data from it.
        source.close();
    }
    
    
    /**
        Returns the height of the font.
        @return the height in pixel
    */
    public int getHeight() { return this.height; }
    
    /**
     * Entry 0 of each glyph array is its advance width; the rectangles follow.
     */
    public final int getGlyphWidth( int glyph ) {
        return this.glyphs[glyph][0];
    }
    
    
    public final void drawGlyph( Graphics g, int x, int y, int glyph ) {
        for ( int j = 0; j < this.glyphs[glyph].length-1; j++ ) {
            int rec = this.glyphs[glyph][ 1 + j ];
            // Rectangle bytes are unpacked in the same order they were packed: x, y, width, height
            // from highest byte down.
            g.fillRect( x + ( ( rec >> 24 ) & 0xFF ), y + ( ( rec >> 16 ) & 0xFF ), ( ( rec >> 8 ) & 0xFF ), ( rec & 0xFF ) );
        }
    }
    
}
