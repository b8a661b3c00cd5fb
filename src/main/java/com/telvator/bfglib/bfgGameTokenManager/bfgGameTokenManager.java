package com.telvator.bfglib.bfgGameTokenManager;

import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgnetworking.MockableStringRequest;
import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.bfgAppUtils;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bfgGameTokenManager handles the retrieval of the Game Token both on startup
 * and on application resume.  It provides an interface to retrieve the game token
 * when needed.
 *
 */

public class bfgGameTokenManager
{
    /**
     * Private so the only instance is the one initialize() creates and stores in sInstance.
     */
    private bfgGameTokenManager()
    {
    }

    /**
     * Initialize the bfgGameTokenManager.  This call must occur to begin requesting
     * game tokens.
     */
    public static void initialize()
    {
        // Only the first call builds the instance; later calls just log and return.
        bfgLog.debug(TAG, "STARTUP: initialize called");

        if (sInstance == null)
        {
            sInstance = new bfgGameTokenManager();
            sInstance.mInitialized = true;
            // A RequestQueue built this way delivers responses on the main thread, so the response
            // callbacks and retryToken() run there.
            sInstance.mRequestQueue =
                    new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            sInstance.mRequestQueue.start();
            NSNotificationCenter.AddObserver(sInstance, "notificationAppResume", "bfg_app_resume", null);
            bfgLog.debug(TAG, "STARTUP: initialize completed");
            // The gateway must open before getCachedToken() below, because that call goes through
            // getInstance() and sGateway.waitUntilOpen().
            sGateway.open();

            // Eagerly fetch token (only if token environment matches)
            String token = bfgGameTokenManager.getCachedToken();
            // A stored token counts only when its saved environment equals the current language
            // and app version; otherwise a fresh request starts.
            if (token != null) return;

            sInstance.requestToken();
        }
        else
        {
            bfgLog.w(TAG, "STARTUP: initialize skipped - already initialized");
        }
    }

    /**
     * Returns the instance of the bfgGameTokenManager.
     *
     * @return the instance of the bfgGameTokenManager.
     */
    private static bfgGameTokenManager getInstance()
    {
        // Every caller of the instance, including getCachedToken(), passes through the gateway
        // that initialize() opens after setup.
        sGateway.waitUntilOpen();
        return sInstance;
    }

    /**
     * An interface for receiving asynchronous updates on request completion.
     */
    public interface TokenListener
    {
        /**
         * The action to take upon receiving a token response
         *
         * @param gameToken the game token retrieved
         */
        void onCompletion(String gameToken);

        /**
         * The action to take upon failing to receive a token response
         *
         * @param e an encapsulation of why the request failed
         */
        void onError(Exception e);
    }

    /**
     * Returns the game token asynchronously. In the event that the token is already
     * cached, the listener's "onCompletion" method will be called instantly. Otherwise,
     * the listener will be called when the token is retrieved.
     *
     * In the event of an error, the listener's onError method will be called.
     *
     * @param listener an object of type TokenListener that will be called upon
     * token retrieval or failure.
     */
    public static synchronized void waitForToken(TokenListener listener)
    {
        // getInstance() runs before the null-listener check, so even a null listener goes through
        // the gateway.
        bfgGameTokenManager instance = getInstance();

        if (listener == null) return; // Neither onCompletion nor onError required.

        String serviceId = getGameServiceId();
        if (serviceId == null)
        {
            listener.onError(new Exception("No game service identifier"));
            return;
        }

        // With no request in flight, the cached token or a known failure is reported at once; with
        // a request in flight, the listener is queued.
        if (sInstance.mActiveTokenRequest == null)
        {
            // If we can return a cached token
            String token = getCachedToken();
            if (token != null)
            {
                listener.onCompletion(token);
                return;
            }

            // Otherwise, if we have no token and our environment matches - return an error.
            if (getEnvironmentMatch())
            {
                // A matching environment with no token means the stored token was cleared by an
                // earlier request and never replaced for this environment, so an error is reported
                // instead of a new request.
                listener.onError(new Exception("Token refresh failed"));
                return;
            }

            // Otherwise, no request is active - start one.
            instance.requestToken();
        }

        // A request is active, add ourselves to the queue...
        sInstance.mTokenListeners.add(listener);
    }

