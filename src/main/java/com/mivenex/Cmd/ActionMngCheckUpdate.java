/*
 * Shows an app update prompt built from values in the command's data row. execute copies ver_new,
 * uri, upd_force and remark, then on the main activity's UI thread builds an UpdateAppManager
 * keyed by Distribute.distribute() and starts checkNewAppDownload. When the manager calls
 * parseJson, the bean is filled from those copied values, not from the json text passed in. The
 * IAction.Delegate callbacks and finish take no action.
 */
package com.mivenex.Cmd;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Utils.Callback;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.TreeNode;
import com.vector.update_app.UpdateAppBean;
import com.vector.update_app.UpdateAppHttpUtil;
import com.vector.update_app.UpdateAppManager;
import com.vector.update_app.UpdateCallback;

// type       : fldcmp
// description: 检查更新
public class ActionMngCheckUpdate implements IAction, IAction.Delegate {
    TreeNode _cfg;
    int _slot;
    int _vid;
    TreeNode _widget;
    static Callback.Alert alertCallback = new Callback.Alert() {
        @Override
        public void execute(int result) {
        }
    };
    @Override
    public int execute(TreeNode widget, TreeNode cmd, TreeNode data, int slot, int vid) {
        _cfg = cmd;
        _slot = slot;
        _vid = vid;
        _widget = widget;

        TreeNode body = data.node("body");
        String sver = data.get("ver_new");
        // These are final so the anonymous UpdateCallback can still read them after execute has
        // returned.
        final String url = data.get("uri");
        final String force = data.get("upd_force");
        final String log = data.get("remark");
        // runOnUiThread runs the builder at once when already on the UI thread and posts it
        // otherwise.
        MainActivity._mainAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new UpdateAppManager
                        .Builder()
                        //设置当前Activity
                        .setActivity(MainActivity._mainAct)
                        .setAppKey(Distribute.distribute())
                        .setUpdateUrl("http://updates.example/app/" + Distribute.distribute() + ".html")
                        //实现httpManager接口的对象
                        .setHttpManager(new UpdateAppHttpUtil())
                        .build()
                        .checkNewAppDownload(new UpdateCallback() {
                            @Override
                            protected UpdateAppBean parseJson(String json) {
                                UpdateAppBean bean = new UpdateAppBean();
                                // The update flag is set without any version comparison here;
                                // upd_force equal to "F" turns the constraint on, and any other
                                // value, empty included, leaves it off.
                                bean.setUpdate("Yes")
                                        .setNewVersion(sver)
                                        .setApkFileUrl(url)
                                        .setUpdateLog(log)
                                        .setConstraint(force.equals("F"));
                                return bean;
                            }

                            @Override
                            public void noNewApp(String error) {
                            }
                            @Override
                            public void onBefore() {
                            }

                            @Override
                            public void onAfter() {
                            }
                        });
            }
        });

        return 0;
    }

    @Override
    public String type() {
        return "fldcmp";
    }

    @Override
    public void beginExecute(int slot, TreeNode data) {
    }

    @Override
    public void finishExecute(int slot, TreeNode data) {
    }

    @Override
    public void exceptinExecute(int slot, TreeNode data) {
    }

    @Override
    public void endExecute(int slot, TreeNode data) {

    }

    @Override
    public void finish(TreeNode widget, TreeNode cmd) {

    }

    static boolean _first = true;
    static long _lastqry = 0;
}
