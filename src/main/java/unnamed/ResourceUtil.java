package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers of the sound threads: reads the sound bank's numbers and resources, keeps
 * clip 4's bytes, and frees memory.
 */
public class ResourceUtil
{
    /**
     * Clip 4's bytes, kept here by BgmPlayer.
     */
    public static SoundData loader = null;

    /**
     * The 4 bytes at offset as one int, high byte first.
     */
    public static int readInt(byte[] b, int offset)
    {
        // The masks stop sign extension, so bytes 00 00 01 FF give 511. offset + 3 must lie within
        // b.
        return ((b[offset] & 0xff) << 24) | ((b[offset + 1] & 0xff) << 16) | ((b[offset + 2] & 0xff) << 8) | (b[offset + 3] & 0xff);
    }

    /**
     * Reads the named resource into buf, as far as buf goes.
     */
    public static void readResource(String name, byte[] buf) throws IOException
    {
        InputStream in = ResourceUtil.class.getResourceAsStream(name);
        try
        {
            int len = 0, read = 0;
            // Stops when buf is full or the stream ends, so a shorter resource leaves the rest of
            // buf unchanged.
            while (len < buf.length && (read = in.read(buf, len, buf.length - len)) != -1) { len += read; }
        }
        finally { in.close(); }
    }

    public static void releaseResources()
    {
        System.gc();
    }
}
