package com.telvator.bfglib.bfgGameTokenManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.SdkTestCase;
import com.telvator.bfglib.bfgSettings;
import com.telvator.stubs.GameTokenServiceStandIn;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class GameTokenTest extends SdkTestCase {
    private HttpServer server;
    /**
     * Counted from the server's handler thread; the count both picks which body a request gets and
     * lets tests check how many requests came.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Volatile because the handler thread reads it on every request while a test may change it
     * mid-run, as the retry test does.
     */
    private volatile int status;

    static class Results implements bfgGameTokenManager.TokenListener {
        final List<String> results = new ArrayList<>();

        @Override
        public void onCompletion(String gameToken) {
            results.add(gameToken);
        }

        @Override
        public void onError(Exception e) {
            results.add("error: " + e.getMessage());
        }
    }

    /** Settings stored before the game starts, as an earlier run would have left them. */
    private void presetService(String url, String... keyValues) {
        // Initialises settings before the game starts, so the start-up code finds these values
        // already in place.
        bfgSettings.initializeWithContext(RuntimeEnvironment.getApplication());
        bfgSettings.set("bfg_game_token_service", url);
        // keyValues alternate key and value; an odd count throws on the missing value.
        for (int i = 0; i < keyValues.length; i += 2) bfgSettings.set(keyValues[i], keyValues[i + 1]);
    }

    /** A token service that answers with the given bodies in turn, then with the last one. */
    private String fakeService(int status, String... bodies) throws Exception {
        this.status = status;
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/identity/gameTokens", exchange -> {
            int n = requests.getAndIncrement();
            // With bodies A, B and C, requests 0, 1 and 2 get A, B and C, and every later request
            // gets C; the status is read per request, so a change affects only later answers.
            byte[] body = bodies[Math.min(n, bodies.length - 1)].getBytes();
            exchange.sendResponseHeaders(this.status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // stop(0) closes the server at once without waiting for open exchanges.
        if (server != null) server.stop(0);
    }

    @Test
    public void theTokenIsFetchedAtStartFromTheTokenServiceAndKeptPerEnvironment() throws Exception {
        server = GameTokenServiceStandIn.start(0);
        presetService("http://127.0.0.1:" + server.getAddress().getPort());
        startGame();
        Results results = new Results();
        bfgGameTokenManager.waitForToken(results);
        waitFor(() -> !results.results.isEmpty());
        String token = results.results.get(0);
        assertEquals(43, token.length());
        // The token is also stored in settings, together with an environment made of the locale's
        // language and the SDK version.
        assertEquals(token, bfgSettings.getString("game_service_token", null));
        assertEquals("en_6.9.2.1", bfgSettings.getString("game_service_token_environment", null));

        Results cached = new Results();
        // A second listener is answered from the cache at once, with no wait, as the assertion
        // right after it shows.
        bfgGameTokenManager.waitForToken(cached);
        assertEquals(List.of(token), cached.results);
    }

    @Test
    public void aTokenOfAnotherEnvironmentIsAskedForAgain() throws Exception {
        // The stored token belongs to fr_1.0, not to the current environment, so start-up asks the
        // service exactly once and replaces it.
        presetService(fakeService(200, "{\"token\":\"fresh\"}"),
                "game_service_token", "stale", "game_service_token_environment", "fr_1.0");
        startGame();
        waitFor(() -> "fresh".equals(bfgSettings.getString("game_service_token", null)));
        assertEquals(1, requests.get());
    }

    /** Moves the clock on a second at a time, so retries come due, until the condition holds. */
    private static void advanceUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Unlike waitFor it never fails: after 400 steps, 400 simulated seconds, it just returns
        // and the caller's asserts decide.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
    }

    @Test
    public void anAnswerWithoutTokenIsRetriedAndQueuedListenersHearTheResult() throws Exception {
        // The first two answers carry no usable token, one without the key and one that is not
        // JSON; each leads to a retry, and the listener hears only the third answer's token.
        presetService(fakeService(200, "{\"nothing\":1}", "not json", "{\"token\":\"second\"}"));
        startGame();
        Results results = new Results();
        bfgGameTokenManager.waitForToken(results);
        advanceUntil(() -> !results.results.isEmpty());
        assertEquals(List.of("second"), results.results);
        assertEquals(3, requests.get());
    }

    @Test
    public void failuresAreRetriedTenTimesOnly() throws Exception {
        presetService(fakeService(500, "{\"token\":\"later\"}"));
        startGame();
        Results waiting = new Results();
        bfgGameTokenManager.waitForToken(waiting);
        // One first request plus MAX_RETRIES_ALLOWED retries; the next call, whose condition is
        // always false, lets 400 more simulated seconds pass to show that no further request
        // comes.
        advanceUntil(() -> requests.get() == 1 + bfgGameTokenManager.MAX_RETRIES_ALLOWED);
        advanceUntil(() -> false);
        assertEquals(11, requests.get());
        // The queued listener is told of the failure once, after the last retry.
        assertEquals(List.of("error: Token refresh failed"), waiting.results);

        // After the fake is switched to 200, posting bfg_app_resume starts a new fetch even though
        // the retries ran out; it is the twelfth request.
        status = 200;
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("bfg_app_resume", null), 0);
        advanceUntil(() -> "later".equals(bfgGameTokenManager.getCachedToken()));
        assertEquals("later", bfgGameTokenManager.getCachedToken());
        assertEquals(12, requests.get());
    }

    @Test
    public void appResumeAsksAgainWhenNoTokenIsHeldAndNoServiceIdIsAnError() throws Exception {
        presetService(fakeService(200, "{\"token\":\"first\"}", "{\"token\":\"after-resume\"}"));
        startGame();
        waitFor(() -> "first".equals(bfgGameTokenManager.getCachedToken()));
        java.util.Locale language = java.util.Locale.getDefault();
        try {
            // The default locale is JVM-wide, so it is restored in finally for the tests that
            // expect en.
            java.util.Locale.setDefault(java.util.Locale.FRENCH);
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("bfg_app_resume", null), 0);
            waitFor(() -> "after-resume".equals(bfgGameTokenManager.getCachedToken()));
            // The resume fetched again, and the new token is stored with an environment built from
            // the French locale.
            assertEquals("fr_6.9.2.1", bfgSettings.getString("game_service_token_environment", null));
        } finally {
            java.util.Locale.setDefault(language);
        }

        // With no game_service_identifier, the listener is given the error synchronously.
        bfgSettings.set("game_service_identifier", null);
        Results noService = new Results();
        bfgGameTokenManager.waitForToken(noService);
        assertEquals(List.of("error: No game service identifier"), noService.results);
    }
}
