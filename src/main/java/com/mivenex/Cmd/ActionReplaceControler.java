/*
 * Does no work of its own: execute immediately reports success (0) on the given slot and returns
 * 0. The static alert callback and the fields are never touched by the shown methods. The other
 * delegate hooks are empty.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.Callback;
import com.mivenex.Utils.TreeNode;

public class ActionReplaceControler implements IAction, IAction.Delegate {

	protected TreeNode _cfg;
	protected int _slot;
	protected int _slot2;
	
	public String type() { return "fldcmp"; }
	static Callback.Alert alertCallback = new Callback.Alert(){
		@Override
		public void execute(int status) {
			
		}
	};
	
	
	@Override
	public int execute(TreeNode widget, TreeNode cfg, TreeNode msg, int onSlot, int vid) {

		// The reply goes out synchronously, before execute returns.
		CmdHelper.sendMessage(onSlot, 0, null);

		return 0;
	}

	
	@Override
	public void exceptinExecute(int ret, TreeNode msg) {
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
