package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The start: the built jar run in the host as the README runs it, against the stand-in text server
 * on the port that the jar's manifest names.
 */
public class MainMidletIT
{
    @Test
    public void startRunsTheSoundThreadsAndBothLoaders() throws Exception
    {
        // A fixed port that matches the Text-Url in the jar's manifest, so the test fails if it is
        // taken.
        Process server = ChildProcesses.startTextServer(8087);
        try
        {
            String out = ChildProcesses.runHost("BgmPlayer isReady", "target/unnamed.jar");
            assertTrue(out, out.contains("HttpTextLoader failed=false result=method=GET data=b=hello&v=4 "));
            assertTrue(out, out.contains("HttpTextLoaderGc failed=false result=method=GET data=b=hello&v=4 "));
            // The jar's properties give Sfx-Clip 0 and Bgm-Clip 14.
            assertTrue(out, out.contains("SfxPlayer isReady(0)=false isIdle=true"));
            assertTrue(out, out.contains("BgmPlayer isReady(14)=true isIdle=true"));
            assertFalse(out, out.contains("Exception"));
        }
        finally { server.destroy(); }
    }
}
