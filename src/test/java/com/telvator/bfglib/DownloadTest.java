/*
 * Tests bfgDownload against a local HttpServer on a loopback port the system picks. startServer()
 * serves a 20000-byte pattern with Range support, a slow stream and a 404 for anything else, then
 * starts the game and points data_url at the server. A test must call it, or startGame, before
 * using bfgDownload, and stopServer() shuts the server after each test. Each Range header the
 * server sees, or "null" when there is none, goes into ranges so the resume test can check what
 * the client asked for. Because downloads finish on other threads, status is polled with waitFor.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadTest extends SdkTestCase {
    /**
     * Each byte is its index cut to a byte (0, 1, ... 255, 0, ...), so a file joined at a wrong
     * offset fails the comparison.
     */
    private static final byte[] DATA = new byte[20000];
    private HttpServer server;
    private File folder;
    /**
     * Copy-on-write, because the server thread adds while the test thread reads.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();

    static {
        for (int i = 0; i < DATA.length; i++) DATA[i] = (byte) i;
    }

    private void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and backlog 0 asks for the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Paths outside this prefix never reach the handler.
        server.createContext("/com.telvator.bfglib/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/levels/pack.bin")) {
                String range = exchange.getRequestHeaders().getFirst("Range");
                ranges.add(String.valueOf(range));
                // Keeps only the digits, so "bytes=5000-" gives 5000; this fits the open-ended
                // form the client sends.
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                if (from >= DATA.length) {
                    // A start at or past the end, such as bytes=20000-, gets 416 with no body,
                    // which the second step of the resume test relies on.
                    exchange.sendResponseHeaders(416, -1);
                    exchange.close();
                    return;
                }
                // The status is 200 for a whole fetch and 206 for a ranged one. The length is what
                // remains, so bytes=5000- gives 15000.
                exchange.sendResponseHeaders(range == null ? 200 : 206, DATA.length - from);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(DATA, from, DATA.length - from);
                }
            } else if (path.endsWith("/slow.bin")) {
                // Length 0 makes the body chunked, so the client learns no size up front. 100
                // chunks of 1000 bytes sent 100 ms apart take about 10 seconds, which leaves time
                // to stop the download midway.
                exchange.sendResponseHeaders(200, 0);
                try (OutputStream out = exchange.getResponseBody()) {
                    for (int i = 0; i < 100; i++) {
                        out.write(new byte[1000]);
                        out.flush();
                        Thread.sleep(100);
                    }
                } catch (Exception e) {
                    // the client stopped reading
                }
            } else {
                // -1 means the 404 is sent with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        startGame();
        // The port is known only once the server is bound, so the url is built here from the bound
        // address.
        bfgSettings.set("data_url", "http://127.0.0.1:" + server.getAddress().getPort());
        // Destinations go inside the SDK's storage folder, whose stats the free-space check reads
        // later.
        folder = new File(bfgDownload.getLocalStoragePath());
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    @Test
    public void aDownloadIsFetchedWithItsStatusSizeFilenameAndCallback() throws Exception {
        startServer();
        AtomicInteger changes = new AtomicInteger();
        // The wait below expects exactly two status changes for one completed download.
        bfgDownload.setDownloadStatusChangeCallback(changes::incrementAndGet);
        String destination = new File(folder, "pack.bin").getPath();

        assertTrue(bfgDownload.beginDownload("levels/pack.bin", destination, false));
        waitFor(() -> bfgDownload.getDownloadStatus("levels/pack.bin") == bfgDownload.DOWNLOAD_STATUS_COMPLETED_SUCCESS && changes.get() == 2);
        assertEquals(DATA.length, bfgDownload.getDownloadSize("levels/pack.bin"));
        assertEquals(destination, bfgDownload.getDownloadFilename("levels/pack.bin"));
        assertTrue(Arrays.equals(DATA, Files.readAllBytes(new File(destination).toPath())));

        // 10,000 available blocks of 4096 bytes are 39 whole megabytes.
        ShadowStatFs.registerStats(folder, 100000, 20000, 10000);
        assertEquals(39, bfgDownload.getLocalStorageFreeMegabytes());
    }

    @Test
    public void withoutDataUrlNothingIsScheduledOrListed() throws Exception {
        startGame();
        // Cleared after startGame, so beginDownload finds no base url.
        bfgSettings.set("data_url", null);
        assertFalse(bfgDownload.beginDownload("levels/pack.bin", "/tmp/never", false));
        // A name that was never scheduled reads as unlisted, with an empty filename and size 0.
        assertEquals("", bfgDownload.getDownloadFilename("levels/pack.bin"));
        assertEquals(bfgDownload.DOWNLOAD_STATUS_UNLISTED, bfgDownload.getDownloadStatus("levels/pack.bin"));
        assertEquals(0, bfgDownload.getDownloadSize("levels/pack.bin"));
    }

    @Test
    public void aStopRequestInterruptsTheDownload() throws Exception {
        startServer();
        bfgDownload.beginDownload("slow.bin", new File(folder, "slow.bin").getPath(), false);
        // Waits until some bytes have arrived, so the stop lands midway through the transfer.
        waitFor(() -> bfgDownload.getDownloadSize("slow.bin") > 0);
        bfgDownload.stopDownload("slow.bin");
        // A stop asked by the caller ends in its own status, separate from the error status.
        waitFor(() -> bfgDownload.getDownloadStatus("slow.bin") == bfgDownload.DOWNLOAD_STATUS_INTERRUPTED_BY_USER);
    }

    @Test
    public void aPartialFileIsResumedFromItsEnd() throws Exception {
        startServer();
        File destination = new File(folder, "pack.bin");
        // Leaves a 5000-byte prefix on disk; with resume set to true, the client should ask only
        // for the rest.
        Files.write(destination.toPath(), Arrays.copyOf(DATA, 5000));
        bfgDownload.beginDownload("levels/pack.bin", destination.getPath(), true);
        waitFor(() -> bfgDownload.getDownloadStatus("levels/pack.bin") == bfgDownload.DOWNLOAD_STATUS_COMPLETED_SUCCESS);
        // Exactly one request was made, and it started at byte 5000; the 15000 bytes served were
        // appended to the prefix.
        assertEquals(List.of("bytes=5000-"), ranges);
        assertTrue(Arrays.equals(DATA, Files.readAllBytes(destination.toPath())));

        // A whole file asked again from its end: the server answers 416, and the file stays complete.
        bfgDownload.beginDownload("levels/pack.bin", destination.getPath(), true);
        // Waits for the second request and for the status to leave in-progress, so the assertions
        // below see the final state.
        waitFor(() -> ranges.size() == 2 && bfgDownload.getDownloadStatus("levels/pack.bin") != bfgDownload.DOWNLOAD_STATUS_IN_PROGRESS);
        assertEquals("bytes=20000-", ranges.get(1));
        assertEquals(bfgDownload.DOWNLOAD_STATUS_COMPLETED_SUCCESS, bfgDownload.getDownloadStatus("levels/pack.bin"));
        // After the 416 reply, the size still counts the whole file.
        assertEquals(DATA.length, bfgDownload.getDownloadSize("levels/pack.bin"));
        assertTrue(Arrays.equals(DATA, Files.readAllBytes(destination.toPath())));
    }

    @Test
    public void aFileMissingOnTheServerEndsWithAnError() throws Exception {
        startServer();
        // Gives the package setting the same name as the server's context prefix.
        bfgSettings.set("data_url_package", "com.telvator.bfglib");
        // missing.bin matches neither served path, so the handler answers 404.
        bfgDownload.beginDownload("missing.bin", new File(folder, "missing.bin").getPath(), false);
        waitFor(() -> bfgDownload.getDownloadStatus("missing.bin") == bfgDownload.DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR);
    }
}
