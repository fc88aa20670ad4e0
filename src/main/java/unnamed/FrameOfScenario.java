/*
 * Holds one frame of a scenario: its ids, a type code given as a single character, per-selection
 * player and lady text arrays, head ids and next ids.
 */
package unnamed;

public class FrameOfScenario
{
    
    public static final int TYPE_DIALOG           = 'D';
    public static final int TYPE_ARCADE           = 'A';
    public static final int TYPE_DIALOG_AND_CLOTHES = 'C';
    public static final int TYPE_THE_END          = 'E';
    public static final int TYPE_VAR              = 'V';
    public static final int TYPE_JUMP             = 'J';
    public static final int TYPE_INFO             = 'I';

    public int id;
    public int imageId;
    public int type;
    public int[][][] textPlayer;
    public int[][][] textLady;
    public int selectionsCount;
    public int parametersCount;
    public int[] nextId;
    public int[] headIds;
    
    
    public FrameOfScenario( int id, int imageId, int type,
                            int selectionsCount, int parametersCount )
    {
        this.id = id;
        this.imageId = imageId;
        this.type = type;

        this.selectionsCount = selectionsCount;
        this.parametersCount = parametersCount;

        // When selectionsCount is zero these arrays stay null; headIds holds two entries per
        // selection, so 3 selections give 6.
        if( selectionsCount > 0 )
        {
            textPlayer = new int[ selectionsCount ][][];
            textLady   = new int[ selectionsCount ][][];
            headIds    = new int[2*selectionsCount];
        }
        
        // nextId stays null unless parametersCount is positive.
        if( parametersCount > 0 )
            nextId = new int[ parametersCount ];
    }
}
