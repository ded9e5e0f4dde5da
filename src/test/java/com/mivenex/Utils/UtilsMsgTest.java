/*
 * Tests how UtilsMsg.process delivers a request's outcome. A JSON reply reaches the request's
 * CmdHelper slot as the parsed request node, and a reply that is not JSON arrives as EC0150. A
 * transport error is stored in the request's _code and delivered to the slot as a node that
 * carries the code. When the request has a Handler, that handler gets the outcome and the slot
 * gets nothing. Each test registers a slot through slot(), runs the main looper with idle(), and
 * then checks got.
 */
package com.mivenex.Utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.Command;
import com.mivenex.Cmd.IAction;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Reply processing: UtilsMsg.process hands a platform reply or a transport error to the request's
 * handler or, without one, to its CmdHelper slot; response answers a slot with a return code.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsMsgTest
{
    /**
     * Every node passed to the slot's finishExecute, in delivery order; the error nodes in the
     * tests arrive here as well.
     */
    final List<TreeNode> got = new ArrayList<>();
    /**
     * Kept so that end() can delete the slot this test registered.
     */
    int slot;

    int slot()
    {
        // Only finishExecute records anything, so got shows exactly which deliveries reached the
        // slot.
        slot = CmdHelper.getSlot(new IAction.Delegate()
        {
            public void beginExecute(int code, TreeNode data)
            {
            }

            public void finishExecute(int code, TreeNode data)
            {
                got.add(data);
            }

            public void exceptinExecute(int code, TreeNode data)
            {
            }

            public void endExecute(int code, TreeNode data)
            {
            }
        }, false);
        return slot;
    }

    static void idle()
    {
        // Runs the queued main-looper work, so the asserts read got or msgs only after the
        // deliveries have run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void end()
    {
        // Removes the registered slot so that a later test's slot starts without it.
        CmdHelper.delSlot(slot);
    }

    @Test
    public void replyReachesTheSlotParsedOrAsEC0150()
    {
        CmdRequest req = new CmdRequest();
        req._slot = slot();
        // Error type 0 with a JSON body: the node delivered is req._trecv, with req_rsp set to "1"
        // and body.tid read from the reply.
        UtilsMsg.process(req, 0, "{\"sys_head\":{\"ret_code\":\"000000\"},\"body\":{\"tid\":\"T1\"}}");
        idle();
        assertEquals(1, got.size());
        TreeNode recv = got.get(0);
        assertSame(req._trecv, recv);
        assertEquals("1", recv.get("req_rsp"));
        assertEquals("T1", recv.get("body.tid"));
        assertTrue(UtilsField.getSucceed(recv, 1));

        // A body that does not parse becomes ret code EC0150, and no req_rsp is set.
        UtilsMsg.process(req, 0, "<html>busy</html>");
        idle();
        TreeNode bad = got.get(1);
        assertEquals("EC0150", UtilsField.getRetCode(bad));
        assertFalse(bad.has("req_rsp"));
        assertFalse(UtilsField.getSucceed(bad, 0));
        // no reply at all counts as success only for typ 0
        assertTrue(UtilsField.getSucceed(null, 0));
        assertFalse(UtilsField.getSucceed(null, 1));
    }

    @Test
    public void transportErrorAnswersTheSlotWithItsCode()
    {
        CmdRequest req = new CmdRequest();
        req._slot = slot();
        req._mode = 0;
        // The same request is sent twice with different modes; only the MODE_SILENT call's node
        // gets invoke_show_alert "1".
        UtilsMsg.process(req, 1, "EC0121");
        req._mode = Command.MODE_SILENT;
        UtilsMsg.process(req, 1, "EC0122");
        idle();
        // _code is overwritten by each error, so it holds the last one.
        assertEquals("EC0122", req._code);
        assertEquals(2, got.size());
        assertEquals("EC0121", UtilsField.getRetCode(got.get(0)));
        // the message is looked up from the code (the code itself without a text)
        assertEquals("EC0121", UtilsField.getRetMsg(got.get(0)));
        assertFalse(got.get(0).has("invoke_show_alert"));
        assertEquals("EC0122", UtilsField.getRetCode(got.get(1)));
        assertEquals("1", got.get(1).get("invoke_show_alert"));

        // a message already on the node is kept
        TreeNode n = new TreeNode();
        n.set("sys_head.ret_msg", "kept");
        UtilsField.setRetCode(n, "EC0124");
        assertEquals("kept", UtilsField.getRetMsg(n));
    }

    @Test
    public void handlerGetsTheRequestOnReplyAndTheCodeOnError()
    {
        final List<Message> msgs = new ArrayList<>();
        CmdRequest req = new CmdRequest();
        req._slot = slot();
        req._h = new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                Message m = new Message();
                // Copied because the looper recycles the Message once handleMessage returns.
                m.copyFrom(msg);
                msgs.add(m);
            }
        };
        UtilsMsg.process(req, 0, "{\"a\":\"1\"}");
        UtilsMsg.process(req, 3, "EC0120");
        idle();
        assertEquals(2, msgs.size());
        // arg1 is the error type: 0 with the request as obj, and later 3 with the code string as
        // obj.
        assertEquals(0, msgs.get(0).arg1);
        assertSame(req, msgs.get(0).obj);
        assertEquals("{\"a\":\"1\"}", req._rsp);
        assertEquals(3, msgs.get(1).arg1);
        assertEquals("EC0120", msgs.get(1).obj);
        assertEquals("EC0120", req._code);
        // the slot is left to the handler
        assertTrue(got.isEmpty());
    }
}
