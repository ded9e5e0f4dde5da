// Stand-in for the com.zhy.http.okhttp library (okhttputils entry point), written for this project; the HTTP work is done by okhttp3.
package com.zhy.http.okhttp;

import com.zhy.http.okhttp.builder.GetBuilder;

/**
 * Entry point for requests.
 */
public class OkHttpUtils
{
    /** Starts a GET request. */
    public static GetBuilder get()
    {
        return new GetBuilder();
    }
}
