/*
 * Keeps a draft rental order in the shared "order_scan" swap node and recomputes its totals.
 * execute picks a branch from keys "mode": "init" resets every field to zero with a three-day
 * window starting now, "add" stores the context rows under the context tid, and "del" erases the
 * row whose tid is held in the swap node named by keys "session_trans". After "add" or "del",
 * updateFields rereads the window and rows and rewrites the summary fields. Every mode then sends
 * code 0 to the caller's slot.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;

public class ActionCXZYOrder implements IAction, IAction.Delegate {
	protected int _vid;
	protected int _slot;
	
	protected TreeNode _cfg;
	public int execute(TreeNode cfg, TreeNode keys, TreeNode ctx, int slot, int vid) {
		String mode = keys.get("mode");
		TreeNode order_scan = UtilsApp.gsSwap().node("order_scan");
		long days = 3;
		long curtm = System.currentTimeMillis();
		curtm /= 1000;//毫秒转秒
		
		_slot = slot;
		_vid = vid;
		if (mode.equals("init")) {
			order_scan.clear();
			order_scan.set("bgdt",""+curtm);
			order_scan.set("eddt",""+(curtm+3*24*60*60));//+3天
			order_scan.set("days","3");
			order_scan.set("rent_info", "*0台*" + days + "天");
			order_scan.set("fee_amt", "0");
			order_scan.set("deposit_ori", "0");
			order_scan.set("reduce_amt", "0");
			order_scan.set("deposit_amt", "0");
			order_scan.set("total_amt", "0");
			order_scan.set("count", "0");
			order_scan.set("total_amt_info", "已认证，(含0押金）");
			
		} else 
		if (mode.equals("add")) {
			TreeNode in_rows = ctx.node("rows");
			TreeNode o_rows = order_scan.node("rows");
			String tid = ctx.get("tid");
			// An empty tid or empty rows leaves the order unchanged, but totals are still
			// recomputed.
			if (!tid.isEmpty()) {
				if (in_rows.size()>0) {
					TreeNode nd = o_rows.node(tid);
					nd.copy(in_rows);
					nd.set("tid",tid);
				}
			}
			updateFields();
		} else 
		if (mode.equals("del")) {
			String session_trans = keys.get("session_trans");
			String path = UtilsApp.gsSwap().node(session_trans).get("tid");
			TreeNode in_rows = order_scan.node("rows");
			if (!path.isEmpty())
				in_rows.erase(path);
			updateFields();
		}
		CmdHelper.sendMessage(slot, 0, null);
		return 0;
	}
	
	public void updateFields()
	{
		//计算租金,和押金,合计
		TreeNode cc = UtilsApp.gsSwap().node("order_scan");
		long tm1 = cc.getLong("eddt");
		long tm0 = cc.getLong("bgdt");
		// Whole days, rounded: a window of 302400 seconds is 3.5 days and becomes 4.
		tm0 = (long)Math.round((tm1-tm0)/86400.0);
		TreeNode rs = cc.node("rows");
		int count = rs.size();
		String key = ""+tm0;
		double feeAmt = 0;
		double depositAmt1 = 0;
		double depositAmt0 = 0;
		double depositAmt = 0;
		//总计租金
		for(String rowKey: rs.enumerator(-1)){
			TreeNode node = rs.node(rowKey);
			// Each row holds price nodes keyed by day count; with no node for this count the "1"
			// node's prices are used.
			if(node.has(key)) {
				node = node.node(key);
			}else{
				node = node.node("1");
			}
			feeAmt +=  node.getDouble("productprice");
			depositAmt1 += node.getDouble("marketprice");//押金 原价
			depositAmt0 += node.getDouble("costprice"); //押金 减价
		}
		//总计押金
		depositAmt = depositAmt1-depositAmt0;
		cc.set("days", "" + tm0);
		cc.set("rent_info", "*" + count + "台*" + tm0 + "天");
		cc.set("fee_amt", feeAmt / 100.0 + "");
		cc.set("deposit_ori", depositAmt1 / 100.0 + "");
		cc.set("reduce_amt", depositAmt0 / 100.0 + "");
		cc.set("deposit_amt", depositAmt / 100.0 + "");
		cc.set("total_amt", (feeAmt + depositAmt) / 100.0 + "");
		cc.set("count", count + "");
		cc.set("total_amt_info", "已认证，(含" + depositAmt / 100.0 + "押金）");
	}
	
	public String type() {return "fldcmp";}
	public void beginExecute(int errcode, TreeNode info) {}
	public void endExecute(int errcode, TreeNode info) 	{}
	/**
	 * On failure the error goes to the caller's slot, and the slot is then released.
	 */
	public void exceptinExecute(int errcode, TreeNode info){CmdHelper.sendMessage(_slot, errcode, info);CmdHelper.delSlot(_slot);}
	public void finishExecute(int errcode, TreeNode info)   {}
	
	public void finish(TreeNode data, TreeNode cfg)   {}
	
}
