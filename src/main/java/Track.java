/*
 * Builds one track from tracks.dat: curve and slope profiles as arrays of pieces, plus roadside
 * objects sorted by position. curve and slope map a distance to a value by walking the pieces.
 * objectsInRange scans the sorted objects from a static cursor; the constructor resets the cursor,
 * and each scan moves it to its first match.
 */
import java.io.InputStream;
import java.util.Vector;

public class Track
{

    /**
     * trackIndex selects a track. tracks.dat begins with a count n, then n pairs of piece counts
     * for the curves and the slopes. Next comes a segment count; each segment holds a curve and a
     * slope value list, each prefixed by its byte length.
     */
    public Track(int trackIndex)
    {
        slopePieces = null;
        curvePieces = null;
        objects = null;
        InputStream inputstream = null;
        try
        {
            // Data for every track is read, and only the trackIndex entries are kept below.
            inputstream = getClass().getResourceAsStream("/tracks.dat");
            int j = inputstream.read();
            layout = new int[j * 2];
            for(int i1 = 0; i1 < j * 2; i1++)
                layout[i1] = inputstream.read();

            int j1 = inputstream.read();
            segmentData = new int[j1][2][];
            for(int k1 = 0; k1 < j1; k1++)
            {
                // each value is stored as two bytes offset by 127
                segmentData[k1][0] = new int[inputstream.read()];
                for(int l1 = 0; l1 < segmentData[k1][0].length; l1++)
                {
                    int i2 = inputstream.read();
                    int j2 = inputstream.read();
                    // Example: bytes 128 and 130 give 128 * 1 + 3 = 131.
                    segmentData[k1][0][l1] = 128 * (i2 - 127) + (j2 - 127);
                }

                segmentData[k1][1] = new int[inputstream.read()];
                for(int k2 = 0; k2 < segmentData[k1][1].length; k2++)
                {
                    int l2 = inputstream.read();
                    int i3 = inputstream.read();
                    segmentData[k1][1][k2] = 128 * (l2 - 127) + (i3 - 127);
                }

            }

        }
        catch(Exception e) { }
        try
        {
            // Read errors are swallowed above. Closing is tried separately so that it still runs
            // after a partial read.
            inputstream.close();
        }
        catch(Exception e) { }
        // A track's layout pair gives its curve piece count, then its slope piece count.
        curvePieces = buildPieces(layout[trackIndex * 2], segmentData[trackIndex][0]);
        slopePieces = buildPieces(layout[trackIndex * 2 + 1], segmentData[trackIndex][1]);
        // The length counts only the curve pieces.
        length = totalLength();
        objects = new Vector();
        // There is one object slot per 32 units, so a length of 3200 gives 100 slots.
        int k = length >> 5;
        for(int j1 = 0; j1 < k; j1++)
            if(trackIndex % 3 != 1)
            {
                int l = RacerGameCanvas.nextRandom(2);
                if(l == 0)
                    l = -1;
                int i2 = 1500 + RacerGameCanvas.nextRandom(400);
                objects.addElement(new TrackObject(l * i2, RacerGameCanvas.nextRandom(length), 0));
            }
            else
            if(j1 % 2 == 0)
            {
                objects.addElement(new TrackObject(1600, j1 * 32, 0));
                objects.addElement(new TrackObject(-1600, j1 * 32, 0));
            }

        // Sorting by position lets objectsInRange stop at the first object past its window.
        quickSort(objects, 0, k - 1);
        // The raw file data is dropped once the pieces are built.
        layout = null;
        segmentData = null;
        scanStart = 0;
        System.gc();
    }

    private void quickSort(Vector vector, int i, int j)
    {
        int k = i;
        int l = j;
        if(j <= i)
            return;
        // The middle element's position is the pivot; i + j >> 1 parses as (i + j) >> 1.
        int i1 = ((TrackObject)vector.elementAt(i + j >> 1)).position;
        while(k <= l) 
        {
            while(k < j && ((TrackObject)vector.elementAt(k)).position < i1) 
                k++;
            while(l > i && ((TrackObject)vector.elementAt(l)).position > i1) 
                l--;
            if(k <= l)
            {
                TrackObject first = (TrackObject)vector.elementAt(k);
                TrackObject second = (TrackObject)vector.elementAt(l);
                vector.setElementAt(first, l);
                vector.setElementAt(second, k);
                k++;
                l--;
            }
        }
        if(i < l)
            quickSort(vector, i, l);
        if(k < j)
            quickSort(vector, k, j);
    }

