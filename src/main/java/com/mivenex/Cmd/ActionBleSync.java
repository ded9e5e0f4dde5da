package com.mivenex.Cmd;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Utils.DbUtil;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.MyDatabaseHelper;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

/**
 * Syncs what happened over BLE to the server, the way ActionTrackSync syncs track points: each
 * control request sent to the box, each confirmation (optionally with a value) and each status
 * change is stored in the database's BLE control table (DbUtil.addCtrl), then the rows are sent
 * one at a time over the track connection and a row is removed (DbUtil.delBleCtrl) once the
 * server confirms it by body.id or refuses it; a row without an answer stays for the next try.
 * A row is a flat packet of transaction TRCD (as a track point is one of 311101), the command's
 * code in cmd.
 */
public class ActionBleSync
{
    static final String TRCD = "311102";
    static long _seq = 0;
    static boolean _sending = false;

    public static void addCtrl(CmdRequest req)
    {
        add("ctrl", req._trcd, "");
    }

    public static void addResponse(String trcd)
    {
        add("rsp", trcd, "");
    }

    public static void addResponse(String trcd, String value)
    {
        add("rsp", trcd, value);
    }

    public static void addStatus(String trcd)
    {
        add("st", trcd, "");
    }

    static synchronized void add(String act, String trcd, String value)
    {
        long now = System.currentTimeMillis();
        // The id is the milliseconds plus a 4-digit counter that wraps every 10000 rows, e.g. now
        // 1234567890123 and _seq 12 give "12345678901230012". With 13-digit milliseconds all ids
        // are the same width, so "id asc" follows creation order.
        String id = "" + now + String.format("%04d", _seq++ % 10000);

        TreeNode node = new TreeNode();
        node.set("id", id);
        node.set("uid", UtilsField.uid());
        node.set("tid", UtilsField.tid());
        node.set("act", act);
        node.set("trcd", TRCD);
        node.set("cmd", trcd);
        node.set("value", value);
        // tdt is in seconds, while the id uses milliseconds.
        node.set("tdt", "" + now / 1000);
        node.set("distribute", Distribute.distribute());

        // Sending starts only when no row is in flight; otherwise the reply handler reaches the
        // new row after the current one.
        if (DbUtil.getInstance().addCtrl(id, node.saveJson()) > 0 && !_sending)
            send();
    }

    /**
     * Sends the oldest stored row; the reply handler sends the next one. Only one row is in
     * flight at a time.
     */
    static synchronized void send()
    {
        // Cleared first, so an empty table or a failed query leaves the sync idle and the next add
        // can start it again.
        _sending = false;
        Cursor c = null;
        try
        {
            MyDatabaseHelper db = DbUtil.getDatabase();
            c = db.query("blectrl", new String[]{"id", "cmd"}, null, null, null, null, "id asc", "1");
            if (c.moveToNext())
            {
                CmdRequest req = new CmdRequest();
                req._keys = new TreeNode();
                req._keys.set("id", c.getString(c.getColumnIndex("id")));
                req._req = c.getString(c.getColumnIndex("cmd"));
                TreeNode row = new TreeNode();
                TreeJson.parse(row, req._req);
                req._trcd = row.get("trcd");
                // Slot 0 names no delegate; the reply comes back to hCall through _h instead.
                req._slot = 0;
                req._mode = Command.MODE_SILENT;
                req._ip = Server.getIp();
                req._domain = Server.getDomain();
                req._domain2 = Server.getDomain2();
                req._domain3 = Server.getDomain3();
                req._port = Server.getPortTrack();
                req._timeout = Server.getTimeout();
                req._expire = System.currentTimeMillis() + req._timeout;
                req._h = hCall;

                _sending = true;
                ConnTcpTrack.putRequest(req);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (c != null)
                c.close();
        }
    }

    static Handler hCall = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            boolean next = false;
            if (msg.arg1 == 0)
            {
                CmdRequest req = (CmdRequest) msg.obj;
                TreeNode recv = new TreeNode();
                if (req._rsp.length() > 0 && TreeJson.parse(recv, req._rsp))
                {
                    boolean ok = recv.get("sys_head.ret_code").equals("000000") || recv.get("sys_head.status").equals("S");
                    // On success the server names the stored row in body.id; on a refusal this
                    // request's own row is dropped, so a refused row is not sent again.
                    String id = ok ? recv.get("body.id") : req._keys.get("id");
                    // A failed send, an unparsable reply or an empty id leaves the row stored and
                    // stops the chain until the next add.
                    next = !id.isEmpty() && DbUtil.getInstance().delBleCtrl(id) > 0;
                }
            }

            // Cleared under the class lock, because add and send read and set the flag under the
            // same lock.
            synchronized (ActionBleSync.class)
            {
                _sending = false;
            }
            if (next)
                send();
        }
    };
}
