/*
 * Each test runs once for HttpTextLoader and once for HttpTextLoaderGc, and reaches their load,
 * cancel and reset methods and their busy, failed, result and static userAgent fields by
 * reflection, because the two classes share no type. One text server serves the whole class. Each
 * test gets a new loader and puts GET and an unset user agent back, because those values are
 * static and would otherwise carry over from an earlier test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * HttpTextLoader and HttpTextLoaderGc against the stand-in text server, which answers with the
 * request it received.
 */
@RunWith(Parameterized.class)
public class HttpTextLoaderTest
{
    private static Process server;
    private static String url;

    private final Class<?> type;
    private Object loader;

    @Parameters(name = "{0}")
    public static Object[] loaders()
    {
        return new Object[] { HttpTextLoader.class, HttpTextLoaderGc.class };
    }

    public HttpTextLoaderTest(Class<?> type)
    {
        this.type = type;
    }

    @BeforeClass
    public static void startServer() throws Exception
    {
        int port;
        // Binding port 0 yields a free port number, and the socket is closed right away so that
        // the child server can bind that port.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        server = ChildProcesses.startTextServer(port);
        url = "http://localhost:" + port + "/text";
    }

    @AfterClass
    public static void stopServer()
    {
        server.destroy();
    }

    @Before
    public void newLoader() throws Exception
    {
        loader = type.getConstructor().newInstance();
        RequestFlags.usePost = false;
        // The first argument is null because userAgent is static, so no instance is needed.
        type.getField("userAgent").set(null, null);
    }

    @Test
    public void getAndPostSendTheFormData() throws Exception
    {
        load(url, true);
        assertFalse(flag("failed"));
        // The server echoes what it received, so the data "hello" passed by load is expected to go
        // out as b=hello&v=4.
        assertTrue(result(), result().startsWith("method=GET data=b=hello&v=4 "));
        RequestFlags.usePost = true;
        load(url, true);
        assertFalse(flag("failed"));
        assertTrue(result(), result().startsWith("method=POST data=b=hello&v=4 "));
    }

    @Test
    public void userAgentIsSentOnlyWhileSet() throws Exception
    {
        type.getField("userAgent").set(null, "Tester/1.0");
        load(url, true);
        assertTrue(result(), result().endsWith(" user-agent=Tester/1.0"));
        type.getField("userAgent").set(null, null);
        load(url, true);
        assertFalse(result(), result().contains("Tester/1.0"));
    }

    @Test
    public void anyStatusButOkFailsAndKeepsTheResult() throws Exception
    {
        load(url, true);
        String kept = result();
        // The server answers 404 for any path except /text.
        load(url.replace("/text", "/other"), true);
        assertTrue(flag("failed"));
        assertEquals(kept, result());
    }

    @Test
    public void missingUrlFailsForGetAndPost() throws Exception
    {
        load(null, true);
        assertTrue(flag("failed"));
        RequestFlags.usePost = true;
        load(null, true);
        assertTrue(flag("failed"));
    }

    @Test
    public void cancelEndsARunningFetchAndKeepsTheResult() throws Exception
    {
        load(url, true);
        String kept = result();
        // A peer that takes the connection and never answers holds the fetch running.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            // The backlog of 1 lets the connection complete, but nothing ever accepts it or
            // replies. wait is false, so the busy check below sees the fetch still running.
            load("http://localhost:" + silent.getLocalPort() + "/text", false);
            Thread.sleep(300);
            assertTrue(flag("busy"));
            type.getMethod("cancel").invoke(loader);
            assertFalse(flag("busy"));
            Thread.sleep(300);
            assertEquals(kept, result());
            // A load right after a reset must not be torn down by the run that the reset ended.
            load("http://localhost:" + silent.getLocalPort() + "/text", false);
            Thread.sleep(300);
            // reset ends the held fetch, and the load right after it is expected to succeed.
            type.getMethod("reset").invoke(loader);
            load(url, true);
            assertFalse(flag("failed"));
            assertTrue(result(), result().startsWith("method=GET "));
        }
    }

    private void load(String target, boolean wait) throws Exception
    {
        // Every load sends the data "hello".
        type.getMethod("load", String.class, String.class).invoke(loader, target, "hello");
        // The loop polls busy every 10 ms and has no time limit.
        while (wait && flag("busy")) { Thread.sleep(10); }
    }

    private boolean flag(String name) throws Exception
    {
        return type.getField(name).getBoolean(loader);
    }

    private String result() throws Exception
    {
        return (String)type.getField("result").get(loader);
    }
}