    /**
     * values is a flat list of type codes, each followed by its arguments. NONE takes a length.
     * RISING and VALLEY take a length and a total height, stored as the per-unit height times 256
     * (length 64 and height 32 give 128). FIXED takes a length and a constant height.
     */
    private TrackPiece[] buildPieces(int count, int values[])
    {
        TrackPiece pieces[] = new TrackPiece[count];
        int j = 0;
        for(int k = 0; j < count;)
            switch(values[k])
            {
            case TrackPiece.TYPE_NONE:
                pieces[j++] = new TrackPiece(this, TrackPiece.TYPE_NONE, values[k + 1], 0);
                k += 2;
                break;

            case TrackPiece.TYPE_RISING:
            case TrackPiece.TYPE_VALLEY:
            {
                int l = values[k + 1];
                int j1 = values[k + 2];
                pieces[j++] = new TrackPiece(this, (byte)values[k], l, (j1 << 8) / l);
                k += 3;
                break;
            }

            case TrackPiece.TYPE_FIXED:
            {
                pieces[j++] = new TrackPiece(this, TrackPiece.TYPE_FIXED, values[k + 1], values[k + 2]);
                k += 3;
                break;
            }
            }
        return pieces;
    }

    private int totalLength()
    {
        int i = 0;
        for(int j = 0; j < curvePieces.length; j++)
            i += curvePieces[j].length;

        return i;
    }

    /**
     * Sums piece lengths until the total reaches i, then steps back to the piece containing i.
     * Past the last piece, the caught index exception yields 0, and an i at or below 0 uses the
     * first piece.
     */
    public int curve(int i)
    {
        int j = 0;
        int k = 0;
        for(; j < i; k++)
            try
            {
                j += curvePieces[k].length;
            }
            catch(ArrayIndexOutOfBoundsException e)
            {
                return 0;
            }

        if(k > 0)
            k--;
        switch(curvePieces[k].type)
        {
        case TrackPiece.TYPE_NONE:
        default:
            return 0;

        case TrackPiece.TYPE_RISING:
            // The distance into the piece is multiplied by the per-unit height, so the value
            // climbs toward the total height: 16 units into a piece with 128 gives 8.
            return (curvePieces[k].length - (j - i)) * curvePieces[k].height >> 8;

        case TrackPiece.TYPE_FIXED:
            return curvePieces[k].height;

        case TrackPiece.TYPE_VALLEY:
            // Here the value shrinks to 0 at the end of the piece.
            return (Math.abs(i - j) * curvePieces[k].height) >> 8;
        }
    }

    /**
     * The same lookup as curve, applied to the slope pieces.
     */
    public int slope(int i)
    {
        int j = 0;
        int k = 0;
        for(; j < i; k++)
            try
            {
                j += slopePieces[k].length;
            }
            catch(ArrayIndexOutOfBoundsException e)
            {
                return 0;
            }

        if(k > 0)
            k--;
        switch(slopePieces[k].type)
        {
        case TrackPiece.TYPE_NONE:
        default:
            return 0;

        case TrackPiece.TYPE_RISING:
            return (slopePieces[k].length - (j - i)) * slopePieces[k].height >> 8;

        case TrackPiece.TYPE_FIXED:
            return slopePieces[k].height;

        case TrackPiece.TYPE_VALLEY:
            return (Math.abs(i - j) * slopePieces[k].height) >> 8;
        }
    }

    /**
     * Returns objects strictly between i and i + j, starting at scanStart. The first match moves
     * scanStart to that object, so earlier objects are not revisited on later calls.
     */
    public Vector objectsInRange(int i, int j)
    {
        Vector vector = new Vector();
        int k = scanStart;
        boolean done = false;
        boolean found = false;
        for(; !done && k < objects.size(); k++)
        {
            TrackObject trackObject = (TrackObject)objects.elementAt(k);
            if(trackObject.position > i && trackObject.position < i + j)
            {
                if(!found)
                {
                    scanStart = k;
                    found = true;
                }
                vector.addElement(trackObject);
            } else
            if(trackObject.position >= i + j)
                done = true;
        }

        return vector;
    }

    private int layout[];
    private int segmentData[][][];
    public int length;
    private TrackPiece curvePieces[];
    private TrackPiece slopePieces[];
    private Vector objects;
    /**
     * This field is static, so all Track instances share it; the constructor resets it.
     */
    public static int scanStart = 0;

}
