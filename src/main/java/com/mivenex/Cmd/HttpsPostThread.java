/*
 * Opens the URL with HttpURLConnection's default request method, reads the whole body as UTF-8
 * when the status is 200, and then sends one message to the handler in every case, after the
 * connection is disconnected.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches an https URL (query string included) off the UI thread and posts the result to the
 * handler: what 0 with the response text in obj, what -1 on failure.
 */
public class HttpsPostThread extends Thread
{
    private Handler _handler;
    private String _url;

    public HttpsPostThread(Handler handler, String url)
    {
        _handler = handler;
        _url = url;
    }

    @Override
    public void run()
    {
        Message msg = new Message();
        HttpURLConnection conn = null;
        try
        {
            conn = (HttpURLConnection) new URL(_url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Any status other than 200, including other 2xx codes, is reported as failure.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                msg.what = -1;
            }
            else
            {
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int len;
                // A 1024-byte buffer never yields 0, so the loop ends at -1, the end of the
                // stream.
                while ((len = in.read(buf)) > 0)
                    out.write(buf, 0, len);
                in.close();
                msg.what = 0;
                msg.obj = out.toString("UTF-8");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            msg.what = -1;
        }
        finally
        {
            if (conn != null)
                conn.disconnect();
        }
        // Sent from this worker thread; the handler's own looper decides where the result is
        // handled.
        _handler.sendMessage(msg);
    }
}
