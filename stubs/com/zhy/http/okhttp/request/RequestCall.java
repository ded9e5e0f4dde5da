// Stand-in for the com.zhy.http.okhttp library (request execution), written for this project; the HTTP work is done by okhttp3.
package com.zhy.http.okhttp.request;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.StringCallback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A built GET request. execute() sends it in the background and reports on the main thread:
 * onResponse with the body for a 2xx answer, onError otherwise (with the response when there is
 * one). The request id is always 0. All requests share one OkHttpClient.
 */
public class RequestCall
{
    private static final OkHttpClient sClient = new OkHttpClient();
    private static final Handler sMain = new Handler(Looper.getMainLooper());
    private final String mUrl;

    public RequestCall(String url)
    {
        mUrl = url;
    }

    public void execute(final StringCallback callback)
    {
        final Call call;
        try
        {
            call = sClient.newCall(new Request.Builder().url(mUrl).build());
        }
        catch (final IllegalArgumentException e)
        {
            sMain.post(new Runnable()
            {
                @Override
                public void run()
                {
                    callback.onError(null, null, e, 0);
                }
            });
            return;
        }
        call.enqueue(new Callback()
        {
            @Override
            public void onFailure(final Call c, final IOException e)
            {
                sMain.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        callback.onError(c, null, e, 0);
                    }
                });
            }

            @Override
            public void onResponse(final Call c, final Response response)
            {
                String body = null;
                Exception error = null;
                try
                {
                    if (response.isSuccessful())
                    {
                        body = response.body().string();
                    }
                    else
                    {
                        error = new IOException("request failed, response code is: " + response.code());
                    }
                }
                catch (IOException e)
                {
                    error = e;
                }
                finally
                {
                    response.close();
                }
                final String text = body;
                final Exception failure = error;
                sMain.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (failure == null)
                        {
                            callback.onResponse(text, 0);
                        }
                        else
                        {
                            callback.onError(c, response, failure, 0);
                        }
                    }
                });
            }
        });
    }
}
