public final class Trig
{
    public static int sineTable[] = new int[360];
    public static int cosineTable[] = new int[360];

    static
    {
        // fixed-point recurrence for the first quadrant, values scaled to 65536
        long l = 1073741824L;
        long l1 = 1073578287L;
        cosineTable[0] = (int)(l >> 14);
        cosineTable[1] = (int)(l1 >> 14);
        for(int i = 2; i < 90; i++)
        {
            long l2 = (l1 * 2147156574L >> 30) - l;
            cosineTable[i] = (int)(l2 >> 14);
            l = l1;
            l1 = l2;
        }

        cosineTable[90] = 0;
        for(int j = 89; j > 0; j--)
            cosineTable[j + 90] = -cosineTable[90 - j];

        // This is -65536. The second half is then filled from the first.
        cosineTable[180] = 0xffff0000;
        for(int k = 179; k > 0; k--)
            cosineTable[k + 180] = cosineTable[180 - k];

        // Each sine entry is the cosine entry shifted by 270 degrees.
        for(int i1 = 359; i1 >= 0; i1--)
            sineTable[i1] = cosineTable[(i1 + 270) % 360];

    }

}
