package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * The start that the host calls. It runs both sound threads and both text loaders once with the
 * app properties Sfx-Clip, Bgm-Clip, Text-Url, Text-Data, Text-Post and User-Agent, prints what
 * they report, then ends itself.
 */
public final class MainMidlet extends MIDlet
{
    protected void startApp()
    {
        new SfxPlayer().start();
        new BgmPlayer().start();
        SfxPlayer.setMidi(13, 14);
        BgmPlayer.setMidi(13, 14);
        // The players give no signal when the bank is loaded.
        sleep(3000);
        // A missing or non-numeric Sfx-Clip or Bgm-Clip makes parseInt throw
        // NumberFormatException, which ends the start here.
        int sfx = Integer.parseInt(getAppProperty("Sfx-Clip"));
        int bgm = Integer.parseInt(getAppProperty("Bgm-Clip"));
        SfxPlayer.play(sfx, 1, null);
        BgmPlayer.play(bgm, -1, null);

        // Only the exact text true selects POST, so a missing property gives GET.
        RequestFlags.usePost = "true".equals(getAppProperty("Text-Post"));
        HttpTextLoader.userAgent = HttpTextLoaderGc.userAgent = getAppProperty("User-Agent");
        String url = getAppProperty("Text-Url"), data = getAppProperty("Text-Data");
        HttpTextLoader text = new HttpTextLoader();
        text.load(url, data);
        // Waits with no time limit, and the second loader starts only after the first clears busy.
        while (text.busy) { sleep(50); }
        System.out.println("HttpTextLoader failed=" + text.failed + " result=" + text.result);
        HttpTextLoaderGc textGc = new HttpTextLoaderGc();
        textGc.load(url, data);
        while (textGc.busy) { sleep(50); }
        System.out.println("HttpTextLoaderGc failed=" + textGc.failed + " result=" + textGc.result);

        System.out.println("SfxPlayer isReady(" + sfx + ")=" + SfxPlayer.isReady(sfx) + " isIdle=" + SfxPlayer.isIdle());
        System.out.println("BgmPlayer isReady(" + bgm + ")=" + BgmPlayer.isReady(bgm) + " isIdle=" + BgmPlayer.isIdle());
        // Lets the one-shot clip end before the host closes the players.
        sleep(1000);
        // notifyDestroyed does not call destroyApp, so the players are stopped here first.
        destroyApp(true);
        notifyDestroyed();
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        SfxPlayer.stopAll();
        BgmPlayer.stopAll();
    }

    static void sleep(long ms)
    {
        try { Thread.sleep(ms); } catch (Exception ex) { }
    }
}
