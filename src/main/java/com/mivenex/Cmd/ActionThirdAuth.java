/*
 * Shows an action sheet of authorization options and hands each choice to a named control action
 * through CmdHelper.ctrlAction. execute saves the widget, config, slot, view id and a copy of
 * params in fields, because the item listeners run later on click and read them from there. In
 * "auth" mode the items depend on menu roles, and an alert is shown instead of an empty sheet. In
 * any other mode the sheet offers sharing choices, gated by the wxapp and h5app switches in the
 * app config. Every choice there except the address share, and cancel too, reports back to the
 * caller's slot through CmdHelper.sendMessage.
 */
package com.mivenex.Cmd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.allure.thirdlogin.PlatformType;
import com.allure.thirdlogin.share_media.ShareMiniProgram;
import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.ActionSheetDialog;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.export.UtilsDialog;

import java.io.InputStream;

public class ActionThirdAuth implements IAction {
	protected TreeNode _cfg;
	/**
	 * One instance is kept for the object's lifetime and refilled by each execute; the wxapp share
	 * listener later reads code, term_id, tid, auth_begin and auth_end from it.
	 */
	protected TreeNode _map = new TreeNode();
	protected int _vid;
	protected int _slot;
	TreeNode _widget;

	Handler hCall = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			CmdHelper.sendMessage(_slot, -1, null);
		}
	};

	/**
	 * Decodes a raw resource as RGB_565, which uses two bytes per pixel and has no alpha. It
	 * supplies the share thumbnail when no auth logo is configured.
	 */
	private Bitmap readBitMap(Context context, int resId){
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		InputStream is = context.getResources().openRawResource(resId);
		Bitmap bitmap= BitmapFactory.decodeStream(is, null, opt);

		return bitmap;
	}
	@Override
	public int execute(TreeNode widget, TreeNode cfg, TreeNode params, int slot, int vid) {
		String method = cfg.get("method");
		String mode = cfg.get("mode");
		_slot = slot;
		_cfg = cfg;
		_vid = vid;
		_map.copy(params);
		_widget = widget;
		// Only the exact string "auth" picks the role-gated menu; any other mode, including "in1",
		// takes the sharing sheet below.
		if (mode.equals("auth")) {
			ActionSheetDialog aDlg = new ActionSheetDialog(
					ConfigActivity.topActivity()).builder()
					.setCancelable(true).setCanceledOnTouchOutside(true);
			// Counts the items that passed their role check, so a user with none of the four roles
			// sees the "not open" alert rather than a sheet with no entries.
			int size = 0;
            if (ViewHelper.checkMenuRole("auth_temp")) {
                size += 1;
                aDlg.addSheetItem(Lang.get("lang.auth.menu.auth_add_wxapp"), ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        CmdHelper.ctrlAction(_widget, "actions.auth.wxapp", _vid, _cfg.get("session_trans"));
                    }
                });
            }
            if (ViewHelper.checkMenuRole("auth_tempusr")) {
                size += 1;
                aDlg.addSheetItem(Lang.get("lang.auth.menu.auth_add_phone"), ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        CmdHelper.ctrlAction(_widget, "actions.auth.phone", _vid, _cfg.get("session_trans"));
                    }
                });
            }
            if (ViewHelper.checkMenuRole("auth_share")) {
                size += 1;
                aDlg.addSheetItem(Lang.get("lang.auth.menu.auth_add_share"), ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        CmdHelper.ctrlAction(_widget, "actions.auth.share", _vid, _cfg.get("session_trans"));
                    }
                });
            }
            if (ViewHelper.checkMenuRole("auth_watch")) {
                size += 1;
                aDlg.addSheetItem(Lang.get("lang.auth.menu.auth_add_watch"), ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        CmdHelper.ctrlAction(_widget, "actions.auth.watch", _vid, _cfg.get("session_trans"));
                    }
                });
            }
            // In this branch nothing is sent to _slot, neither on a choice nor on cancel; only the
            // sharing branch reports back.
            if (size > 0) {
                aDlg.show();
            } else {
                UtilsDialog.showAlert("lang.common.alert.not_open", null);
            }
		} else {
			// The share-address item is always added. The wxapp and h5 pairs are added only when
			// their config switch equals "1", so the sheet holds 1, 3 or 5 items.
			ActionSheetDialog aDlg = new ActionSheetDialog( MainActivity.topActivity()).builder()
					.setCancelable(true).setCanceledOnTouchOutside(true);
			aDlg.addSheetItem(Lang.get("lang.auth.info.share_addr"), ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
				@Override
				public void onClick(int which) {
					CmdHelper.ctrlAction(_widget, "actions.auth.shareaddr", _vid, _cfg.get("session_trans"));
				}
			});
				if (UtilsApp.gsAppCfg().get("application.wxapp.enable").equals("1")) {
					aDlg.addSheetItem(Lang.get("lang.auth.info.wxapp"), ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
						@Override
						public void onClick(int which) {
							// An empty code means no authorization exists yet, so the mini-app
							// action is run to create one. Otherwise the existing authorization is
							// shared straight to WeChat.
							if (_map.get("code").isEmpty()) {
								CmdHelper.ctrlAction(_widget, "actions.auth.wxminiapp", _vid, _cfg.get("session_trans"));
							} else {
								String logo   = UtilsApp.gsAppCfg().get("application.wxapp.logo_auth");
								String appid  = _cfg.get("appid");
								String aid    = _map.get("code");
								String orid   = UtilsApp.gsAppCfg().get("application.wxapp.orid");
                                TreeNode auth = _map;
                                // auth always refers to _map. When term_id is empty,
                                // ViewHelper.setField is called with _vid and _map before term_id
                                // and the other values are read from _map below.
                                if (_map.get("term_id").isEmpty()) {
                                    auth = _map;
                                    ViewHelper.setField(_vid, _map);
                                }
								// A configured url wins over Server.getWxMinAuth(), and both get
								// the same query. For example, base "B", uid 7 and tid 3 give
								// "B?uid=7&tid=3".
								String url    = _cfg.get("url").isEmpty()?(Server.getWxMinAuth() + "?uid="+UtilsField.uid() + "&tid=" + auth.get("tid")):_cfg.get("url") + "?uid="+UtilsField.uid() + "&tid=" + auth.get("tid");
								// The title is built from the auth_car text, the device name (or
								// the raw term_id when UtilsField.getDevice finds none), the
								// auth_exp text and the formatted auth_end.
								String title  = Lang.get("lang.third.auth.auth_car");
								TreeNode device = UtilsField.getDevice(auth.get("term_id"));
								if (device != null) {
									title += UtilsField.getTName(device);
								} else {
									title += auth.get("term_id");
								}
								title += Lang.get("lang.third.auth.auth_exp");
								title += DateTime.format(auth.get("auth_end"), "Y-m-d h:i:s", 0);
								// The description is the vecl_exp text followed by "begin-end",
								// both formatted with the same pattern as the title.
								String desc  = Lang.get("lang.third.auth.vecl_exp");
								desc += DateTime.format(auth.get("auth_begin"), "Y-m-d h:i:s", 0);
								desc += "-";
								desc += DateTime.format(auth.get("auth_end"), "Y-m-d h:i:s", 0);

								ShareMiniProgram mShareMedia = new ShareMiniProgram();
								mShareMedia.setTitle(title);
								mShareMedia.setAppid(orid);
								// The mini program gets the authorization code as a_c on its auth
								// page. orid from the app config, not the cfg appid, is the target
								// mini program id.
								mShareMedia.setParam("/pages/tab/auth?a_c="+aid );
								mShareMedia.setDescription(desc);
								mShareMedia.setWebPageUrl(url);
								// A configured logo is loaded through ImageLoader. Otherwise the
								// top activity's icon resource is decoded by readBitMap.
								if (!logo.isEmpty()) {
									mShareMedia.setThumb(ImageLoader.getBitmap(MainActivity.topActivity(), logo));
								} else {
									mShareMedia.setThumb(readBitMap(MyApplication.getInstance().getApplicationContext(), ConfigActivity.topActivity().getIcon()));
								}

								MyApplication.getInstance().getSocialApi().doShare(ConfigActivity.topActivity(), PlatformType.WEIXIN, mShareMedia, new ActionThirdWexin.MyShareListener());
							}
							// Runs after both branches, so the slot is answered whether the share
							// was sent here or the mini-app action was started.
							CmdHelper.sendMessage(_slot, 0, null, true);
						}
					});

					aDlg.addSheetItem(Lang.get("lang.auth.info.wxappscan"), ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
						@Override
						public void onClick(int which) {
							// mode is the local read at the start of execute, captured by this
							// listener, so the mode at execute time decides the choice here.
							if (mode.equals("in1")) {
								TreeNode vtrans = UtilsApp.gsTrans().node("auth_in1");
								// Clearing before ViewHelper.setField keeps values from an earlier
								// use of the auth_in1 node out of it, since term_id is read from
								// it right after.
								vtrans.clear();
								ViewHelper.setField(_vid, vtrans);
								String orid = vtrans.get("term_id");
								vtrans.set("auth_lname", "123" + orid);
								// The "in1" case passes the auth_in1 node name instead of the cfg
								// session_trans that the other branch uses.
								CmdHelper.ctrlAction(_widget, "actions.auth.wxminiscan", _vid, "auth_in1");
								CmdHelper.sendMessage(_slot, 0, null, true);
							} else {
								CmdHelper.ctrlAction(_widget, "actions.auth.wxminiscan", _vid, _cfg.get("session_trans"));
								CmdHelper.sendMessage(_slot, 0, null, true);
							}
						}
					});
				}
			if (UtilsApp.gsAppCfg().get("application.h5app.enable").equals("1")) {
				aDlg.addSheetItem(Lang.get("lang.auth.info.wxh5"), ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						CmdHelper.ctrlAction(_widget, "actions.auth.wxh5app", _vid, _cfg.get("session_trans"));
						CmdHelper.sendMessage(_slot, 0, null, true);
					}
				});
				aDlg.addSheetItem(Lang.get("lang.auth.info.h5scan"), ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
                        CmdHelper.ctrlAction(_widget, "actions.auth.h5appscan", _vid, _cfg.get("session_trans"));
						CmdHelper.sendMessage(_slot, 0, null, true);
					}
				});
			}
			// Cancel also answers the slot, so the caller is not left waiting when the sheet is
			// dismissed.
			aDlg.setCancelClick(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CmdHelper.sendMessage(_slot, 0, null, true);
				}
			});
			aDlg.show();
		}

		return 0;
	}
	@Override
	public void finish(TreeNode cfg, TreeNode params) {
	}

	@Override
	public String type() {
		return "fldcmp";
	}
}
