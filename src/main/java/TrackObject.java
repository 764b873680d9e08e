/**
 * An object beside the road: offset is its sideways distance from the middle, position the track
 * unit where it stands.
 */
public class TrackObject
{

    /**
     * Tracks hand these out ordered by position, lowest first.
     */
    TrackObject(int offset, int position, int kind)
    {
        this.offset = offset;
        this.position = position;
    }

    public int offset;
    public int position;
}
