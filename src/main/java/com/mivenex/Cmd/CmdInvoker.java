/*
 * Runs a configured action as a chain of steps, one at a time, and is the delegate each step
 * reports back to. Either public execute overload resets the run state, resolves the action and
 * its "steps" node, takes a slot from CmdHelper and may show a waiting dialog; then the private
 * execute(boolean) skips steps whose language or check rules fail, builds the step's input in _txn
 * and starts its action. When the action reports back, finishExecute either stops the run on
 * failure or pushes the result into bound views and resumes the iterator for the next step. The
 * target set through setTarget hears the final outcome. All run state lives in these fields, so
 * calling execute again on the same instance resets any run in progress.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsTips;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.export.UtilsDialog;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class CmdInvoker implements IAction.Delegate {
    /**
     * Slot taken from CmdHelper.getSlot when a run starts; the null-action, failure, completion
     * and end paths release it with delSlot.
     */
    int _slot;
    String _sound;
    /**
     * Config node of the step most recently started; finishExecute reads its
     * loaddata/updatedata/updatedev flags.
     */
    TreeNode _curcfg;
    int _viewid;
    /**
     * Action of the step in progress, null until a step starts; finishExecute calls its finish
     * hook on success.
     */
    IAction _curaction;
    /**
     * Outer delegate told of the final result or error; every call on it is guarded, so it may be
     * null.
     */
    IAction.Delegate _call;

    public Set<String> _list = new TreeSet<String>();
    public TreeNode _actions;
    public TreeNode _widget;
    public TreeNode _cfg;
    public TreeNode _step;
    public TreeNode _txn = new TreeNode();
    /**
     * Response bodies merged from steps whose result has req_rsp equal to 1; while non-null it
     * replaces _txn as the next step's input.
     */
    public TreeNode _rsp = null;

    public Iterator<String> _it;
    /**
     * Name from the action's loadstep field; while non-empty it is registered with CmdHelper and
     * reset to "" when the run completes, fails or hits a step with no action.
     */
    String _loadStep = "";
    private int  _mode;
    String _trans = "";
    int _index = 0;
    boolean _loading = false;
    boolean _showReset = false;
    boolean _showAlert = false;

    void setTarget(IAction.Delegate call) {
        _call = call;
    }

    /**
     * A node named actionName on the widget overrides the same path in the app config, so one
     * widget can replace a shared action.
     */
    public TreeNode getActions(TreeNode widget , int viewid , String actionName) {
        if(widget != null && widget.has(actionName))
            return widget.node(actionName);

        return UtilsApp.gsAppCfg().node(actionName);
    }

    /**
     * Starts a run of the named action. This overload reads the command mode passed to steps as
     * i_s_mode; it does not read loadstep.
     */
    int execute(TreeNode widget , String actionName ,int viewid , String trans) {
        _viewid= viewid;
        _trans = trans;
        _list.clear();
        _rsp = null;
        _txn.clear();
        _index = 0;
        _widget = widget;
        _actions = getActions(widget , viewid , actionName);
        _cfg = _actions;
        _step = _actions.node("steps");

        _mode = UtilsField.getCmdMode(_actions);
        _list = _step.enumerator(-14);
        _loading = UtilsField.getShowLoading(_actions);
        _it = _list.iterator();
        // With no steps it returns before showing the dialog or taking a slot, and _call is not
        // notified.
        if (_list.isEmpty()) return 0;

        if (_loading) {
            UtilsDialog.showWaiting();
        }

        _slot = CmdHelper.getSlot(this, _loading);
        Log.i("lzhCmdIvoker get",""+_slot);
        execute(true);

        return 0;
    }

    /**
     * Starts a run from a config node: a non-empty action value names an action resolved through
     * getActions; an empty one means the cfg's own action child holds the steps.
     */
    int execute(int viewid , TreeNode widget , TreeNode cfg ,String trans) {
        String actionName = cfg.get("action");
        _widget = widget;
        _viewid = viewid;
        _trans = trans;
        _cfg = cfg;
        _list.clear();
        _rsp = null;
        _txn.clear();
        _index = 0;

        if(!actionName.isEmpty()) {
            _actions = getActions(widget , viewid , actionName);
            _step = _actions.node("steps");
        } else {
            _actions = cfg.node("action");
            _step = _actions.node("steps");
        }

        _list = _step.enumerator(-14);
        _loading = UtilsField.getShowLoading(_actions);
        _loadStep = _actions.get("loadstep");

        if (_list.isEmpty()) return 0;

        if (_loading) {
            UtilsDialog.showWaiting();
        }

        _it = _list.iterator();
        // The load step is registered, and the top activity, if any, prepares its load view before
        // the first step starts.
        if (! _loadStep.isEmpty()) {
            CmdHelper.setLoadStep(_loadStep);
            if (ConfigActivity.topActivity() != null) {
                ConfigActivity.topActivity().initLoadView();
            }
        }

        _slot = CmdHelper.getSlot(this ,_loading);
        Log.i("lzhCmdIvoker get",""+_slot);
        execute(true);

        return 0;
    }

    /**
     * Walks _it to the next step that applies, fills _txn for it and starts its action, returning
     * 0 once one step is started; the action's callback later calls back in through finishExecute.
     */
    private int execute(boolean check) {
        _curaction = null;
        String stepname;

        while (_it.hasNext()) {
            stepname = _it.next();
            _curcfg = _step.node(stepname);
            IAction action = CmdHelper.getAction(UtilsField.getType(_curcfg));
            String runlang = _curcfg.get("runlang");
            String cond = _curcfg.get("check");

            // A non-empty runlang runs the step only in that language; a non-empty skiplang skips
            // it only in that language.
            if (!runlang.isEmpty() && !runlang.equals(Distribute.getLanguage()))
                continue;

            String skiplang = _curcfg.get("skiplang");
            if (!skiplang.isEmpty() && skiplang.equals(Distribute.getLanguage()))
                continue;

            // A non-empty check expression must pass ViewHelper.checkCond, or the step is skipped.
            if (!cond.isEmpty() && !ViewHelper.checkCond(cond))
                continue;

            // A step type with no action ends the run at once: slot released and dialog hidden,
            // but _call is not notified and -1 is returned.
            if (action == null) {
                _index = _list.size();
                CmdHelper.delSlot(_slot);
                if(_loading)
                    UtilsDialog.hideWaiting();
                if(! _loadStep.isEmpty())
                    CmdHelper.setLoadStep("");

                Log.i("lzhCmdIvoker del",""+_slot);
                return -1;
            }

            // A reset above zero clears _txn before this step adds its own fields, dropping values
            // from earlier steps.
            if (UtilsField.getReset(_curcfg) > 0) {
                _txn.clear();
            }

            // With a bound view and loaddata set, every view writes its fields into _txn and any
            // collected _rsp is dropped, so this step gets fresh view data instead.
            if (_viewid >= 0 && UtilsField.getLoadData(_curcfg)) {
                List<IViewCreator> vlist = ViewHelper.getViewList(_viewid);
                _rsp = null;

                if (vlist != null) {
                    for (IViewCreator iv : vlist) iv.setField(_txn);
                }
            }

            if (_curcfg.has("fields")) {
                TreeNode fields = _curcfg.node("fields");
                _txn.copy(fields);
            }

            // Each runvar entry maps a _txn key to a source: "config." (7 characters, hence
            // substring(7)) reads the app config, otherwise runtime is read after stripping an
            // optional "runtime." (8 characters). Entry user = config.name copies config name into
            // user; empty sources leave _txn unchanged.
            if (_curcfg.has("runvar")) {
                TreeNode node = _curcfg.node("runvar");

                for (String k : node.enumerator(-1)) {
                    String key = node.get(k);
                    if (key.startsWith("config.")) {
                        key = key.substring(7);
                        if (!UtilsApp.getCfg().get(key).isEmpty())
                            _txn.set(k, UtilsApp.getCfg().get(key));
                    } else {
                        if (key.startsWith("runtime.")) key = key.substring(8);

                        if (!UtilsApp.gsRuntime().get(key).isEmpty())
                            _txn.set(k, UtilsApp.gsRuntime().get(key));
                    }
                }
            }

            // txnvar takes the value from swap storage first and falls back to another key already
            // in _txn; empty values are skipped.
            if (_curcfg.has("txnvar")) {
                TreeNode node = _curcfg.node("txnvar");
                for (String k : node.enumerator(-1)) {
                    String key = node.get(k);
                    if (!UtilsApp.gsSwap().get(key).isEmpty())
                        _txn.set(k, UtilsApp.gsSwap().get(node.get(k)));
                    else {
                        if (!_txn.get(key).isEmpty())
                            _txn.set(k, _txn.get(node.get(k)));
                    }
                }
            }

            // cpyvar copies a whole swap subtree, not one value, into the _txn child named by the
            // entry key.
            if (_curcfg.has("cpyvar")) {
                TreeNode node = _curcfg.node("cpyvar");
                for (String k : node.enumerator(-1)) {
                    String key = node.get(k);
                    if (!k.isEmpty() && !key.isEmpty())
                        _txn.node(k).copy(UtilsApp.gsSwap().node(key));
                }
            }

            // devvar reads from the current device; with no device nothing is copied.
            if (_curcfg.has("devvar")) {
                TreeNode node = _curcfg.node("devvar");
                TreeNode dev = UtilsField.curdev();
                Iterator<String> it = node.enumerator(-1).iterator();

                if (dev != null) {
                    while (it.hasNext()) {
                        String k = it.next();
                        String key = node.get(k);
                        if (!dev.get(key).isEmpty())
                            _txn.set(k, dev.get(key));
                    }
                }
            }

            // With a session transaction, values come from its gsTrans entry, and an empty tid
            // falls back to term_id, then UtilsField.tid(); without one, runtime supplies values
            // and tid falls back to UtilsField.tid().
            if (_curcfg.has("trans")) {
                TreeNode node = _curcfg.node("trans");
                Iterator<String> it = node.enumerator(-1).iterator();

                if (_trans != null && !_trans.isEmpty()) {
                    TreeNode trans = UtilsApp.gsTrans().node(_trans);
                    while (it.hasNext()) {
                        String k = it.next();
                        String key = node.get(k);
                        if (!trans.get(key).isEmpty()) {
                            _txn.set(k, trans.get(key));
                        }else if (k.equals("tid") ) {
                            if (!trans.get("term_id").isEmpty())
                                _txn.set(k, trans.get("term_id"));
                            else {
                                _txn.set(k, UtilsField.tid());
                            }
                        }
                    }
                } else {
                    while (it.hasNext()) {
                        String k = it.next();
                        String key = node.get(k);
                        if (!UtilsField.runtime().get(key).isEmpty())
                            _txn.set(k, UtilsField.runtime().get(key));
                        else if (k.equals("tid") ) {
                            _txn.set(k, UtilsField.tid());
                        }
                    }
                }
            }

            if(_curcfg.get("flowchar").equals("init")) {
                ControllerHelper.initLoading();
            }

            // execute action
            _curaction = action;
            // Session name and mode are written into the step's config node so the action can read
            // them.
            _curcfg.set("session_trans" , _trans);

            // A collected response takes the place of _txn as the action's input.
            if (_rsp != null) {
                _curcfg.set("i_s_mode", "" + _mode);
                action.execute(_widget , _curcfg, _rsp , _slot, _viewid);
            } else {
                _curcfg.set("i_s_mode", "" + _mode);
                action.execute(_widget , _curcfg, _txn , _slot, _viewid);
            }

            return 0;
        }

        // Every remaining step was skipped: the run ends here as after its last step.
        CmdHelper.delSlot(_slot);
        if(_loading)
            UtilsDialog.hideWaiting();
        if(_call != null)  _call.finishExecute(0 ,_txn);
        if(! _loadStep.isEmpty())
            CmdHelper.setLoadStep("");
        return 0;
    }

    @Override
    public void beginExecute(int code, TreeNode node) {

    }

    @Override
    public void exceptinExecute(int code, TreeNode node) {
        if(_loading)
            UtilsDialog.hideWaiting();

        if(_call != null)
            _call.exceptinExecute(code ,node);
    }

    @Override
    public void finishExecute(int code, TreeNode node) {
        // Failure, as judged by UtilsField.getSucceed, ends the run: slot released, dialog hidden,
        // an alert possibly shown, _call told through exceptinExecute and the action's sound
        // played.
        if (!UtilsField.getSucceed(node, code)) {
            CmdHelper.delSlot(_slot);
            if(_loading)
                UtilsDialog.hideWaiting();

            if(node != null) {
                // Code EC0130 shows the response with hAlert, whose message then starts the
                // actions.manager.paswd.showReset controller because _showReset is set.
                if(UtilsField.getRetCode(node).equals("EC0130")) {
                    _showReset = true;
                    _showAlert = true;
                    UtilsDialog.showResponse(node , hAlert);
                } else if(! _actions.get("mode").equals("slient") && node.get("invoke_show_alert").equals("1") == false) {
                    _showAlert = true;
                    node.set("invoke_show_alert" , "1");
                    if(! UtilsField.getRetMsg(node).isEmpty()) {
                        if(UtilsApp.gsAppCfg().get("application.sys.alert").equals("toast"))
                            ToastUtil.makeText(UtilsField.getRetMsg(node), Gravity.CENTER);
                        else
                            UtilsTips.showTips(UtilsField.getRetMsg(node), "images/cmd_warn.png");
                    }
                }
            }

            if(_call != null)
                _call.exceptinExecute(code ,node);

            Log.i("lzhCmdIvoker del",""+_slot);

            if(! _actions.get("sound").isEmpty())
                MediaUtil.audio(_actions.get("sound"));
            
            if(! _loadStep.isEmpty())
                CmdHelper.setLoadStep("");
            
            return;
        }

        // The finish hook gets the action-level config _cfg, not the step's.
        if(_curaction != null) _curaction.finish(_cfg, node);

        if (node != null && node.get("req_rsp").equals("1") ) {
            if (_rsp == null) _rsp = new TreeNode();
            _rsp.copy(node.node("body"));
        }

        // A null result falls back to _txn so views and _call still receive a node.
        if(node == null) node = _txn;
        if(_curcfg != null) {
            // updatedata refreshes views from _rsp when present, else from the result; updatedev
            // refreshes them from the current device instead.
            if(_viewid >=0 && UtilsField.getUpdateData(_curcfg) == true) {
                if(_rsp != null) {
                    List<IViewCreator> vlist = ViewHelper.getViewList(_viewid);
                    if(vlist != null) {
                        for (IViewCreator iv : vlist) {
                            iv.updateField(_rsp);
                        }
                    }
                } else {
                    List<IViewCreator> vlist = ViewHelper.getViewList(_viewid);
                    if(vlist != null) {
                        for (IViewCreator iv : vlist) {
                            iv.updateField(node);
                        }
                    }
                }
            } else if(_viewid >=0 && UtilsField.getUpdateDev(_curcfg) == true) {
                List<IViewCreator> vlist = ViewHelper.getViewList(_viewid);
                TreeNode dev = UtilsField.curdev();

                if(vlist != null && dev != null) {
                    for (IViewCreator iv : vlist) iv.updateField(dev);
                }
            }
        }

        // More steps continue the chain; if all remaining ones are skipped, execute(false) reports
        // completion with _txn. Otherwise _call gets this last step's code and node.
        if(_it.hasNext()) {
            execute(false);
        } else {
            CmdHelper.delSlot(_slot);
            if(_loading)
                UtilsDialog.hideWaiting();

            if(_call != null)  _call.finishExecute(code ,node);
            Log.i("lzhCmdIvoker del",""+_slot);
            if(! _loadStep.isEmpty())
                CmdHelper.setLoadStep("");
        }
    }

    @Override
    public void endExecute(int code, TreeNode node) {
        CmdHelper.delSlot(_slot);
        if(_loading)
            UtilsDialog.hideWaiting();

        if(_call != null) _call.endExecute(code ,node);
    }

    /**
     * A message posted here finishes the current step on the main thread with code -1 and a null
     * node.
     */
    Handler _hcall = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            finishExecute(-1 , null);
        }
    };

    Handler hAlert = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if(_showReset) {
                ControllerHelper.startControler(UtilsApp.gsAppCfg().node("actions.manager.paswd.showReset") , true);
            }
        }
    };
}
