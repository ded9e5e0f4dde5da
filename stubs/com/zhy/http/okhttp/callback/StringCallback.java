// Stand-in for the com.zhy.http.okhttp library (text response callback), written for this project.
package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Receives the outcome of a request as text; called on the main thread.
 */
public abstract class StringCallback
{
    public abstract void onError(Call call, Response response, Exception e, int id);

    public abstract void onResponse(String response, int id);
}
