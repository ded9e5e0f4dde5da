/*
 * Builds a derived value in data, selected by cfg "code", and then reports 0 on the run slot. Most
 * codes join getBoolStr results with fixed 0 and 1 bits into a binary string, parse it in base 2
 * and store it in cfg "field" as fixed-width uppercase hex. Code 100071 instead fills role_mark
 * and config from the app settings and the runtime session. An empty field name returns before any
 * code is handled, including 100071, and an unknown code changes nothing; both still report
 * success.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

public class ActionFieldMake implements IAction
{
    protected TreeNode _cfg;
    protected int _slot;
    protected int _vid;

    public ActionFieldMake()
    {

    }

    @Override
    public int execute(TreeNode widget, TreeNode cfg, TreeNode data, int run, int slot)
    {
        String code = cfg.get("code");
        String field = cfg.get("field");
        if(field.isEmpty())
        {
            CmdHelper.sendMessage(run, 0, null);
            return 0;
        }
        // the switch flags are packed into a binary string and stored as hex
        if(code.equals("303420"))
        {
            // 32 digits counted with one digit per flag, highest bit first: two zeros, three
            // flags, a constant 1, two flags, seven zeros, one flag and sixteen zeros. autolock
            // fills two positions.
            String fd = "00" + data.getBoolStr("hornalert") + data.getBoolStr("autolock") + data.getBoolStr("flushlight") + "1"
                    + data.getBoolStr("reparemode") + data.getBoolStr("autolock") + "0000000" + data.getBoolStr("localmode") + "00000000" + "00000000";

            // The top bit is always 0, so the value fits "%08X" as exactly 8 digits. With every
            // flag 0 the constant bit alone gives 04000000, and setting hornalert as well gives
            // 24000000.
            long l = Long.parseLong(fd,2);

            data.set(field, String.format("%08X", l));
        }
        else
        if(code.equals("303552"))
        {
            // Six bits, five flags followed by a trailing 1, so the result is always odd and at
            // most 3F; with only 301203 set it is binary 100001, which is 21 hex.
            String fd = data.getBoolStr("301203") + data.getBoolStr("301205") + data.getBoolStr("301204") + data.getBoolStr("301202") + data.getBoolStr("301201") + "1";

            long l = Long.parseLong(fd,2);

            data.set(field, String.format("%02X", l));
        }
        else
        if(code.equals("303553"))
        {
            // Sixteen bits made of eleven flags, two zero bits and three more flags, printed as
            // four hex digits; with only 301506 set the result is 0001.
            String fd = data.getBoolStr("301511") + data.getBoolStr("301606") + data.getBoolStr("301509") + data.getBoolStr("301603")
                    + data.getBoolStr("301602") + data.getBoolStr("301601") + data.getBoolStr("301610") + data.getBoolStr("301611")
                    + data.getBoolStr("301503") + data.getBoolStr("301502") + data.getBoolStr("301501") + "00"
                    + data.getBoolStr("301507") + data.getBoolStr("301302") + data.getBoolStr("301506");

            long l = Long.parseLong(fd,2);

            data.set(field, String.format("%04X", l));
        }
        else
        if(code.equals("303421"))
        {
            // This 16-bit value is formatted with "%04X" as 4 hex digits,
            // and it goes to the configured field.
            String fd = data.getBoolStr("findsound") + data.getBoolStr("findlight") + data.getBoolStr("lockvoic") + data.getBoolStr("ulkdwnd") +
            data.getBoolStr("lckuwnd") + data.getBoolStr("okeyuwnd") + data.getBoolStr("lockuwnd") + data.getBoolStr("blepke") +
                    "0000" + data.getBoolStr("blesw") + data.getBoolStr("gpson") + data.getBoolStr("gpunlock") + data.getBoolStr("gdlock");

            long l = Long.parseLong(fd,2);

            data.set(field, String.format("%04X", l));
        }
        else
        if(code.equals("100071"))
        {
            // This code does not use the field name: it sets role_mark and config.cfg_dtl, then
            // calls copy on data's config with the runtime session's config node.
            TreeNode sess = UtilsApp.gsRuntime();

            data.set("role_mark", UtilsField.getAppSetting());
            data.node("config").set("cfg_dtl", "1");
            data.node("config").copy(sess.node("config"));
        }

        CmdHelper.sendMessage(run, 0, null);

        return 0;
    }

    @Override
    public void finish(TreeNode widget, TreeNode cfg)
    {

    }

    @Override
    public String type()
    {
        return "fldmake";
    }
}
