/*
 * Tests how the page a stream server serves at 7.html becomes a StreamInfo, and how StreamInfoTask
 * reports a page it cannot read. A good page holds six comma-separated numbers and then a title.
 * The title may itself hold commas and HTML entities. A page without those numbers gives null from
 * parse. When the task fetches such a page, it is expected to call onError with ERROR_BAD_PAGE
 * first and then onStreamInfo with the shared empty value.
 */
package com.mivorio.didikempotdoryambyar.ilyasmusik;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the stream figures rest on: reading a server's 7.html page, and a page that is none. */
@RunWith(RobolectricTestRunner.class)
public class StreamInfoTest {
    @Test
    public void aPageGivesItsFiguresInOrderAndTheWholeTitle() {
        // Everything after the sixth comma is expected as the title, so its own comma stays and
        // the entity comes back as a plain ampersand.
        StreamInfo info = StreamInfo.parse("<html><body>3,1,7,32,5,128,Rock &amp; Roll, live</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(7, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(5, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Rock & Roll, live", info.getTitle());
    }

    @Test
    public void aPageWithoutFiguresIsNone() {
        assertNull(StreamInfo.parse("<html><body>Server busy</body></html>"));
        // Six fields are not enough when one of them is a word, as "high" is here in the bitrate
        // slot.
        assertNull(StreamInfo.parse("3,1,7,32,5,high,Title"));
    }

    @Test
    public void aBadPageIsToldAsAnErrorThenAsNoFigures() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the url is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context "/" matches every path, so whatever path the task asks for under this url
        // gets the page with no figures.
        server.createContext("/", exchange -> {
            byte[] page = "<html><body>Server busy</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        List<Object> told = new ArrayList<>();
        try {
            AndroidHost host = new AndroidHost();
            new StreamInfoTask(new StreamInfoTask.Listener() {
                @Override
                public void onStreamInfo(StreamInfo info) {
                    told.add(info);
                }

                @Override
                public void onError(String stream, int code) {
                    told.add(stream + " " + code);
                }
            }).execute(url);
            // The list is only read after host.run() returns, so the task is expected to have
            // reported to both callbacks by then.
            host.run();
        } finally {
            // This sits in finally so the server stops even when the task throws.
            server.stop(0);
        }
        assertEquals(2, told.size());
        assertEquals(url + " " + StreamInfoTask.ERROR_BAD_PAGE, told.get(0));
        // assertSame requires the one shared empty instance, not just an equal one.
        assertSame(StreamInfo.empty(), told.get(1));
    }
}
