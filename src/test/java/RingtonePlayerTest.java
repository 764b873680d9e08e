/*
 * Builds a ringtone of two melodies bit by bit, parses it with RingtonePlayer and checks the
 * notes, lengths and tempo of each Melody it stores. It then calls playMelody for indexes 0 to 2;
 * the test only requires that these calls throw nothing. put and align pack values into bytes with
 * the most significant bit first, and each segment is padded out to a whole byte.
 */
import com.siemens.mp.game.Melody;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.*;

public class RingtonePlayerTest
{
    /**
     * out gets each completed byte; bits holds the pending bits and bitCount how many there are.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private int bits, bitCount;

    private void put(int value, int count)
    {
        for (int i = count - 1; i >= 0; i--)
        {
            // Appends value's bits from bit count-1 down to bit 0, so put(5, 3) adds 1, 0, 1.
            bits = bits << 1 | (value >> i & 1);
            if (++bitCount == 8)
                align();
        }
    }

    private void align()
    {
        // A partial byte is shifted so its bits fill the high end with zeros below: three pending
        // bits 101 are written as 10100000.
        if (bitCount > 0)
            out.write(bits << (8 - bitCount));
        bits = 0;
        bitCount = 0;
    }

    /** One segment holding one pattern; each instruction is {id, field bits, value...}. */
    private void segment(int loop, int[][] instructions)
    {
        // Each pair in an instruction gives the width first and then the value, so {3, 4, 5, 13}
        // writes 4 in 3 bits and then 13 in 5 bits.
        put(1, 8); // segments in this melody
        put(29, 7);
        put(1, 3);
        put(1, 4); // one title byte, skipped
        put('x', 8);
        put(1, 8); // patterns
        put(0, 3);
        put(0, 2);
        put(loop, 4);
        put(instructions.length, 8);
        for (int[] instruction : instructions)
            for (int i = 0; i < instruction.length; i += 2)
                put(instruction[i + 1], instruction[i]);
        // Pads the segment so the end byte written after it starts on a byte boundary.
        align();
    }

    @Test
    public void parsesTwoMelodiesAndPlaysThem() throws Exception
    {
        // tempo 112, octave 1, note 5 (length 2), a pause (length 3, dotted), end byte 0
        segment(0, new int[][] { { 3, 4, 5, 13 }, { 3, 2, 2, 1 }, { 3, 1, 4, 5, 3, 2, 2, 0 }, { 3, 1, 4, 0, 3, 3, 2, 1 } });
        put(0, 8);
        // repeated twice: tempo 250, octave 2, note 3 (length 1), volume skipped; end byte 26
        segment(2, new int[][] { { 3, 4, 5, 20 }, { 3, 2, 2, 2 }, { 3, 1, 4, 3, 3, 1, 2, 0 }, { 3, 5, 4, 9 } });
        put(26, 8);
        byte[] tone = out.toByteArray();

        RingtonePlayer.parse(new ByteArrayInputStream(tone), tone.length);

        Field field = RingtonePlayer.class.getDeclaredField("melodies");
        field.setAccessible(true);
        Vector melodies = (Vector) field.get(null);
        assertEquals(2, melodies.size());
        Melody first = (Melody) melodies.elementAt(0);
        assertArrayEquals(new int[] { 16, 58 }, first.notes);
        assertArrayEquals(new int[] { 2, 10 }, first.lengths);
        assertEquals(112, first.bpm);
        Melody second = (Melody) melodies.elementAt(1);
        assertArrayEquals(new int[] { 64, 26, 67 }, second.notes);
        assertArrayEquals(new int[] { 0, 1, 3 }, second.lengths);
        assertEquals(250, second.bpm);

        // Index 2 is past the two parsed melodies; it is called anyway.
        RingtonePlayer.playMelody(0);
        RingtonePlayer.playMelody(1);
        RingtonePlayer.playMelody(2);
    }
}
