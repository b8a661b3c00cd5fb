package com.telvator.bfglib.bfgnetworking;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

/**
 * A Volley string request that callers can subclass to change its body.
 */
public class MockableStringRequest extends StringRequest {
    public MockableStringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }
}
