package com.galdatro.network.volley;

import com.android.volley.Response;

/**
 * Receives a request's body as text (onResponse) or its VolleyError (onErrorResponse).
 */
public interface ResponseListener extends Response.Listener<String>, Response.ErrorListener {
}
