/**
 * One piece of a track profile: a shape type, a length in track units, and a height. The height is
 * a constant for FIXED pieces and a per-unit rate scaled by 256 for RISING and VALLEY pieces.
 */
final class TrackPiece
{

    TrackPiece(Track track, byte type, int length, int height)
    {
        this.track = track;
        this.type = type;
        this.length = length;
        this.height = height;
    }

    public static final byte TYPE_NONE = 0;
    public static final byte TYPE_RISING = 1;
    public static final byte TYPE_FIXED = 2;
    public static final byte TYPE_VALLEY = 3;
    byte type;
    int length;
    int height;
    private final Track track;
}
