/*
 * Robolectric tests of the reading view. Each test starts a local HTTP server, opens its URL in
 * the browser activity, clicks the reading menu item and builds the reading activity from the
 * intent that click starts. The body is filled after setup, so the helper polls until it has text,
 * and only then are the title and body checked. One test serves a small HTML article; the other
 * answers every path with 404.
 */
package com.dormevia.downloadvideobrowserfree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dormevia.downloadvideobrowserfree.activity.BrowserActivity;
import com.dormevia.downloadvideobrowserfree.activity.ReadingActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest {
    private HttpServer server;

    @After
    public void stopServer() {
        // The field is null when a test failed before creating its server. stop(0) closes the
        // server without waiting for open exchanges to finish.
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Opens the page in the browser, then its reading view from the options menu, and waits for
     * the body to be filled.
     */
    private ReadingActivity readingViewOf(String url) throws InterruptedException {
        BrowserActivity browser = Harness.startApp().get();
        browser.openUrl(url);
        shadowOf(browser).clickMenuItem(R.id.action_reading);
        Intent intent = shadowOf(browser).getNextStartedActivity();
        assertEquals(url, intent.getStringExtra("url"));
        ReadingActivity reading = Robolectric.buildActivity(ReadingActivity.class, intent).setup().get();
        // Polls at most 200 times, 25 ms apart, which is about five seconds. If the body stays
        // empty, the loop just ends and the test's text assertions fail.
        for (int i = 0; i < 200 && reading.mBody.getText().length() == 0; i++) {
            Thread.sleep(25);
            Harness.idle();
        }
        return reading;
    }

    @Test
    public void theReadingViewShowsThePagesTitleAndText() throws Exception {
        // Port 0 lets the system pick a free port. The URL reads it back with
        // getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/article", exchange -> {
            byte[] page = "<html><head><title>Local news</title></head><body><h1>Rain</h1><p>It rained all day.</p></body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        ReadingActivity reading = readingViewOf("http://127.0.0.1:" + server.getAddress().getPort() + "/article");
        assertEquals("Local news", reading.mTitle.getText().toString());
        // The heading and paragraph come out joined by one space, and the page title is not part
        // of the body.
        assertEquals("Rain It rained all day.", reading.mBody.getText().toString());
    }

    @Test
    public void aPageThatCannotBeLoadedSaysSoInTheBody() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends the 404 with no response body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        ReadingActivity reading = readingViewOf("http://127.0.0.1:" + server.getAddress().getPort() + "/missing");
        assertEquals(reading.getString(R.string.page_load_failed), reading.mBody.getText().toString());
        assertEquals("", reading.mTitle.getText().toString());
    }
}
