package com.mivenex.Utils;

import android.os.Message;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.Command;

/**
 * Delivers command results. process() completes a platform request with the server's reply or a
 * transport error code; response() answers a CmdHelper slot with a return code.
 */
public class UtilsMsg
{
    /**
     * status 0: data is the reply text, kept in req._rsp and posted to req._h with the request as
     * obj. Otherwise data is an error code (EC0120, EC0121, EC0122, EC0124), kept in req._code
     * and posted with the code as obj and status as arg1; this is what SendJson.hCall and the
     * other reply handlers read. A request without a handler answers its slot directly.
     */
    public static void process(CmdRequest req, int status, String data)
    {
        // A missing request is dropped: no handler or slot to answer.
        if (req == null)
            return;
        if (status == 0)
            req._rsp = data;
        else
            req._code = data;

        if (req._h != null)
        {
            Message msg = req._h.obtainMessage();
            msg.arg1 = status;
            // Success posts the whole request, so the handler reads _rsp from it; failure posts
            // only the error code.
            msg.obj = (status == 0) ? req : data;
            req._h.sendMessage(msg);
            return;
        }

        // Without a handler, a transport error goes to the slot as a return code, and nothing is
        // parsed.
        if (status != 0)
        {
            response(req._slot, req._mode, data);
            return;
        }
        TreeNode recv = new TreeNode();
        // A reply that is not valid JSON becomes return code EC0150, not a partly filled tree.
        if (!TreeJson.parse(recv, data))
        {
            recv.clear();
            UtilsField.setRetCode(recv, "EC0150");
        }
        else
        {
            // Only a parsed reply carries req_rsp = "1".
            recv.set("req_rsp", "1");
        }
        req._trecv = recv;
        CmdHelper.sendMessage(req._slot, 0, recv);
    }

    /**
     * Answers the slot with errCode as sys_head.ret_code (and its message from Lang). In silent
     * mode (Command.MODE_SILENT) the result is marked as already shown, so CmdInvoker raises no
     * alert for it.
     */
    public static void response(int slot, int mode, String errCode)
    {
        TreeNode recv = new TreeNode();
        UtilsField.setRetCode(recv, errCode);
        if (mode == Command.MODE_SILENT)
            recv.set("invoke_show_alert", "1");
        CmdHelper.sendMessage(slot, 0, recv);
    }
}
