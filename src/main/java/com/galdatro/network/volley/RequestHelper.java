/*
 * Sends form POST requests to paths under one base address and reports the body or the error
 * through a single ResponseListener. Every instance shares one Volley queue, which is created on
 * first use.
 */
package com.galdatro.network.volley;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.Map;

/**
 * Sends requests to one server through a request queue that the whole app shares.
 */
public class RequestHelper {
    /**
     * This field is static and built from the application context, so it outlives any activity
     * that is passed in and every helper reuses it.
     */
    private static RequestQueue requestQueue;
    private final String domain;

    public RequestHelper(String domain) {
        this.domain = domain;
    }

    /**
     * synchronized stops two threads that both find the queue null from each building one.
     */
    private static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * Posts params as form fields, with headers as request headers, to domain + path.
     */
    public void post(Context context, String path, ResponseListener responseListener, final Map<String, String> params, final Map<String, String> headers) {
        // The same listener serves as both the success and the error callback; domain and path are
        // joined as they are, so one of them has to supply the slash between them.
        StringRequest request = new StringRequest(Request.Method.POST, domain + path, responseListener, responseListener) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }
        };
        getRequestQueue(context).add(request);
    }
}
