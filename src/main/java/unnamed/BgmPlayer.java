/*
 * Plays background clips on its own polling thread: setMidi, play and stopAll only write a shared
 * mode code and request fields, and run acts on them every 5 ms. Mode 4 builds players from the
 * "/s" resource plus one MIDI track from "/m5". Mode 1 starts the requested clip, and mode 2 stops
 * it and calls ResourceUtil.releaseResources. Mode 3 marks work in progress, and requests made
 * meanwhile wait in pendingMode until restorePending applies them. setMidi must run before play or
 * isReady, which index the players array that the load creates.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class BgmPlayer extends Thread
{
    private static int midiStartIndex = -1;
    private static int midiIndex = -1;
    private static Player[] players;
    private static int playingIndex = -1;
    /**
     * Raw bytes of clip 12, kept so playRequested can rebuild that player when starting it fails.
     */
    private static byte[] fallbackWav = null;
    /**
     * Codes: 0 idle, 1 play, 2 stop, 3 busy, 4 load; pendingMode is -1 when no request waits.
     */
    private static int mode = 0, pendingMode = -1;
    private static long lastPlayTime = 0;
    private static int requestedIndex = -1;
    private static int loopCount = 1;
    private boolean running = true;

    /**
     * The resource holds a count n, then n 4-byte offsets, then clip bytes in order, and clip i is
     * offset[i+1] minus offset[i] long. For example, offsets 0, 100 and 250 give n = 3, clips of
     * 100 and 150 bytes, and a null slot 2. restorePending at the end sets mode 0, so the load
     * runs once per setMidi.
     */
    private static void loadPlayers()
    {
        lock();
        DataInputStream stream = null;
        try
        {
            stream = new DataInputStream("/s".getClass().getResourceAsStream("/s"));
            byte[] b = new byte[4];
            stream.readFully(b);
            int n = ResourceUtil.readInt(b, 0);
            byte[] buf = new byte[n * 4];
            stream.readFully(buf);
            players = new Player[n];
            for (int i = 0; i < n - 1; ++i)
            {
                int size = ResourceUtil.readInt(buf, (i + 1) * 4) - ResourceUtil.readInt(buf, i * 4);
                byte[] wav = new byte[size];
                stream.readFully(wav);
                ByteArrayInputStream bais = new ByteArrayInputStream(wav);
                String contentType = "audio/x-wav";
                if (i >= midiStartIndex) { contentType = "audio/midi"; }
                players[i] = Manager.createPlayer(bais, contentType);
                bais.close();
                if (i == 12) { fallbackWav = wav; }
                // Clip 4's bytes also go to ResourceUtil.loader, and play() refuses that index.
                if (i == 4) { ResourceUtil.loader = new SoundData(wav); }
            }
        }
        catch (Exception ex) { ex.printStackTrace(); }
        finally { if (stream != null) { try { stream.close(); } catch (Exception ex) { } } }
        try { loadMidi(); } catch (Exception ex) { }
        restorePending();
    }

    /**
     * Skips the load when the slot already holds a player; the whole 24000-byte buffer is handed
     * to the player.
     */
    private static void loadMidi()
    {
        if (players[midiIndex] != null) { return; }
        try
        {
            byte[] buf = new byte[24000];
            ResourceUtil.readResource("/m5", buf);
            ByteArrayInputStream bais = new ByteArrayInputStream(buf);
            players[midiIndex] = Manager.createPlayer(bais, "audio/midi");
            players[midiIndex].realize();
            players[midiIndex].prefetch();
            bais.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * A later request replaces an earlier parked one, except that a parked 3 is never replaced.
     * Mode 0 always goes through, which is how restorePending unlocks.
     */
    private static synchronized void setMode(int m)
    {
        // while locked (mode 3) requests are kept in pendingMode
        if (isLocked() && m != 0)
        {
            if (pendingMode != 3) { pendingMode = m; }
            return;
        }
        mode = m;
        pendingMode = -1;
    }

    private static boolean isLocked()
    {
        if (mode == 3) { return true; }
        return false;
    }

    private static void lock()
    {
        setMode(3);
    }

    /**
     * Unlocks with mode 0 first, since setMode would park anything else, then applies the parked
     * request. For example, a stopAll made during a load leaves mode 2 for the next pass of run.
     */
    private static synchronized void restorePending()
    {
        int previous = pendingMode;
        setMode(0);
        if (previous != -1) { setMode(previous); }
    }

    public static synchronized void play(int m, int times, String key)
    {
        if (players[m] == null) { return; }
        if (m == 4) { return; }
        requestedIndex = m;
        loopCount = times;
        setMode(1);
    }

    public static void stopAll()
    {
        setMode(2);
    }

    public static void setMidi(int midiStartIndex, int midiIndex)
    {
        BgmPlayer.midiStartIndex = midiStartIndex;
        BgmPlayer.midiIndex = midiIndex;
        setMode(4);
    }

    public static boolean isReady(int m)
    {
        if (players[m] != null && players[m].getState() == Player.STARTED) { return true; }
        return false;
    }

    public static boolean isIdle()
    {
        if (requestedIndex == -1) { return true; }
        return false;
    }

    /**
     * A request within 300 ms of the last attempt returns with mode still 1, so run retries it.
     * With the last attempt at 1000 ms, a pass at 1200 returns and the clip starts on the first
     * pass at 1300 or later.
     */
    private static synchronized void playRequested()
    {
        int m = requestedIndex;
        if (m < 0) { return; }
        if ((System.currentTimeMillis() - lastPlayTime) < 300) { return; }
        lock();
        try
        {
            stopCurrent();
            players[m].realize();
            players[m].prefetch();
            players[m].setLoopCount(loopCount);
            players[m].setMediaTime(0);
            players[m].start();
            playingIndex = m;
        }
        catch (Exception ex)
        {
            playingIndex = m;
            ex.printStackTrace();
            // For clip 12 only, the failed player is discarded and, after 20 ms, rebuilt from
            // fallbackWav as WAV with the same loop count.
            if (m == 12)
            {
                try
                {
                    try { players[m].deallocate(); players[m].stop(); players[m].close(); players[m] = null; } catch (Exception ex2) { }
                    try { Thread.sleep(20); } catch (Exception ex2) { }
                    try
                    {
                        ByteArrayInputStream bais = new ByteArrayInputStream(fallbackWav);
                        players[m] = Manager.createPlayer(bais, "audio/x-wav");
                        players[m].realize();
                        players[m].prefetch();
                        players[m].setLoopCount(loopCount);
                        players[m].setMediaTime(0);
                        players[m].start();
                    }
                    catch (Exception ex2) { }
                    playingIndex = m;
                }
                catch (Exception ex2) { }
            }
        }
        restorePending();
        // The request is kept only when mode is 1 again for a different index; otherwise it is
        // cleared and loopCount returns to 1.
        if (mode == 1 && !(mode == 1 && requestedIndex == m)) { } else { requestedIndex = -1; loopCount = 1; }
        lastPlayTime = System.currentTimeMillis();
    }

    private static void stopCurrent()
    {
        if (playingIndex == -1) { return; }
        if (players[playingIndex] == null) { return; }
        try { players[playingIndex].deallocate(); } catch (Exception ex) { }
        try { players[playingIndex].stop(); } catch (Exception ex) { }
        playingIndex = -1;
    }

    /**
     * Before any load, players is null and this returns with mode still 2, so run keeps calling
     * it.
     */
    private static void stopAndReset()
    {
        if (players == null) { return; }
        lock();
        stopCurrent();
        restorePending();
        ResourceUtil.releaseResources();
    }

    public final void run()
    {
        while (this.running)
        {
            try
            {
                switch (mode)
                {
                case 1:
                    playRequested();
                    break;
                case 2:
                    stopAndReset();
                    break;
                case 4:
                    loadPlayers();
                    break;
                default:
                    break;
                }
                Thread.sleep(5);
            }
            catch (Exception ex) { ex.printStackTrace(); }
        }
    }

}
