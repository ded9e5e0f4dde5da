package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.export.UtilsDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Entry point of the command machinery: the step type registry, the slots through which steps
 * and transports report back to their caller, and the calls that start an action list on a new
 * CmdInvoker. Results are delivered on the main looper, so senders may call from any thread.
 */
public class CmdHelper
{
    /**
     * Message kinds of _handler: the what field picks finishExecute, finishExecute with the dialog
     * hidden, or endExecute.
     */
    static final int MSG_FINISH = 0;
    static final int MSG_FINISH_HIDE = 1;
    static final int MSG_END = 2;

    static TreeMap<String, Class> _actions = new TreeMap<>();
    static Map<Integer, IAction.Delegate> _slots = new HashMap<>();
    static Map<Integer, Boolean> _loading = new HashMap<>();
    static int _seq = 0;
    static String _loadStep = "";

    /**
     * Fills the step type table once, then lets the application add entries or replace these
     * with its own classes.
     */
    static void init()
    {
        // The table is filled on the first lookup only; later calls leave the application's
        // replacements in place.
        if (_actions.isEmpty())
        {
            _actions.put("order", ActionCXZYOrder.class);
            _actions.put("cmdstatus", ActionCmdTcpStatus.class);    //状态查询
            _actions.put("cmdtcp", ActionCmdZhiZai.class);          //自定义指令
            _actions.put("controller", ActionControler.class);
            _actions.put("delay", ActionDateRange.class);           //its type()
            _actions.put("pushreg", ActionDevicePushReg.class);     //推送注册
            _actions.put("devset", ActionDeviceSetStatus.class);    //设置区数据模式
            _actions.put("devstart", ActionDeviceStart.class);
            _actions.put("vibrate", ActionDeviceVibrate.class);
            _actions.put("fldcheck", ActionFieldCheck.class);
            _actions.put("fldmake", ActionFieldMake.class);
            _actions.put("fldtouch", ActionFieldTouch.class);
            _actions.put("flashlight", ActionFlashLight.class);
            _actions.put("locale", ActionLocaleUpdate.class);
            _actions.put("mapaddr", ActionMapAddr.class);
            _actions.put("navi", ActionMapNavi.class);              //跳转到第三方APP进行导航
            _actions.put("callphone", ActionMethodCallPhone.class); //拨打电话
            _actions.put("email", ActionMethodEmail.class);         //发送邮件
            _actions.put("updchk", ActionMngCheckUpdate.class);     //检查更新
            _actions.put("chkphone", ActionMngChkPhone.class);      //检查是否绑定手机号
            _actions.put("if", ActionMngIF.class);                  //按是否绑定手机号执行 case0 / case1
            _actions.put("input", ActionMngInput.class);            //弹出输入对话框
            _actions.put("paywz", ActionPayWz.class);
            _actions.put("privacy", ActionPopPrivacy.class);
            _actions.put("replacectrl", ActionReplaceControler.class);
            _actions.put("savebind", ActionSaveBind.class);
            _actions.put("notify", ActionShowNotify.class);
            _actions.put("modtips", ActionModuleTips.class);
            _actions.put("auth", ActionThirdAuth.class);
            _actions.put("qq", ActionThirdQQ.class);
            _actions.put("weixin", ActionThirdWexin.class);
            _actions.put("tracksync", ActionTrackSync.class);
            _actions.put("updble", ActionUpdateBle.class);
            _actions.put("appcheck", ActionUpdateCheck.class);
            _actions.put("updlang", ActionUpdateLang.class);
            _actions.put("updprocess", ActionUpdateProcess.class);
            _actions.put("updui", ActionUpdateUI.class);
            // Runs after the built-in entries (the application registers "navi" and "updchk"
            // too), so an entry it adds under an existing name replaces the built-in class.
            MyApplication.getInstance().initAction(_actions);
        }
    }

