// Stand-in for the com.zhy.http.okhttp library (GET request builder), written for this project.
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

/**
 * Collects the URL of a GET request.
 */
public class GetBuilder
{
    private String mUrl;

    public GetBuilder url(String url)
    {
        mUrl = url;
        return this;
    }

    public RequestCall build()
    {
        return new RequestCall(mUrl);
    }
}
