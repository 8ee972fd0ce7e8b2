/*
 * Robolectric test of MetadataFetchTask against a local HTTP server whose reply status and body
 * come from the status and page fields at request time. lookUpStream starts the task on a stream
 * URL, waits for the background part, then idles the main looper so the callbacks run and land in
 * calls. The test walks three failures in turn (a 404, an HTML page with status 200, and a stopped
 * server), each expected to report a negative code and the page, followed by
 * DownloadResult.empty().
 */
package com.telnerix.lagureggaeskaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest {
    private HttpServer server;
    private int status;
    private String page;
    /**
     * Shared by every lookup; lookUpStream appends to and returns this same list, so the test
     * clears it between cases.
     */
    private final List<Object> calls = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The fields are read per request, so the test changes the reply between lookups
            // without restarting the server.
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Runs a stream lookup of a stream on the test server and returns the callback calls. */
    private List<Object> lookUpStream() throws Exception {
        MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.DownloadCallback() {
            @Override
            public void onDownloaded(DownloadResult result) {
                calls.add(result);
            }

            @Override
            public void onDownloadError(String html, int code) {
                // Errors are stored as code, colon, page; the 404 case becomes -3:<html>Not
                // found</html>.
                calls.add(code + ":" + html);
            }
        });
        // The context registered for / answers every path, so the ;stream.mp3 suffix still reaches
        // the handler.
        task.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3");
        // get only waits for the background part; the callbacks run on the main looper, which the
        // next line drains.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return calls;
    }

    @Test
    public void failedStreamLookupsReportCodeAndPageThenTheEmptyResult() throws Exception {
        status = 404;
        page = "<html>Not found</html>";
        assertEquals("-3:<html>Not found</html>", lookUpStream().get(0));
        // assertSame needs empty() to hand back one shared instance rather than a new object each
        // call.
        assertSame(DownloadResult.empty(), calls.get(1));

        calls.clear();
        status = 200;
        page = "<html><body>Icecast status</body></html>";
        assertEquals("-1:<html><body>Icecast status</body></html>", lookUpStream().get(0));
        assertSame(DownloadResult.empty(), calls.get(1));

        calls.clear();
        // With the server stopped the connection fails, so no page is read and the error callback
        // gets a null html, printed as -2:null.
        server.stop(0);
        assertEquals("-2:null", lookUpStream().get(0));
        assertSame(DownloadResult.empty(), calls.get(1));
    }
}
