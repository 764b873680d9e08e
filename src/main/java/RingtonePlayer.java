/*
 * Decodes a bit-packed melody stream into Siemens Melody objects kept in a static list, which
 * playMelody plays by index. All parsing shares static state (the byte buffer, the byte and bit
 * cursors, and the current octave), so parse must complete before playMelody is called. Bits are
 * read most significant first.
 */
import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;

import java.io.InputStream;
import java.util.Vector;

class RingtonePlayer
{
    private static boolean readData(InputStream inputstream, int i)
    {
        try
        {
            data = new byte[i];
            // Succeeds only when a single read fills all i bytes.
            if(inputstream.read(data) >= i)
                return true;
        }
        catch(Exception e) { }
        return false;
    }

    public static void parse(InputStream inputstream, int i)
    {
        if(!readData(inputstream, i))
            return;
        octave = 0;
        bytePos = 0;
        bitPos = 0;
        do
        {
            // Melodies continue until the cursor passes the end of the buffer. Each melody ends at
            // a count byte of 0 or 26.
            if(bytePos >= data.length)
                break;
            composer.resetMelody();
            int k;
            while((k = readBits(8)) != 0 && k != 26) 
            {
                alignByte();
                for(int l = 0; l < k; l++)
                    parseSegment();

            }
            melodies.addElement(composer.getMelody());
        } while(true);
    }

    public static void playMelody(int i)
    {
        // An invalid index is ignored because the exception is swallowed.
        try
        {
            ((Melody)melodies.elementAt(i)).play();
        }
        catch(Exception e) { }
    }

    private static void alignByte()
    {
        if(bitPos != 0)
        {
            bitPos = 0;
            bytePos++;
        }
    }

    private static int readBit()
    {
        // bitPos 0 selects bit 7, so readBits(3) over the bits 1, 0, 1 returns 5.
        int i = data[bytePos] >> (7 - bitPos) & 1;
        bitPos++;
        if(bitPos > 7)
        {
            bitPos = 0;
            bytePos++;
        }
        return i;
    }

    private static int readBits(int i)
    {
        int j = 0;
        for(int k = 0; k < i; k++)
            j = j << 1 | readBit();

        return j;
    }

    private static void parseSegment()
    {
        // The && short-circuits: if the 7-bit value is not 29, the 3-bit field is not read, and
        // parsing resumes at the next byte boundary.
        if(readBits(7) == 29 && readBits(3) == 1)
        {
            // A 4-bit count of bytes to skip comes first, then an 8-bit pattern count. Each
            // pattern skips 5 bits and reads a 4-bit loop value and an 8-bit instruction count.
            int i = readBits(4);
            for(int j = 0; j < i; j++)
                readBits(8);

            int k = readBits(8);
            for(int l = 0; l < k; l++)
            {
                readBits(3);
                readBits(2);
                int loopValue = readBits(4);
                // A nonzero loop value wraps the pattern in notes 64 and 67.
                if(loopValue > 0)
                    try
                    {
                        composer.appendNote(64, 0);
                    }
                    catch(Exception e) { }
                int k1 = readBits(8);
                if(k1 != 0)
                {
                    for(int l1 = 0; l1 < k1; l1++)
                    {
                        int instruction = readBits(3);
                        if(instruction == 1)
                        {
                            int k3 = readBits(4);
                            int l3 = readBits(3);
                            int l2 = readBits(2);
                            try
                            {
                                // Pitch 0 maps to note 58, and other pitches are offset by 12 per
                                // octave. A nonzero 2-bit modifier adds 7 to the length code.
                                // Example: octave 2, pitch 5, length 3 and modifier 0 give
                                // appendNote(28, 3).
                                if(k3 == 0)
                                    composer.appendNote(58, (l2 > 0 ? 7 : 0) + l3);
                                else
                                    composer.appendNote(12 * octave + (k3 - 1), (l2 > 0 ? 7 : 0) + l3);
                            }
                            catch(Exception e) { }
                        } else
                        if(instruction == 2)
                            octave = readBits(2);
                        else
                        if(instruction == 3)
                        {
                            // Instructions 3 and 5 carry 2 and 4 bits, which are read and
                            // discarded to keep the cursor in step.
                            readBits(2);
                        } else
                        if(instruction == 4)
                            composer.setBPM(BPM_TABLE[readBits(5)]);
                        else
                        if(instruction == 5)
                        {
                            readBits(4);
                        }
                    }

                }
                if(loopValue > 0)
                    try
                    {
                        composer.appendNote(67, loopValue + 1);
                    }
                    catch(Exception e) { }
            }

        }
        alignByte();
    }

    private RingtonePlayer()
    {
    }

    private static Vector melodies = new Vector();
    private static MelodyComposer composer = new MelodyComposer();
    private static byte data[];
    private static int bytePos;
    private static int bitPos;
    private static int octave;
    /**
     * Has 32 entries, one for each value of the 5-bit tempo index.
     */
    static final int BPM_TABLE[] = {
        25, 28, 31, 35, 40, 45, 50, 56, 63, 70, 
        80, 90, 100, 112, 125, 140, 160, 180, 200, 225, 
        250, 285, 320, 355, 400, 450, 500, 565, 635, 715, 
        800, 900
    };

}
