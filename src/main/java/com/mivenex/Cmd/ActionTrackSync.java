/*
 * Queues location fixes in the local gpslog table and uploads them one row at a time over
 * ConnTcpTrack with trcd 311101. addPoint filters fixes, stores each accepted one as a JSON row,
 * and calls send. send uses a shared lock and timestamp to limit overlapping uploads, then runs
 * interSend on a fresh instance, which queues the oldest row. When the reply is successful and
 * returns that row's skey, hCall deletes the row and calls interSend again, so the queue drains
 * row by row. Last-point state and the lock are static and shared by all instances.
 */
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
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.IViewCreator;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ActionTrackSync implements IAction, IAction.Delegate, ICommand {
    protected TreeNode _cfg;
    protected int _slot;
    protected int _vid;
    protected IViewCreator _proc;
    protected TreeNode recv;
    protected static String[] _cmds;

    /**
     * _req holds the most recently queued or answered request.
     */
    static TreeNode _lcmd = new TreeNode();
    CmdRequest _req = new CmdRequest();

    static int _spos;       //发送位置
    static int _seq = 1;
    static int _retry;      //重试次数
    static int _step = 0;   //消息发出序列号
    /**
     * Shared by all instances: send takes it with tryLock and interSend releases it.
     */
    private static Lock _lock = new ReentrantLock();

    /**
     * Last accepted fix (time in seconds, position, heading), used to filter new points.
     */
    static long _tdt;
    static double _lat;
    static double _lng;
    static float _dir;

    public static void addPoint(double lat, double lng, int dir) {
        long now = System.currentTimeMillis()/1000;
        //是否开启上报
        if(UtilsApp.getAcct().get("work_order").equals("0"))
            return;

        // Drops a fix less than 15 s after the previous one unless the heading changed by 12 or
        // more; e.g. 10 s later with dir 95 against 100 is dropped, while dir 120 passes to the
        // position check.
        if(now - _tdt < 15 && Math.abs(dir-_dir) < 12)
            return;

        // Drops a fix whose latitude and longitude both moved less than 1e-6 degrees, regardless
        // of elapsed time.
        if(Math.abs(lat - _lat) < 1e-6 && Math.abs(lng - _lng) < 1e-6)
            return;

        // State is updated only after both filters pass, so dropped fixes never move the reference
        // point.
        _lat = lat;
        _lng = lng;
        _dir = dir;
        _tdt = now;

        TreeNode node = new TreeNode();
        node.set("uid", UtilsField.uid());
        node.set("lng", "" + lng);
        node.set("lat", "" + lat);
        node.set("dir", "" + dir);
        node.set("tdt", "" + now);
        node.set("trcd", "311101");
        node.set("distribute", Distribute.distribute());

        String msg = node.toJson();
        // The row is keyed by the timestamp in seconds, and an upload starts only if the insert
        // reports at least one row.
        if(DbUtil.getInstance().addGpsLog("" + now, msg) > 0)
            send();
    }

    static long _t = 0;
    /**
     * Returns -1 only when the lock is busy and the previous send was under 60 s ago. If the lock
     * is busy but that send is at least 60 s old, the upload still proceeds without holding the
     * lock.
     */
    static int send() {
        long now = System.currentTimeMillis()/1000;
        if(!_lock.tryLock() && now - _t < 60) {
            return -1;
        }
        _t = now;

        // A fresh instance is used so the reply reaches that instance's own hCall.
        ActionTrackSync her = new ActionTrackSync();
        her.interSend();
        return 0;
    }

    void interSend() {
        //向服务器发单条,svc:311101
        String key;
        String val;

        MyDatabaseHelper dbHelp = DbUtil.getDatabase();
        Cursor c = null;
        try  {
            // Oldest row first (skey ascending) with limit "1", so the loop body runs at most once
            // per call.
            c = dbHelp.query("gpslog", new String[]{"skey", "val"}, null, null,
                    null, null,"skey asc", "1");

            while(c.moveToNext()) {
                val = c.getString(c.getColumnIndex("val"));
                key = c.getString(c.getColumnIndex("skey"));

                CmdRequest req = new CmdRequest();

                req._keys = new TreeNode();
                req._keys.set("skey", key);

                req._cfg = null;

                req._trcd = "311101";
                req._slot = 0;
                req._ret = 999;

                req._ip = Server.getIp();
                req._domain = Server.getDomain();
                req._domain2 = Server.getDomain2();
                req._domain3 = Server.getDomain3();
                req._port = Server.getPortTrack();

                req._timeout = Server.getTimeout();
                req._expire =  System.currentTimeMillis() + req._timeout;

                req._mode = 0;
                // The reply is delivered to hCall on the main looper.
                req._h = hCall;

                req._req = val;
                //如果发送包为空，直接返回
                if(req._req.isEmpty()) {
                    //一定要释放锁啊
                    _lock.unlock();
                    return;
                }
                ConnTcpTrack.putRequest(req);

                _req = req;
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if(c != null)
                c.close();
        }

        // interSend can also run from execute or hCall without holding the lock; unlocking a
        // ReentrantLock the thread does not own throws IllegalMonitorStateException, hence the
        // check.
        if(((ReentrantLock)_lock).isHeldByCurrentThread()) {
            try {
                _lock.unlock();
            } catch(Exception e){}
        }
    }

    public int send(String name, TreeNode stack, TreeNode cfgt, int slot, int ret) {
        return 0;
    }

    public void onRequestCompleted(int retcode, String errMsg) {
    }

    /**
     * Uploads the oldest row directly, without the tryLock throttling in send.
     */
    public int execute(TreeNode stack, TreeNode cfg, TreeNode vars, int slot, int update_select) {
        //向服务器发单条,svc:311101
        interSend();
        return 0;
    }

    public void finish(TreeNode stack, TreeNode vars) {

    }

    @Override
    public void setDelegate(Delegate d) {

    }

    @Override
    public void beginExecute(int retcode, TreeNode datas) {

    }

    /**
     * Reports the result to the slot and then frees it; exceptinExecute does the same.
     */
    @Override
    public void finishExecute(int retcode, TreeNode datas) {
        CmdHelper.sendMessage(_slot, retcode, datas);
        CmdHelper.delSlot(_slot);

    }

    @Override
    public void endExecute(int retcode, TreeNode datas) {

    }

    @Override
    public void exceptinExecute(int retcode, TreeNode datas) {
        CmdHelper.sendMessage(_slot, retcode, datas);
        CmdHelper.delSlot(_slot);
    }

    public String type() {
        return "fldcmp";
    }

    //发送消息回调处理
    public Handler hCall = new Handler(Looper.getMainLooper()) {
        // arg1 0 means obj is the completed request. Success needs ret_code "000000" or status
        // "S", plus a non-empty body skey whose row is actually deleted. Only then does the next
        // row go out; any other outcome stops the chain and leaves the row stored for a later
        // send. An exception reports -1 to the slot.
        public void handleMessage(Message msg) {
            // recv is reused across replies on this instance and cleared before each parse.
            if(recv == null)
                recv = new TreeNode();
            else
                recv.clear();
            boolean flag = false;

            try {
                if(msg.arg1 == 0) {
                    _req = (CmdRequest)msg.obj;
                    _req._trecv = recv;
                    //如果有返回消息，且通信处理没有报错，则调下一个命令，否则中断处理！
                    if(_req._rsp.length() > 0) {
                        if(TreeJson.parse(recv, _req._rsp)) {
                            if(recv.get("sys_head.ret_code").equals("000000") ||
                                    recv.get("sys_head.status").equals("S")) {      //服务器成功响应
                                TreeNode body = recv.node("body");
                                String skey = body.get("skey");
                                if(!skey.isEmpty() && DbUtil.getInstance().delGpsLog(skey) > 0) {
                                    flag = true;
                                }
                            }
                        }
                    }
                }
            }catch(Exception e) {
                (e).printStackTrace();
                //报错退出
                CmdHelper.sendMessage(_slot, -1, null);
            }

            if(flag)
                interSend();
        }
    };
}
