/*
 * Keeps one status socket open across requests. send is synchronized: when the link is down it
 * closes the old socket, tries the hosts in order and starts a reader thread bound to the new
 * socket, then stores the request as pending and writes its frame. The reader treats the first
 * frame after a request as that request's reply (UtilsMsg.process with code 0) and hands every
 * other frame to SendTcpStatus.addMsg as a push. A failed connect reports code 1 with "EC0120" and
 * writes nothing.
 */
package com.mivenex.Cmd;

import android.util.Log;

import com.mivenex.Utils.UtilsMsg;

import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Locale;

/**
 * The persistent status TCP connection. Requests use the same framing as ConnTcp (8-digit length,
 * then the body) and the same address order (domain, domain2, domain3, ip). The connection stays
 * open: the frame that follows a request is its reply (through UtilsMsg), every other frame is a
 * server push handed to SendTcpStatus.addMsg.
 */
public class ConnTcpStatus
{
    /**
     * Volatile because the reader thread compares its own socket against this field; replacing or
     * clearing it ends the old reader's loop.
     */
    private volatile Socket _client;
    private PrintWriter _out;
    private InputStream _in;
    /**
     * Holds only the latest request sent; whatever frame is read next is given to the request
     * stored here.
     */
    private volatile CmdRequest _req;

    public boolean checkConnect()
    {
        Socket client = _client;
        return client != null && client.isConnected() && !client.isClosed();
    }

    /**
     * The field is cleared before closing, so the reader sees its socket is no longer current and
     * does not close again; errors from close are ignored.
     */
    public void close()
    {
        Socket client = _client;
        _client = null;
        _req = null;
        if (client != null)
        {
            try
            {
                client.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Returns at once; connecting and writing run on a new thread.
     */
    public void putRequest(final CmdRequest req)
    {
        new Thread()
        {
            @Override
            public void run()
            {
                send(req);
            }
        }.start();
    }

    synchronized void send(CmdRequest req)
    {
        if (!checkConnect())
        {
            close();
            if (!connect(req))
            {
                Log.i("lzhTcpSt", "connect faild");
                UtilsMsg.process(req, 1, "EC0120");
                return;
            }
            // Captured here so the reader stays tied to this socket and stream even if a later
            // send reconnects and replaces the fields.
            final Socket client = _client;
            final InputStream in = _in;
            new Thread()
            {
                @Override
                public void run()
                {
                    read(client, in);
                }
            }.start();
        }

        _req = req;
        // The length counts the bytes of the body in the default charset, e.g. a 42-byte body
        // gives "00000042".
        String reqhead = String.format(Locale.getDefault(), "%08d", req._req.getBytes().length);
        _out.print(reqhead);
        _out.print(req._req);
        _out.flush();
    }

    boolean connect(CmdRequest req)
    {
        // An empty domain2 falls back to the ip, so the ip may be tried twice.
        if (req._domain2.isEmpty())
            req._domain2 = req._ip;

        String[] hosts = {req._domain, req._domain2, req._domain3, req._ip};
        for (String host : hosts)
        {
            if (host == null || host.isEmpty())
                continue;
            try
            {
                Socket client = new Socket();
                // Each host gets 3 seconds to connect; the first host that succeeds is used and
                // the rest are skipped.
                client.connect(new InetSocketAddress(InetAddress.getByName(host), req._port), 3000);
                _out = new PrintWriter(client.getOutputStream(), true);
                _in = client.getInputStream();
                _client = client;
                Log.i("lzhTcpSt", "connect success " + host);
                return true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Reads frames until the connection ends or is replaced; a body longer than 1 MB, like in
     * ConnTcp, ends it.
     */
    void read(Socket client, InputStream in)
    {
        byte[] head = new byte[8];
        try
        {
            while (client == _client)
            {
                if (!readFully(in, head, 8))
                    break;
                // A header that is not all digits throws, which the catch below turns into the end
                // of the connection.
                int len = Integer.parseInt(new String(head, 0, 8));
                // 512 * 2048 = 1,048,576 bytes.
                if (len > 512 * 2048)
                    break;
                byte[] body = new byte[len];
                if (!readFully(in, body, len))
                    break;

                String text = new String(body, 0, len);
                // Taken and cleared at once so only one frame is counted as the reply; later
                // frames become pushes.
                CmdRequest req = _req;
                _req = null;
                if (req != null)
                {
                    UtilsMsg.process(req, 0, text);
                }
                else
                {
                    CmdRequest push = new CmdRequest();
                    push._rsp = text;
                    SendTcpStatus.addMsg(push);
                }
            }
        }
        catch (Exception e)
        {
            Log.i("lzhTcpSt", "read " + e.toString());
        }

        // A reader whose socket was already replaced leaves the new connection open.
        if (client == _client)
            close();
    }

    static boolean readFully(InputStream in, byte[] buf, int len) throws Exception
    {
        int total = 0;
        while (total < len)
        {
            // read may return fewer bytes than asked, so it loops until len; -1 means the stream
            // ended inside a frame.
            int ret = in.read(buf, total, len - total);
            if (ret < 0)
                return false;
            total += ret;
        }
        return true;
    }
}
