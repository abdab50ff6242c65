/*
 * Starts both players, sets the MIDI clips to 13 and 14, and waits 3 s for the bank to load. It
 * then makes a series of play and stop calls, pausing 500 ms after most of them, and prints each
 * state for PlayersTest to match. The clip numbers come from the shipped bank.
 */
package unnamed;

import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

/**
 * Runs SfxPlayer and BgmPlayer in the host with the shipped bank, and prints what they report. MIDI
 * clips 13 and 14 are watched, since the host's WAV player reports no state.
 */
public final class PlayersMidlet extends MIDlet
{
    protected void startApp()
    {
        new SfxPlayer().start();
        new BgmPlayer().start();
        SfxPlayer.setMidi(13, 14);
        BgmPlayer.setMidi(13, 14);
        MainMidlet.sleep(3000);

        SfxPlayer.play(13, -1, null);
        MainMidlet.sleep(500);
        System.out.println("sfx playing 13: ready=" + SfxPlayer.isReady(13) + " idle=" + SfxPlayer.isIdle());
        SfxPlayer.play(14, -1, null);
        MainMidlet.sleep(500);
        System.out.println("sfx playing 14: 13 ready=" + SfxPlayer.isReady(13) + " 14 ready=" + SfxPlayer.isReady(14));
        // Printed with no pause, so the line shows the state right after play(-100) returns.
        SfxPlayer.play(-100, 1, null);
        System.out.println("sfx after play(-100): 14 ready=" + SfxPlayer.isReady(14) + " idle=" + SfxPlayer.isIdle());
        SfxPlayer.stopAll();
        MainMidlet.sleep(500);
        System.out.println("sfx stopped: 14 ready=" + SfxPlayer.isReady(14));

        // A hash of clip 4's bytes, which PlayersTest compares with the hash of clip 4 read from
        // the bank file.
        System.out.println("bgm loader=" + Arrays.hashCode(ResourceUtil.loader.data));
        BgmPlayer.play(14, -1, null);
        MainMidlet.sleep(500);
        // Comes right after clip 14 starts, so the line below shows whether clip 4 stopped it.
        BgmPlayer.play(4, -1, null);
        MainMidlet.sleep(500);
        System.out.println("bgm after play(4): 14 ready=" + BgmPlayer.isReady(14) + " idle=" + BgmPlayer.isIdle());
        BgmPlayer.play(13, -1, null);
        MainMidlet.sleep(500);
        System.out.println("bgm playing 13: 14 ready=" + BgmPlayer.isReady(14) + " 13 ready=" + BgmPlayer.isReady(13));
        BgmPlayer.stopAll();
        MainMidlet.sleep(500);
        System.out.println("bgm stopped: 13 ready=" + BgmPlayer.isReady(13));
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }
}
