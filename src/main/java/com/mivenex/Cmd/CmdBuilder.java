package com.mivenex.Cmd;

import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

/**
 * Builds the JSON body of a platform server request: a sys_head with the transaction code, a
 * serial number and the session identity, and the request parameters as body. The reply carries
 * the same code in sys_head.code. ConnTcp writes the body after its 8-digit length.
 */
public class CmdBuilder
{
    /**
     * The field is static: every request built after the first CmdBuilder carries the version, and
     * one built before carries an empty aver.
     */
    static String _aver = "";

    /**
     * Reads the app version once at start-up.
     */
    public CmdBuilder(MyApplication app)
    {
        try
        {
            // On failure _aver stays empty and requests go out with an empty aver.
            _aver = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static String getTcp(String trcd, TreeNode keys)
    {
        TreeNode req = new TreeNode();
        TreeNode head = req.node("sys_head");
        head.set("code", trcd);
        head.set("ssn", UtilsField.ssn());
        head.set("uid", UtilsField.uid());
        head.set("ssk", UtilsField.ssk());
        head.set("chnl", "android");
        head.set("aver", _aver);
        head.set("distribute", Distribute.distribute());
        head.set("lang", Distribute.getLanguage());
        req.node("body").copy(keys);
        return req.saveJson();
    }
}
