package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.util.Arrays;

import org.junit.Test;

/**
 * SfxPlayer and BgmPlayer in the host with the shipped bank, through PlayersMidlet: loading, playing,
 * a new clip stopping the one playing, no sound for -100, stopAll, clip 4 kept in
 * ResourceUtil.loader and refused.
 */
public class PlayersTest
{
    @Test
    public void playersLoadPlaySwitchAndStop() throws Exception
    {
        // Runs the compiled classes, not the jar. bgm stopped is the last line PlayersMidlet
        // prints.
        String out = ChildProcesses.runHost("bgm stopped", "--appclasspath", "target/classes:target/test-classes", "unnamed.PlayersMidlet");
        assertFalse(out, out.contains("Exception"));
        assertTrue(out, out.contains("sfx playing 13: ready=true idle=true"));
        assertTrue(out, out.contains("sfx playing 14: 13 ready=false 14 ready=true"));
        assertTrue(out, out.contains("sfx after play(-100): 14 ready=true idle=true"));
        assertTrue(out, out.contains("sfx stopped: 14 ready=false"));
        assertTrue(out, out.contains("bgm loader=" + Arrays.hashCode(clip(4))));
        assertTrue(out, out.contains("bgm after play(4): 14 ready=true idle=true"));
        assertTrue(out, out.contains("bgm playing 13: 14 ready=false 13 ready=true"));
        assertTrue(out, out.contains("bgm stopped: 13 ready=false"));
    }

    /** Clip i of the shipped bank, read here by its format: count n, n offsets, then the clips. */
    private static byte[] clip(int i) throws Exception
    {
        try (DataInputStream bank = new DataInputStream(new FileInputStream("src/main/resources/s")))
        {
            // Offsets count from the end of the table. With n = 3 the table takes 16 bytes, and
            // clip 0 starts at byte 16 + offsets[0].
            int[] offsets = new int[bank.readInt()];
            for (int k = 0; k < offsets.length; ++k) { offsets[k] = bank.readInt(); }
            bank.skipBytes(offsets[i]);
            // Clip i ends where clip i + 1 starts, so i must be below n - 1.
            byte[] clip = new byte[offsets[i + 1] - offsets[i]];
            bank.readFully(clip);
            return clip;
        }
    }
}
