/*
 * Plays sound-effect clips from a polling thread with the same mode scheme as BgmPlayer. setMidi,
 * play and stopAll set a mode code, and run acts on it every 5 ms: 4 loads, 1 plays, 2 stops, and
 * 3 marks busy work. Requests made while busy wait in pendingMode and are applied by
 * restorePending. Players here are only realized, never prefetched, and are stopped but not
 * deallocated or rewound.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SfxPlayer extends Thread
{
    private static int midiStartIndex = -1;
    private static int midiIndex = -1;
    private static Player[] players;
    private static int playingIndex = -1;
    /**
     * Bytes of clip 8, used by playRequested to rebuild that player after a start failure.
     */
    private static byte[] fallbackWav = null;
    private static int mode = 0, pendingMode = -1;
    private static long lastPlayTime = 0;
    private static int requestedIndex = -1;
    private static int loopCount = 1;
    private boolean running = true;

    /**
     * Clip i takes offset[i+1] minus offset[i] bytes of the resource. Offsets 0, 40 and 90 give
     * clips of 40 and 50 bytes, with the last slot left null. restorePending returns mode to 0, so
     * one setMidi loads once.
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
                if (i == 8) { fallbackWav = wav; }
            }
        }
        catch (Exception ex) { ex.printStackTrace(); }
        finally { if (stream != null) { try { stream.close(); } catch (Exception ex) { } } }
        try { loadMidi(); } catch (Exception ex) { }
        restorePending();
    }

    /**
     * Only realize is called, so fetching the rest happens when the clip first starts.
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
            bais.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * A parked 3 is never overwritten, and any other request replaces the parked one. Mode 0
     * always passes and ends the busy state.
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
     * Sets mode 0 before reapplying the parked request, because setMode would park it again while
     * busy.
     */
    private static synchronized void restorePending()
    {
        int previous = pendingMode;
        setMode(0);
        if (previous != -1) { setMode(previous); }
    }

    /**
     * Index -100 is ignored before the array is read, as is an index with no player.
     */
    public static synchronized void play(int m, int times, String key)
    {
        if (m == -100) { return; }
        if (players[m] == null) { return; }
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
        SfxPlayer.midiStartIndex = midiStartIndex;
        SfxPlayer.midiIndex = midiIndex;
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

    private static synchronized void playRequested()
    {
        int m = requestedIndex;
        if (m < 0) { return; }
        // Within 300 ms of the last attempt, mode stays 1 and run retries: after an attempt at
        // 2000 ms, the clip starts on the first pass at 2300 or later.
        if ((System.currentTimeMillis() - lastPlayTime) < 300) { return; }
        lock();
        try
        {
            // No setMediaTime(0) here, so start begins from the player's current media time.
            stopCurrent();
            players[m].realize();
            players[m].setLoopCount(loopCount);
            players[m].start();
            playingIndex = m;
        }
        catch (Exception ex)
        {
            playingIndex = m;
            ex.printStackTrace();
            // Only clip 8 is rebuilt from fallbackWav after a 20 ms pause.
            if (m == 8)
            {
                try { players[m].stop(); players[m].close(); players[m] = null; } catch (Exception ex2) { }
                try { Thread.sleep(20); } catch (Exception ex2) { }
                try
                {
                    ByteArrayInputStream bais = new ByteArrayInputStream(fallbackWav);
                    players[m] = Manager.createPlayer(bais, "audio/x-wav");
                    players[m].realize();
                    players[m].setLoopCount(loopCount);
                    players[m].start();
                }
                catch (Exception ex2) { }
                playingIndex = m;
            }
        }
        restorePending();
        // The request stays only if mode is 1 again for a different index; otherwise it and
        // loopCount are reset.
        if (mode == 1 && !(mode == 1 && requestedIndex == m)) { } else { requestedIndex = -1; loopCount = 1; }
        lastPlayTime = System.currentTimeMillis();
    }

    /**
     * Only stop is called, so the player keeps its resources for a faster restart.
     */
    private static void stopCurrent()
    {
        if (playingIndex == -1) { return; }
        if (players[playingIndex] == null) { return; }
        try { players[playingIndex].stop(); } catch (Exception ex) { }
        playingIndex = -1;
    }

    /**
     * With players still null, this returns and leaves mode 2 for the next pass.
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
