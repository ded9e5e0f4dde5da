package com.mivenex.Cmd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A tiny server for the tests on 127.0.0.1 at a free port, speaking the app's TCP framing: it
 * reads each request (8-digit length, then the body), writes down the length text and the body,
 * and answers with the next queued bytes (nothing when the queue is empty).
 */
final class FrameServer
{
    final ServerSocket _ss;
    final List<String> _heads = Collections.synchronizedList(new ArrayList<String>());
    final List<String> _bodies = Collections.synchronizedList(new ArrayList<String>());
    final ConcurrentLinkedQueue<byte[]> _answers = new ConcurrentLinkedQueue<>();

    FrameServer() throws IOException
    {
        _ss = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread()
        {
            @Override
            public void run()
            {
                // One connection at a time: a second client waits in the backlog until the first
                // one closes.
                while (!_ss.isClosed())
                {
                    // After close(), accept throws. The exception is dropped, and the isClosed
                    // test ends the loop.
                    try (Socket s = _ss.accept())
                    {
                        serve(s.getInputStream(), s.getOutputStream());
                    }
                    catch (IOException e)
                    {
                    }
                }
            }
        };
        // A daemon thread, so a server left open never keeps the JVM running.
        t.setDaemon(true);
        t.start();
    }

    int port()
    {
        return _ss.getLocalPort();
    }

    void close() throws IOException
    {
        _ss.close();
    }

    /** Queues the answer to the next request: the given frames, one after the other. */
    void answer(String... bodies)
    {
        StringBuilder sb = new StringBuilder();
        for (String body : bodies)
            sb.append(String.format("%08d", body.getBytes(StandardCharsets.UTF_8).length)).append(body);
        _answers.add(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    void serve(InputStream in, OutputStream out) throws IOException
    {
        while (true)
        {
            byte[] head = read(in, 8);
            // The client closed the connection, so this connection ends.
            if (head == null)
                return;
            String len = new String(head, StandardCharsets.US_ASCII);
            byte[] body = read(in, Integer.parseInt(len));
            _heads.add(len);
            _bodies.add(new String(body, StandardCharsets.UTF_8));
            // One queued answer per request. With the queue empty, the request stays unanswered
            // and the connection stays open.
            byte[] answer = _answers.poll();
            if (answer != null)
            {
                out.write(answer);
                out.flush();
            }
        }
    }

    /**
     * Returns exactly len bytes, or null if the stream ends first; any part already read is then
     * dropped.
     */
    static byte[] read(InputStream in, int len) throws IOException
    {
        byte[] buf = new byte[len];
        int total = 0;
        while (total < len)
        {
            int n = in.read(buf, total, len - total);
            if (n < 0)
                return null;
            total += n;
        }
        return buf;
    }
}
