/*
 * Requests a reverse-geocoded address for the current device when its last known location has
 * changed or has no address, at most once every 5 seconds, and always reports 0 on the slot. The
 * lloc coordinates and the device tid are placed in the shared swap node before
 * SendAction.queryAddr is called.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

public class ActionMapAddr implements IAction
{
    protected TreeNode _cfg;
    protected int _slot;

    public ActionMapAddr()
    {

    }

    @Override
    public int execute(TreeNode widget, TreeNode cfg, TreeNode data, int slot, int vid)
    {
        TreeNode act = UtilsField.curdev();
        long curTime = System.currentTimeMillis() / 1000;
        // geotime is in seconds; for example, with geotime 100, calls before second 106 skip the
        // query.
        if(act != null && curTime - act.getLong("geotime") > 5)
        {
            String alat = act.get("alat");
            String alng = act.get("alng");
            String lat = act.get("lloc.lat");
            String lng = act.get("lloc.lng");

            // Queries when alat/alng differ from lloc's coordinates or lloc has no address yet;
            // geotime is stamped first, so repeat calls within 5 s are skipped whatever the
            // query's outcome.
            if(!alat.equals(lat) || !alng.equals(lng) || act.get("lloc.addr").isEmpty() )
            {
                act.set("geotime", "" + (curTime));

                TreeNode geo = UtilsApp.gsSwap();
                geo.set("geo.lat", act.get("lloc.lat"));
                geo.set("geo.lng", act.get("lloc.lng"));
                geo.set("geo.tid", act.get("tid"));

                SendAction.queryAddr();
            }
        }

        CmdHelper.sendMessage(slot, 0, null, true);

        return 0;
    }

    private void openGaodeMapToGuide()
    {
    }

    @Override
    public void finish(TreeNode widget, TreeNode cfg)
    {

    }

    @Override
    public String type()
    {
        return "fldcmp";
    }
}
