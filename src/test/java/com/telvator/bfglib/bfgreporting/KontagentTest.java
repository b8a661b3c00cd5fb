/*
 * Drives bfgKontagent and bfgKTCustomEventManager inside a started game and checks the results
 * from outside. Stored event urls are read straight from the SQLite table, and the kontagent
 * settings table is edited in place to change API keys and time windows. A loopback HTTP server
 * answers the sending service. The tests cover one url per API key, the refusal rules, the url
 * length limit per key, and the service's pass that sends stored urls and keeps the failed ones.
 */
package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.SdkTestCase;
import com.telvator.bfglib.bfgSettings;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class KontagentTest extends SdkTestCase {
    /**
     * Set only by the sending test, and stopped after each test so its port is freed.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /**
     * Reads every stored url in insertion order (by id); returns an empty list both before the
     * database file exists and while the table is missing, so waitFor callers can poll it from the
     * first moment.
     */
    private static List<String> storedUrls() {
        List<String> urls = new ArrayList<>();
        Application app = RuntimeEnvironment.getApplication();
        // Checked first because opening read-only fails on a missing file rather than creating it.
        if (!app.getDatabasePath("bfgkontagent.db").exists()) return urls;
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("bfgkontagent.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT url FROM kt_events ORDER BY id", null)) {
            while (cursor.moveToNext()) urls.add(cursor.getString(0));
        } catch (android.database.sqlite.SQLiteException e) {
            // the SDK is still creating the table
        }
        return urls;
    }

    @SuppressWarnings("unchecked")
    private static void kontagentSetting(String key, String value) {
        // Edits the live kontagent Hashtable held in bfgSettings, so the next logCustomEvent sees
        // the change without a save; a null value removes the key. The settings must already hold
        // a kontagent table, so this runs after startGame.
        Hashtable<String, Object> kontagent = (Hashtable<String, Object>) bfgSettings.get("kontagent");
        if (value == null) kontagent.remove(key); else kontagent.put(key, value);
    }

    @Test
    public void aCustomEventIsStoredOnceForEachApiKeyAndTheServiceIsStarted() throws Exception {
        startGame();
        // The advertising id arrives asynchronously and is later expected in the event data, so
        // the test waits for it before logging.
        waitFor(() -> bfgSettings.getString("GoogleAdvertisingID", null) != null);
        idle();
        // With a second key set, one event yields two urls, one per key.
        kontagentSetting(bfgKontagent.KT_SETTING_API_KEY2, "secondkey");
        assertTrue(bfgKontagent.logCustomEvent("level_up", 5, 300, "world-1", null, null, null));
        // Storing and the service start happen off the calling thread, so both are polled.
        waitFor(() -> storedUrls().size() == 2 && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);

        Uri first = Uri.parse(storedUrls().get(0));
        assertTrue(first.toString(), first.toString().startsWith("https://api.geo.kontagent.net/api/v1/sampleapikey1/evt/?s=0&ts="));
        assertTrue(storedUrls().get(1).contains("/api/v1/secondkey/evt/"));
        assertEquals("level_up", first.getQueryParameter("n"));
        assertEquals("5", first.getQueryParameter("v"));
        // The third argument, 300, is not what l carries: the stored url has l=0.
        assertEquals("0", first.getQueryParameter("l"));
        assertEquals("world-1", first.getQueryParameter("st1"));
        // An unset second subtype is still in the url as an empty value; getQueryParameter would
        // give null if it were absent.
        assertEquals("", first.getQueryParameter("st2"));
        // data is URL-safe Base64 of a JSON text that carries the GAID and the platform.
        String data = new String(Base64.getUrlDecoder().decode(first.getQueryParameter("data")), "UTF-8");
        assertTrue(data, data.contains("\"GAID\":\"" + bfgSettings.getString("GoogleAdvertisingID", null) + "\""));
        assertTrue(data, data.contains("\"platform\":\"android\""));

        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(bfgKTCustomEventManager.EventService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void theServiceSendsEachStoredUrlOnceAndDropsOnlyThoseSent() throws Exception {
        startGame();
        List<String> hits = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free loopback port.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            hits.add(exchange.getRequestURI().getPath());
            // Only /ok succeeds; any other path gets 503, which leaves its url stored.
            boolean ok = exchange.getRequestURI().getPath().equals("/ok");
            if (ok) {
                // A slow answer, so that the second start comes while the first pass is sending.
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    throw new java.io.IOException(e);
                }
            }
            exchange.sendResponseHeaders(ok ? 200 : 503, -1);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Two urls go straight into the table: one the server accepts and one it refuses.
        bfgKTCustomEventManager.writeKontagentEventToDatabase(base + "/ok?n=1");
        bfgKTCustomEventManager.writeKontagentEventToDatabase(base + "/down?n=2");
        // Two start commands on one service instance; the second arrives while the first pass is
        // still waiting on /ok.
        Robolectric.buildService(bfgKTCustomEventManager.EventService.class).create().startCommand(0, 1).startCommand(0, 2);
        // Each pass ends with the failing url, so two of those mean both passes are through.
        waitFor(() -> hits.stream().filter("/down"::equals).count() == 2);
        // /ok was posted once across both passes while /down was tried in each, and only the
        // refused url is left in the table.
        assertEquals(List.of("/ok", "/down", "/down"), hits);
        assertEquals(List.of(base + "/down?n=2"), storedUrls());

        // A connectivity change notification starts the service again.
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("BFG_CONNECTIVITY_CHANGED_NOTIFICATION", 1), 0);
        idle();
        assertEquals(bfgKTCustomEventManager.EventService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void eventsAreRefusedOutsideTheWindowWithoutKeysOrWithBadDetails() {
        startGame();
        // A name with a space and an exclamation mark is refused.
        assertFalse(bfgKontagent.logCustomEvent("bad name!", null, null, null, null, null, null));
        // Subtypes in the fourth to sixth places must fill from the first: a third without a
        // second, or a second without a first, is refused.
        assertFalse(bfgKontagent.logCustomEvent("name", null, null, "a", null, "c", null));
        assertFalse(bfgKontagent.logCustomEvent("name", null, null, null, "b", null, null));
        // A start time in the future refuses the event.
        kontagentSetting("start_datetime", "2999-01-01 00:00:00");
        assertFalse(bfgKontagent.logCustomEvent("name", null, null, null, null, null, null));
        // An end time already past refuses it too.
        kontagentSetting("start_datetime", "2020-01-01 00:00:00");
        kontagentSetting("end_datetime", "2021-01-01 00:00:00");
        assertFalse(bfgKontagent.logCustomEvent("name", null, null, null, null, null, null));
        kontagentSetting("end_datetime", null);
        // Removing the first key refuses the event.
        kontagentSetting(bfgKontagent.KT_SETTING_API_KEY1, null);
        assertFalse(bfgKontagent.logCustomEvent("name", null, null, null, null, null, null));
        // No refused event reaches the table.
        assertTrue(storedUrls().isEmpty());
    }

    @Test
    public void aUrlOverTheLimitOnlyForTheLongerKeyIsRefusedForThatKey() throws Exception {
        startGame();
        waitFor(() -> bfgSettings.getString("GoogleAdvertisingID", null) != null);
        idle();
        // A one-character key and a 40-character key make the two urls of one event differ by 39
        // characters.
        kontagentSetting(bfgKontagent.KT_SETTING_API_KEY1, "k");
        kontagentSetting(bfgKontagent.KT_SETTING_API_KEY2, "0123456789012345678901234567890123456789");
        Hashtable<String, Object> params = new Hashtable<>();
        // An empty pad entry goes in first, so the JSON already holds its key and quotes and the
        // later padding adds exactly its own length in bytes.
        params.put("pad", "");
        assertTrue(bfgKontagent.logCustomEvent("pad", null, null, null, null, null, params));
        waitFor(() -> storedUrls().size() == 2);
        String shortUrl = storedUrls().get(0);
        String data = Uri.parse(shortUrl).getQueryParameter("data");
        int dataBytes = Base64.getUrlDecoder().decode(data).length;

        // Padding that brings the url for "k" to 1972-1975 characters: under 2000 for it and for
        // the template, over 2000 for the 40-character key.
        int padBytes = 3 * ((1975 - shortUrl.length() + data.length()) / 4) - dataBytes;
        // Base64 turns each 3 bytes into 4 characters, so decoded data that is a multiple of 3
        // encodes to 4*floor((1975-rest)/4) characters, where rest is the url without its data.
        // Example: a 400-character url with 200 data characters (150 bytes) has rest 200;
        // floor(1775/4) is 443, so padBytes is 1329-150=1179 and the new url is 200+1772=1972
        // characters, or 2011 for the longer key.
        params.put("pad", "x".repeat(padBytes));
        // The call reports false because the longer key's url is refused, yet the url for k is
        // still stored.
        assertFalse(bfgKontagent.logCustomEvent("pad", null, null, null, null, null, params));
        waitFor(() -> storedUrls().size() == 3);
        // Idling after the third url lets any late fourth write show up in the count.
        idle();
        assertEquals(3, storedUrls().size());
        assertTrue(storedUrls().get(2).contains("/api/v1/k/evt/"));
        assertTrue(storedUrls().get(2).length() > 1970 && storedUrls().get(2).length() <= 2000);
    }
}
