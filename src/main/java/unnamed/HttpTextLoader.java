/*
 * Fetches a text reply over HTTP on a background thread. load waits out any earlier request,
 * builds the URL or POST body with a "b" parameter plus "&v=4", and starts run. run reads the
 * reply in 16-byte chunks into result. Callers poll busy, failed and result. cancel ends a run
 * early by setting the flag that run checks between steps and closing the streams and the
 * connection.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpTextLoader implements Runnable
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
     * Each close is tried on its own and failures are ignored. For example, when in was never
     * opened, its close fails and the connection is still closed. busy is cleared even if run is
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
    }

    public final void reset()
    {
        this.cancel();
        this.result = null;
    }

    /**
     * Polls busy every 50 ms, then cancels and joins the old thread before reusing the fields.
     * With postData "x", GET requests url?b=x&v=4, while POST sends "b=x&v=4" as the body.
     */
    public final void load(String url, String postData)
    {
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

    /**
     * A missing URL, or a missing body under POST, sets failed without touching the network.
     */
    public final void run()
    {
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
            // Any status other than 200 sets failed and leaves result unchanged.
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
                // Zeroing first lets a short read be measured by its trailing zeros. A read of
                // "hello" leaves bytes 5 to 15 at zero, so len is 5. A chunk whose data ends in
                // real zero bytes loses them too.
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
            // The bytes are decoded with the platform's default encoding.
            this.result = bout.toString();
            return;
        }
        catch (Exception ex) { this.failed = true; this.busy = false; return; }
        finally { this.cancel(); this.busy = false; }
    }

}