    /**
     * Returns a new instance for the step type, or null for an unknown type.
     */
    public static IAction getAction(String type)
    {
        init();
        Class cls = _actions.get(type);
        if (cls == null)
            return null;

        try
        {
            // Each lookup makes a new instance, so steps keep no state between runs. A class
            // without an accessible no-argument constructor yields null, just like an unknown
            // type.
            return (IAction) cls.newInstance();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Registers a delegate and returns its slot id. Ids are positive, so 0 and -1 never name a
     * slot. A loading slot owns the waiting dialog of its run.
     */
    public static synchronized int getSlot(IAction.Delegate call, boolean loading)
    {
        do
        {
            // Wraps from Integer.MAX_VALUE back to 1 and skips ids still held, so a live slot is
            // never handed out twice.
            _seq = (_seq >= Integer.MAX_VALUE) ? 1 : _seq + 1;
        } while (_slots.containsKey(_seq));

        _slots.put(_seq, call);
        _loading.put(_seq, loading);
        return _seq;
    }

    public static synchronized void delSlot(int slot)
    {
        _slots.remove(slot);
        _loading.remove(slot);
    }

    public static synchronized boolean hasSlot(int slot)
    {
        return _slots.containsKey(slot);
    }

    static synchronized IAction.Delegate getCall(int slot)
    {
        return _slots.get(slot);
    }

    static synchronized boolean isLoading(int slot)
    {
        Boolean loading = _loading.get(slot);
        // A slot without an entry counts as not loading.
        return loading != null && loading;
    }

    /**
     * Delivers a step or transport result to the slot's finishExecute on the main looper. A slot
     * that is unknown or already released when the message arrives is ignored.
     */
    public static void sendMessage(int slot, int code, TreeNode data)
    {
        post(MSG_FINISH, slot, code, data);
    }

    /**
     * As sendMessage; with hide set, the waiting dialog of a loading slot is closed with it.
     */
    public static void sendMessage(int slot, int code, TreeNode data, boolean hide)
    {
        post(hide ? MSG_FINISH_HIDE : MSG_FINISH, slot, code, data);
    }

    /**
     * Ends the slot's run through endExecute, used when a dialog takes over the flow.
     */
    public static void sendEndMessage(int slot, int code, TreeNode data)
    {
        post(MSG_END, slot, code, data);
    }

    static void post(int what, int slot, int code, TreeNode data)
    {
        // arg1 carries the slot and arg2 the code.
        Message msg = _handler.obtainMessage(what, slot, code, data);
        _handler.sendMessage(msg);
    }

    static Handler _handler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            // The slot is looked up when the message is handled, not when it is sent, so a slot
            // released in between drops the result.
            IAction.Delegate call = getCall(msg.arg1);
            if (call == null)
                return;

            // Only a loading slot hides the dialog, so a step of another run cannot close a
            // waiting dialog it does not own.
            if (msg.what == MSG_FINISH_HIDE && isLoading(msg.arg1))
                UtilsDialog.hideWaiting();

            if (msg.what == MSG_END)
                call.endExecute(msg.arg2, (TreeNode) msg.obj);
            else
                call.finishExecute(msg.arg2, (TreeNode) msg.obj);
        }
    };

    /**
     * Action lists touch views and dialogs, so they are started on the main thread.
     */
    static void runOnMain(Runnable run)
    {
        // On the main thread the run starts before this returns; from any other thread it is
        // queued behind results already posted.
        if (Looper.myLooper() == Looper.getMainLooper())
            run.run();
        else
            _handler.post(run);
    }

    /**
     * Runs the named action (looked up in the app config) without a widget.
     */
    public static void callAction(String action, int vid, String trans)
    {
        ctrlAction(null, action, null, vid, trans);
    }

    public static void ctrlAction(TreeNode widget, String action, int vid, String trans)
    {
        ctrlAction(widget, action, null, vid, trans);
    }

    /**
     * Runs the named action; the widget's own definition of the name wins over the app config.
     * The delegate, if any, gets the result of the whole run.
     */
    public static void ctrlAction(final TreeNode widget, final String action, final IAction.Delegate call, final int vid, final String trans)
    {
        runOnMain(new Runnable()
        {
            @Override
            public void run()
            {
                // Each run gets its own invoker.
                CmdInvoker invoker = new CmdInvoker();
                invoker.setTarget(call);
                invoker.execute(widget, action, vid, trans);
            }
        });
    }

    /**
     * Runs the action of a view item: cfg's "action" is an action name, or when empty the inline
     * action node cfg.action.
     */
    public static void viewAction(final int vid, final TreeNode widget, final TreeNode cfg, final IAction.Delegate call, final String trans)
    {
        runOnMain(new Runnable()
        {
            @Override
            public void run()
            {
                CmdInvoker invoker = new CmdInvoker();
                invoker.setTarget(call);
                invoker.execute(vid, widget, cfg, trans);
            }
        });
    }

    /**
     * Runs cfg, which is either an action node itself (it has "steps") or a node that names or
     * holds one under "action", as viewAction does. The flag changes nothing here.
     */
    public static void execute(TreeNode widget, TreeNode cfg, int vid, IAction.Delegate call, boolean flag, String trans)
    {
        TreeNode run = cfg;
        // An action node is wrapped under "action" so viewAction takes it as the inline node; a
        // cfg without steps is passed on unchanged.
        if (cfg.has("steps"))
        {
            run = new TreeNode();
            run.node("action").copy(cfg);
        }
        viewAction(vid, widget, run, call, trans);
    }

    public static void execute(TreeNode widget, TreeNode cfg, boolean flag, String trans)
    {
        // vid -1 and no delegate, so the result of the whole run goes to no caller.
        execute(widget, cfg, -1, null, flag, trans);
    }

    /**
     * Name of the widget.loading config the top activity's load view uses; empty for none.
     */
    public static void setLoadStep(String step)
    {
        // A single static value, so the last caller wins for every activity.
        _loadStep = step;
    }

    public static String getLoadStep()
    {
        return _loadStep;
    }

    /**
     * Called after the selected device changed: subscribes the status pushes again at once.
     */
    public static void runUpdateState()
    {
        // Runs on the caller's thread.
        SendTcpStatus.runUpdateStateDo();
    }

    /**
     * Restarts the application's checker thread when it has stopped ticking.
     */
    public static void restartCheck()
    {
        MyApplication.getInstance().checkThread();
    }
}
