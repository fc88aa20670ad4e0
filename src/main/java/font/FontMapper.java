package font;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Holds a character set string; a character's code is its 1-based position in that set, so 0 is
 * left for characters not in it.
 */
public class FontMapper {
    private static FontMapper defaultMapper = null;

    private String chars;

    
    public static FontMapper getDefault() {
	return defaultMapper;
    }

    public static void setDefault( String chars ) {
	defaultMapper = new FontMapper( chars, false );
    }

    public static void setDefault( FontMapper mapper ) {
	defaultMapper = mapper;
    }


    public FontMapper( String source, boolean fromResource ) {
	if ( fromResource ) {
	    try {
		DataInputStream stream = new DataInputStream(
		    new Object().getClass().getResourceAsStream( source ) );
		// If the resource is missing or reading fails, the exception is swallowed and chars stays
		// null, so mapString would then throw.
		this.chars = stream.readUTF();
		stream.close();
	    } catch ( IOException e ) {}
	} else {
	    this.chars = source;
	}
    }


    // Maps each character to its 1-based index in the character set (0 if absent)
    // and packs four of them per int, first character in the lowest byte.
    public int[] mapString( String s ) {
	int[] t = new int[ s.length() ];
	
	for ( int i = 0; i < s.length(); i++ ) {
	    t[i] = this.chars.indexOf( s.charAt(i) ) + 1;
	}

	// Rounds up, e.g. 9 characters need 3 ints, the last holding only one code in its lowest byte.
	int r = t.length / 4;
	if ( t.length % 4 != 0 ) {
	    r++;
	}

	int[] u = new int[r];
	for ( int i = 0; i < u.length; i++ ) {
	    int v = 0;

	    for ( int j = 0; j < 4 && i*4 + j < t.length; j++ ) {
		// Each code takes 8 bits, so a set of more than 255 characters would spill into the
		// neighbouring byte.
		v |= t[i*4 + j] << ( ( j % 4 ) * 8 );
	    }

	    u[i] = v;
	}

	return u;
    }
}