    /**
     * @return the game service identifier from the proper settings
     */
    @Nullable
    public static String getGameServiceId()
    {
        // Returns null when the setting is absent; callers treat that as "cannot request a token".
        return bfgSettings.getString("game_service_identifier", null);
    }

    /**
     * @return returns the user's current language and app version as a single string
     */
    private static String getTokenEnvironment()
    {
        // For language "en" and version "2.1" this gives "en_2.1". It is stored alongside the
        // token and compared on every read.
        return bfgUtils.userPreferredLanguage() + "_" + bfgUtils.getAppVersionName();
    }

    /**
     * @return whether the environment of an existing token is the current environment
     */
    private static boolean getEnvironmentMatch()
    {
        // False when no environment has been stored, since equals(null) is false.
        return getTokenEnvironment().equals(bfgSettings.getString("game_service_token_environment", null));
    }

    /**
     * On application resume, check for a valid token, and if no token exists,
     * start a request.
     *
     * @param notification ignored.
     */
    public void notificationAppResume(NSNotification notification)
    {
        // Runs through the "bfg_app_resume" observer registered in initialize(). It does nothing
        // if a token is already usable or a request is already running.
        String token = bfgGameTokenManager.getCachedToken();
        if (token != null) return;

        if (mActiveTokenRequest != null) return;

        requestToken();
    }

    /**
     * Checks if there is an existing token in the token cache. The token will be erased during initialize
     * if the game and OS languages do not match
     *
     * @return the token if it exists.  Returns null if no token exists.
     */
    @Nullable
    public static String getCachedToken()
    {
        if (! getInstance().mInitialized)
            return null;

        if (! getEnvironmentMatch())
            return null;

        // Tokens stored under a different language or app version are ignored rather than deleted.
        return bfgSettings.getString("game_service_token", null);
    }

    /**
     * Flushes token listener queue, informing each listener via success or failure calls depending
     * on the existence of the token.
     */
    private void flushTokenListeners()
    {
        // Under waitForToken's lock, so a listener queued from another thread is either flushed
        // here or finds the request already cleared.
        synchronized (bfgGameTokenManager.class)
        {
            // The token is read once, so every queued listener gets the same result.
            String token = getCachedToken();

            for(TokenListener tokenListener : mTokenListeners)
            {
                if (token == null)
                {
                    tokenListener.onError(new Exception("Token refresh failed"));
                }
                else
                {
                    tokenListener.onCompletion(token);
                }
            }

            // Clear the listeners.
            mTokenListeners.clear();
        }
    }

