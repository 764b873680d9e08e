/*
 * Helpers for reading resources: readBytes fills a buffer of the requested size with one read and
 * returns null on failure, getResourceStream opens a named resource, and three methods do nothing.
 */
import java.io.IOException;
import java.io.InputStream;

public final class ResourceLoader
{
    public static void ignore(int i, int j)
    {
    }

    public static void nothing()
    {
    }

    public static void skip()
    {
    }

    public static byte[] readBytes(InputStream inputstream, int i)
    {
        byte buffer[] = new byte[i];
        try
        {
            inputstream.read(buffer);
            return buffer;
        }
        catch(Exception e) { }
        return null;
    }

    public static InputStream getResourceStream(String s)
        throws IOException
    {
        return s.getClass().getResourceAsStream(s);
    }
}
