/*
 * Tests the request path over a real socket: each test points the Server config at a FrameServer
 * on the loopback address, runs a cmdtcp step through CmdHelper, and lets the server record the
 * framed request and answer with queued frames. Replies arrive on other threads and are handed to
 * the main looper, so tests poll with waitFor, which sleeps and idles the looper in turn, instead
 * of a single idle. Caller records finish or fail into _calls and the result tree into _result.
 * The status link test builds a CmdRequest by hand and checks that ConnTcpStatus splits a reply
 * from a device push.
 */
package com.mivenex.Cmd;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivenex.Flow;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Requests to the platform server: a cmdtcp step of a config action builds the request
 * (CmdBuilder), ConnTcp frames it to a tiny server on 127.0.0.1 and reads the framed reply, and
 * SendJson hands the outcome to the run. Also the status link's split of replies and pushes.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnTcpTest
{
    /**
     * A fresh server per test, so queued answers and recorded requests never carry over.
     */
    FrameServer _server;
    final List<String> _calls = new ArrayList<>();
    TreeNode _result;

    @Before
    public void setUp() throws Exception
    {
        // the replies are handed to the main thread through the top activity
        Flow.start();
        _server = new FrameServer();
        useServer(_server.port());
    }

    @After
    public void tearDown() throws Exception
    {
        _server.close();
        Flow.stop();
    }

    @Test
    public void aCmdtcpStepSendsAFramedRequestAndTheReplyFeedsTheRun() throws Exception
    {
        // 300 rounds of three characters make a 900-byte value, well past one 512-byte read, so
        // the reply must be read in several pieces.
        StringBuilder big = new StringBuilder();
        for (int i = 0; i < 300; i++)
            big.append("r").append(i % 10).append("x");
        _server.answer("{\"sys_head\":{\"code\":\"100020\",\"ret_code\":\"000000\",\"ret_msg\":\"\"},"
                + "\"body\":{\"result\":\"" + big + "\"}}");
        TreeNode step = cmdStep("actions.tcmd.query", "01", "100020");
        step.set("fields.name", "Zhang");
        step.set("cache", "tcmd_query");

        CmdHelper.ctrlAction(null, "actions.tcmd.query", new Caller(), -1, "");
        assertTrue(waitFor(() -> !_calls.isEmpty()));

        String body = _server._bodies.get(0);
        // The head is the body's UTF-8 byte length in eight zero-padded digits, e.g. a 57-byte
        // body gives "00000057".
        assertEquals(String.format("%08d", body.getBytes().length), _server._heads.get(0));
        TreeNode req = new TreeNode();
        assertTrue(TreeJson.parse(req, body));
        assertEquals("100020", req.get("sys_head.code"));
        assertEquals("android", req.get("sys_head.chnl"));
        assertFalse(req.get("sys_head.ssn").isEmpty());
        assertEquals("Zhang", req.get("body.name"));
        // the reply is longer than one 512-byte read
        assertEquals("[finish 0]", _calls.toString());
        assertEquals(big.toString(), _result.get("body.result"));
        assertEquals(big.toString(), UtilsApp.gsTxnCache().get("tcmd_query.result"));
    }

    @Test
    public void aRefusedStepEndsTheRunAndShowsTheServersMessage() throws Exception
    {
        _server.answer("{\"sys_head\":{\"code\":\"100020\",\"ret_code\":\"TE0010\",\"ret_msg\":\"No such car\"},\"body\":{}}");
        cmdStep("actions.tcmd.refused", "01", "100020");
        // Only one body reaches the server, so the refused first step keeps this second step from
        // being sent.
        cmdStep("actions.tcmd.refused", "02", "100021");

        CmdHelper.ctrlAction(null, "actions.tcmd.refused", new Caller(), -1, "");
        assertTrue(waitFor(() -> !_calls.isEmpty()));
        assertEquals("[fail 0]", _calls.toString());
        assertEquals("TE0010", UtilsField.getRetCode(_result));
        // The server's ret_msg appears as the text of a shown dialog, found by walking its views.
        assertTrue(waitFor(() -> dialogTexts().contains("No such car")));
        assertEquals(1, _server._bodies.size());
    }

    @Test
    public void aReplyThatIsNotJsonOrNoServerFailsTheStep() throws Exception
    {
        // An HTML reply cannot be parsed as JSON and fails the step with EC0150.
        _server.answer("<html>busy</html>");
        cmdStep("actions.tcmd.garbled", "01", "100020");
        CmdHelper.ctrlAction(null, "actions.tcmd.garbled", new Caller(), -1, "");
        assertTrue(waitFor(() -> !_calls.isEmpty()));
        assertEquals("[fail 0]", _calls.toString());
        assertEquals("EC0150", UtilsField.getRetCode(_result));

        // nothing listens: every address is tried, then the step fails with EC0124
        _calls.clear();
        // Binding port 0 and closing the socket gives a port with nothing listening on it.
        ServerSocket gone = new ServerSocket(0);
        gone.close();
        useServer(gone.getLocalPort());
        CmdHelper.ctrlAction(null, "actions.tcmd.garbled", new Caller(), -1, "");
        assertTrue(waitFor(() -> !_calls.isEmpty()));
        assertEquals("[fail 0]", _calls.toString());
        assertEquals("EC0124", UtilsField.getRetCode(_result));
    }

    @Test
    public void aLostSessionEndsTheLoginAndTheRunWithoutAnAnswer() throws Exception
    {
        // A logged-in session is set up so the SE1001 reply has a login to end.
        UtilsApp.gsRuntime().set("uid", "10001");
        UtilsApp.gsRuntime().set("ssk", "tcmdssk");
        UtilsField.setLogin(1);
        assertEquals(1, UtilsField.login());
        _server.answer("{\"sys_head\":{\"code\":\"100020\",\"ret_code\":\"SE1001\",\"ret_msg\":\"\"},\"body\":{}}");
        cmdStep("actions.tcmd.session", "01", "100020");

        CmdHelper.ctrlAction(null, "actions.tcmd.session", new Caller(), -1, "");
        // Read right after ctrlAction, _seq is this run's slot, still held while the request is
        // out.
        int slot = CmdHelper._seq;
        assertTrue(CmdHelper.hasSlot(slot));
        assertTrue(waitFor(() -> UtilsField.uid().isEmpty()));
        // give a late answer the time to arrive
        waitFor(() -> false);
        assertEquals("[]", _calls.toString());
        assertFalse(CmdHelper.hasSlot(slot));
        assertTrue(UtilsField.login() <= 0);
    }

    @Test
    public void theStatusLinkGivesTheFrameAfterARequestToItAndOtherFramesToTheDevices() throws Exception
    {
        UtilsApp.getDevices().node("d1").set("tid", "T1");
        UtilsApp.getCfg().set("tid", "T1");
        // Both frames go out in one write: the reply to 202110 and then a 203100 push for device
        // T1.
        _server.answer("{\"sys_head\":{\"code\":\"202110\",\"ret_code\":\"000000\"},\"body\":{}}",
                "{\"sys_head\":{\"code\":\"203100\",\"ret_code\":\"000000\"},"
                        + "\"body\":{\"tid\":\"T1\",\"gsmol\":\"1\",\"sdt\":\"1700000000\"}}");
        final List<String> replies = new ArrayList<>();
        CmdRequest req = new CmdRequest();
        req._domain = "127.0.0.1";
        req._port = _server.port();
        req._req = CmdBuilder.getTcp("202110", new TreeNode());
        // Replies are posted to this main-looper handler with arg1 and the request carrying its
        // _rsp text.
        req._h = new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                replies.add(msg.arg1 + " " + ((CmdRequest) msg.obj)._rsp);
            }
        };

        ConnTcpStatus conn = new ConnTcpStatus();
        conn.putRequest(req);
        // Waiting for the push's sdt on device T1 proves both frames were read before the counts
        // are checked.
        assertTrue(waitFor(() -> UtilsField.getDevice("T1").get("lloc.sdt").equals("1700000000")));
        // Only the reply to the request reaches the handler; the push goes to the device tree
        // instead.
        assertEquals(1, replies.size());
        assertTrue(replies.get(0).startsWith("0 {\"sys_head\":{\"code\":\"202110\""));
        assertTrue(conn.checkConnect());
        conn.close();
    }

    /**
     * Server.init gets the loopback address as both domain and ip, the given port and a 3000 ms
     * timeout.
     */
    static void useServer(int port)
    {
        TreeNode srv = new TreeNode();
        srv.set("domain", "127.0.0.1");
        srv.set("ip", "127.0.0.1");
        srv.set("portcmd", "" + port);
        srv.set("timeout", "3000");
        Server.init(srv);
    }

    /** Adds a cmdtcp step with the code to the named action of the app config. */
    static TreeNode cmdStep(String action, String key, String code)
    {
        TreeNode step = UtilsApp.gsAppCfg().node(action + ".steps." + key);
        step.set("type", "cmdtcp");
        step.set("code", code);
        return step;
    }

    /** Lets the main looper run while the other threads answer, until cond holds or 5 s pass. */
    static boolean waitFor(BooleanSupplier cond) throws InterruptedException
    {
        // Up to 100 rounds, each sleeping 20 ms of real time and advancing the looper by 50 ms, so
        // the 5 s is looper time.
        for (int i = 0; i < 100 && !cond.getAsBoolean(); i++)
        {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return cond.getAsBoolean();
    }

    static List<String> dialogTexts()
    {
        List<String> out = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs())
            texts(d.getWindow().getDecorView(), out);
        return out;
    }

    /**
     * Collects the text of every TextView under v, depth first, so nested dialog layouts are
     * searched.
     */
    static void texts(View v, List<String> out)
    {
        if (v instanceof TextView)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /**
     * Inner so it writes this test's _calls and _result; beginExecute and endExecute are not
     * asserted on.
     */
    class Caller implements IAction.Delegate
    {
        public void beginExecute(int code, TreeNode data)
        {
        }

        public void finishExecute(int code, TreeNode data)
        {
            _calls.add("finish " + code);
            _result = data;
        }

        public void exceptinExecute(int code, TreeNode data)
        {
            _calls.add("fail " + code);
            _result = data;
        }

        public void endExecute(int code, TreeNode data)
        {
            _calls.add("end " + code);
        }
    }
}
