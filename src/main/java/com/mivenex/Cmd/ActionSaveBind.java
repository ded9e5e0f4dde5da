/*
 * Chooses its work from cfg's "mode". "set" and "blebgforce" write cfg's "value" into the view's
 * binding and refresh its fields. The power modes open system or vendor settings screens through
 * PowerSaver. "initsave" copies one message value into a stored variable. Any other mode saves the
 * view's bound fields and persists them. Only "set", "blebgforce" and that last branch reply 0 on
 * the slot. exceptinExecute forwards failures to the slot remembered by execute.
 */
package com.mivenex.Cmd;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Callback;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.PowerSaver;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.export.UtilsVar;

public class ActionSaveBind implements IAction, IAction.Delegate {

	protected TreeNode _cfg;
	protected int _slot;
	
	public String type() { return "fldcmp"; }
	static Callback.Alert alertCallback = new Callback.Alert(){
		@Override
		public void execute(int status) {
			
		}
	};
	
	
	@Override
	public int execute(TreeNode widget, TreeNode cfg, TreeNode msg, int onSlot, int vid) {
		_cfg = cfg;
		_slot = onSlot;
		TreeNode tmp = new TreeNode();

		String mode = cfg.get("mode");
		if(mode.equals("set"))
		{
			ViewHelper.setBind(vid, cfg, cfg.get("value"));
			ViewHelper.setField(vid, tmp);
			// setField and updateField get the same node, so whatever the first call puts in it is
			// what the second applies.
			ViewHelper.updateField(vid, tmp);
			CmdHelper.sendMessage(_slot, 0, null);
		}

		else if(mode.equals("blepower"))
		{
			PowerSaver.powerSaverIntent(ConfigActivity.topActivity());
		}
		else if(mode.equals("blebgforce"))
		{
			ViewHelper.setBind(vid, cfg, cfg.get("value"));
			ViewHelper.setField(vid, tmp);
			ViewHelper.updateField(vid, tmp);
			CmdHelper.sendMessage(_slot, 0, null);
			// Background BLE is started only after the slot has been answered.
			MyApplication.startBleBgForce();
		}
        else if(mode.equals("bledoze"))
        {
            PowerSaver.requestChangeBatteryOptimizations();
        }
        else if(mode.equals("blerolechk"))
        {
            PowerSaver.StartPowerSaverIntent(ConfigActivity.topActivity());
        }
        else if(mode.equals("bleautorun"))
        {
            PowerSaver.jumpStartInterface(ConfigActivity.topActivity());
        }
        else if(mode.equals("initsave")){
			// The value is stored under "field." plus cfg's "initsave"; for example, initsave
			// "phone" with field "tel" stores msg's "tel" as "field.phone".
			UtilsVar.setString("field." + cfg.get("initsave"), msg.get(cfg.get("field")));
		}
		else
		{
			// Bound fields are gathered into the field store first, and only then is the store
			// saved.
			ViewHelper.saveBindField(vid);
			UtilsField.save();
			CmdHelper.sendMessage(_slot, 0, null);
		}
		
		return 0;
	}

	
	@Override
	public void exceptinExecute(int ret, TreeNode msg) {
		// The slot is the one stored by the latest execute call on this instance.
		CmdHelper.sendMessage(_slot, ret, msg);
	}
	
	@Override
	public void finish(TreeNode cfg, TreeNode msg) {
	}

	
	@Override
	public void beginExecute(int onSlot, TreeNode cfg) {
	}

	@Override
	public void finishExecute(int finishSlot, TreeNode cfg) {
	}

	@Override
	public void endExecute(int endSlot, TreeNode cfg) {
	}
}