    /**
     * Performs the actual token request.
     */
    private void requestToken()
    {
        // The stored token is cleared first, so getCachedToken() returns null until a new token
        // arrives.
        bfgSettings.set("game_service_token", null);

        NSNotificationCenter center = NSNotificationCenter.defaultCenter();
        // A retry keeps mActiveTokenRequest set, so the refresh notification is posted only for
        // the first attempt.
        if (mActiveTokenRequest == null && center != null)
            center.postNotification(NSNotification.notificationWithName(REFRESHING_TOKEN_NOTIFICATION, null), 0);

        final String serviceIdentifier = getGameServiceId();
        if (serviceIdentifier == null)
        {
            bfgLog.e(TAG, "Token request failed due to absence of service identifier");
            mActiveTokenRequest = null;
            flushTokenListeners();
            return;
        }

        String storeName = bfgAppUtils.getAppStoreName();
        String store;
        // Any store name other than "amazon" is sent as "play".
        switch (storeName)
        {
            case "amazon":
                store = "amazon";
                break;
            case "google":
            default:
                store = "play";
                break;
        }

        final String locale = bfgUtils.userPreferredLanguage();
        final String versionName = bfgUtils.getAppVersionName();
        // Captured now so the response can be checked against the environment at the time it
        // arrives.
        final String tokenEnvironment = getTokenEnvironment();

        String serviceUrl = bfgSettings.getString("bfg_game_token_service", "https://platform-identity.telvator.com");

        serviceUrl = serviceUrl + "/identity/gameTokens";
        mActiveTokenRequest = new MockableStringRequest(Request.Method.POST, serviceUrl,

                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String data)
                    {
                        // Check that this environment is still valid.
                        if (! getTokenEnvironment().equals(tokenEnvironment))
                        {
                            retryToken();
                            return;
                        }

                        try
                        {
                            JSONObject dict = new JSONObject(data);
                            // getString() throws JSONException when "token" is missing, which
                            // leads to the same retry as malformed JSON.
                            String game_token = dict.getString("token");
                            if (TextUtils.isEmpty(game_token))
                            {
                                bfgLog.e(TAG, "Missing 'token' element from JSON: " + data);
                                retryToken();
                                return;
                            }

                            // The token and its environment are stored together; getCachedToken()
                            // relies on both.
                            bfgSettings.set("game_service_token", game_token);
                            bfgSettings.set("game_service_token_environment", tokenEnvironment);
                            resetRetriesAvailable();
                        }
                        catch (JSONException e)
                        {
                            // Handle exception by retrying...
                            retryToken();
                            return;
                        }

                        // Clearing the active request before flushing lets waitForToken() answer
                        // new callers from the cache.
                        mActiveTokenRequest = null;
                        flushTokenListeners();
                    }
                },

                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        retryToken();
                    }
                })
        {
            @Override
            public byte[] getBody() throws AuthFailureError
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("bundleExternalId", bfgUtils.getAppIdentifier());
                params.put("gameExternalId", serviceIdentifier);
                params.put("languageCode", locale);
                params.put("marketplace", store);
                params.put("version", versionName);
                params.put("platform", "android");

                // String.getBytes() uses the platform default charset, which is UTF-8 on Android
                // and matches the declared content type.
                return new JSONObject(params).toString().getBytes();
            }

            @Override
            public String getBodyContentType()
            {
                return "application/json; charset=utf-8";
            }
        };

        // 2000 ms timeout, and zero Volley retries so the backoff multiplier is unused. Retrying
        // is done only by retryToken().
        mActiveTokenRequest.setRetryPolicy(new DefaultRetryPolicy(TOKEN_REQUEST_TIMEOUT, 0, 0.f)); // No retries
        mActiveTokenRequest.setShouldCache(false);

        mRequestQueue.add(mActiveTokenRequest);
    }

    /**
     * Schedules another requestToken() after TOKEN_RETRY_DELAY while retries remain. The counter
     * is reset only on success. After ten failures in a row, about 100 seconds of delay in total,
     * the request ends: waiting listeners hear onError and a later resume asks again.
     */
    private void retryToken()
    {
        // If it failed, check retries available counter
        if (mRetriesAvailable > 0)
        {
            mRetriesAvailable--;
            // The Handler binds to the current thread's Looper. Here that is the main thread,
            // where the response callbacks run.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    requestToken();
                }
            }, TOKEN_RETRY_DELAY);
        } else
        {
            bfgLog.e(TAG, "No more retries available. Won't retry getting Game Token anymore");
            mActiveTokenRequest = null;
            flushTokenListeners();
        }
    }

    private void resetRetriesAvailable()
    {
        mRetriesAvailable = MAX_RETRIES_ALLOWED;
    }

    static public final String TAG = "bfgGameTokenManager";

    static public final String REFRESHING_TOKEN_NOTIFICATION = "BFGGAMETOKENMANAGER_REFRESHING_TOKEN_NOTIFICATION";

    /**
     * Per-request timeout in milliseconds.
     */
    private static final int TOKEN_REQUEST_TIMEOUT = 2000;

    /**
     * Delay between retries in milliseconds.
     */
    private static final int TOKEN_RETRY_DELAY = 10000;

    public static final int MAX_RETRIES_ALLOWED = 10;

    private static bfgGameTokenManager sInstance;

    private boolean mInitialized = false;

    private MockableStringRequest mActiveTokenRequest = null;

    private List<TokenListener> mTokenListeners = new ArrayList<TokenListener>();

    private int mRetriesAvailable = MAX_RETRIES_ALLOWED;

    private RequestQueue mRequestQueue;

    private static final Gateway sGateway = new Gateway(TAG);
}
