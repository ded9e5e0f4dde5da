/*
 * Sends a command over HTTPS on a background thread and routes every outcome to UtilsMsg.process.
 * send builds the request through the inherited request step, adds the TCP JSON body, records it
 * in _req and returns 0 at once. post writes the body, reads the whole reply and maps each failure
 * to an error code.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsMsg;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * HTTPS sender used by Command.sendHttp: posts the same JSON body as the TCP sender to the
 * command URL (Server.getUrl()) and hands the reply to UtilsMsg like ConnTcp does. The request
 * is built as in SendBLE.
 */
public class SendHttps extends SendBLE
{
    @Override
    public int send(String trcd, TreeNode cfg, TreeNode param, int mode, int slot)
    {
        final CmdRequest req = request(trcd, cfg, param, mode, slot);
        req._req     = CmdBuilder.getTcp(trcd, param);

        _req = req;
        // The network call runs off the caller's thread, so the slot learns the result only
        // through UtilsMsg.process, never through the return value.
        new Thread()
        {
            @Override
            public void run()
            {
                post(req);
            }
        }.start();
        return 0;
    }

    static void post(CmdRequest req)
    {
        HttpURLConnection conn = null;
        try
        {
            conn = (HttpURLConnection) new URL(Server.getUrl()).openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(req._timeout);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(req._req.getBytes("UTF-8"));
            out.close();

            // Any status other than 200 is reported as EC0120, like other exceptions; only a
            // connect or read timeout yields EC0121.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                UtilsMsg.process(req, 1, "EC0120");
                return;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[512];
            int len;
            // read returns -1 at end of stream, which ends the loop.
            while ((len = in.read(b)) > 0)
                buf.write(b, 0, len);
            in.close();
            UtilsMsg.process(req, 0, buf.toString("UTF-8"));
        }
        catch (SocketTimeoutException e)
        {
            UtilsMsg.process(req, 1, "EC0121");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            UtilsMsg.process(req, 1, "EC0120");
        }
        finally
        {
            // Runs on every path, including the early return after a non-200 status.
            if (conn != null)
                conn.disconnect();
        }
    }
}
