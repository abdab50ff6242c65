/*
 * Fetches a text reply over HTTP on a background thread, calling System.gc() when a load starts,
 * on each cancel and when a run ends. load waits out any earlier request, builds a GET URL or POST
 * body carrying "b" and "&v=4", and starts run. run reads the reply in 16-byte chunks into result.
 * Callers poll busy, failed and result.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpTextLoaderGc implements Runnable
{
    private Thread t = null;
    private String u, p;
    private HttpConnection c = null;
    private InputStream in = null;
    private OutputStream out = null;

    public String result;
    public boolean busy = false;
    private boolean cancelled = false;
    public boolean failed = false;

    public static String userAgent = null;

    /**
     * Setting cancelled makes run stop at its next check. Each close is tried separately, so a
     * null or failing stream does not keep the connection open. busy is cleared even while run is
     * still going.
     */
    public final void cancel()
    {
        this.cancelled = true;
        if (this.c != null)
        {
            try { synchronized (this.c) { this.in.close(); } } catch (Exception ex) { }
            try { synchronized (this.c) { this.c.close(); } } catch (Exception ex) { }
            if (RequestFlags.usePost) { try { synchronized (this.out) { this.out.close(); } } catch (Exception ex) { } this.out = null; }
        }
        this.in = null;
        this.c = null;
        this.busy = false;
        System.gc();
    }

    public final void reset()
    {
        this.cancel();
        this.result = null;
    }

    /**
     * Polls busy every 50 ms, then cancels and joins the previous thread. With postData "x", GET
     * asks for url?b=x&v=4, while POST sends "b=x&v=4".
     */
    public final void load(String url, String postData)
    {
        System.gc();
        while (this.busy) { try { synchronized (this) { this.wait(50); } } catch (Exception ex) { } }
        this.cancel();
        // t stays set after a run, so a run that a cancel ended finishes before this load starts.
        if (this.t != null) { try { this.t.join(); } catch (Exception ex) { } }
        this.busy = true;
        this.cancelled = false;
        if (RequestFlags.usePost)
        {
            this.u = url;
            this.p = postData + "&v=4";
        }
        else
        {
            this.u = url + "?b=" + postData + "&v=4";
        }
        this.failed = false;
        this.t = new Thread(this);
        this.t.start();
    }

    public final void run()
    {
        // Without a URL, or without a body under POST, the request fails before any connection is
        // opened.
        if (this.u == null) { this.failed = true; this.cancel(); this.busy = false; this.cancelled = false; return; }
        if (RequestFlags.usePost && this.p == null) { this.failed = true; this.cancel(); this.busy = false; this.cancelled = false; return; }
        try
        {
            this.failed = false;
            if (this.cancelled) { this.busy = false; return; }
            this.c = (HttpConnection)Connector.open(this.u, Connector.READ_WRITE);
            if (this.cancelled) { this.busy = false; return; }
            if (RequestFlags.usePost) { this.c.setRequestMethod("POST"); } else { this.c.setRequestMethod("GET"); }
            this.c.setRequestProperty("Connection", "close");
            if (userAgent != null) { this.c.setRequestProperty("User-Agent", userAgent); }
            if (RequestFlags.usePost)
            {
                this.c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // The header value counts the encoded bytes: "b=x&v=4" gives 7.
                byte[] body = ("b=" + this.p).getBytes();
                this.c.setRequestProperty("Content-Length", String.valueOf(body.length));
                this.out = this.c.openOutputStream();
                this.out.write(body, 0, body.length);
                this.out.flush();
            }
            if (this.cancelled) { this.busy = false; return; }
            // A status other than 200 sets failed and leaves result as it was.
            if (this.c.getResponseCode() != HttpConnection.HTTP_OK) { this.failed = true; this.cancel(); this.busy = false; this.cancelled = false; return; }
            if (this.cancelled) { this.busy = false; return; }
            // Opening under the connection's lock pairs with the locked close in cancel.
            synchronized (this.c)
            {
                this.in = this.c.openInputStream();
            }
            Thread.yield();
            if (this.cancelled) { this.busy = false; return; }
            int len = 0;
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] buf = new byte[16];
            while (len != -1)
            {
                if (this.cancelled) { this.busy = false; return; }
                // Clearing the buffer lets the trailing-zero scan find how much a read filled. A
                // 3-byte read "abc" leaves zeros from index 3, giving len 3. Real zero bytes at a
                // chunk's end are dropped as well.
                for (int i = 0; i < buf.length; ++i) { buf[i] = 0; }
                int read = this.in.read(buf, 0, buf.length);
                if (this.cancelled) { this.busy = false; return; }
                if (read == -1) { break; }
                // drop the chunk's trailing zero bytes
                int i;
                for (i = buf.length - 1; i >= 0 && buf[i] == 0; --i) { }
                len = i + 1;
                bout.write(buf, 0, len);
            }
            if (this.cancelled) { this.busy = false; return; }
            // Decodes with the platform's default character encoding.
            this.result = bout.toString();
            return;
        }
        catch (Exception ex) { this.failed = true; this.busy = false; return; }
        finally { this.cancel(); System.gc(); this.busy = false; }
    }

}
