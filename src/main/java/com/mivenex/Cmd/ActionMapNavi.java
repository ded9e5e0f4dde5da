/*
 * Starts navigation to the current device's stored location in an external map app. execute picks
 * the path from UtilsField.getMapType(): for "google" it shows a confirm whose answer goes to the
 * handlers h1 and h3, and otherwise it shows an action sheet whose three items call openGaoDeNavi,
 * openBaiDuNavi and openTencentMap. Each open method reads the "lloc" node of UtilsField.curdev(),
 * converts its coordinates, builds a route URI for one app and sends an ACTION_VIEW intent limited
 * to that app's package.
 */
package com.mivenex.Cmd;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.ActionSheetDialog;
import com.mivenex.export.UtilsDialog;
import com.mivenex.map.MapUtils;

// type       : fldcmp
// description: 跳转到第三方APP进行导航。
public class ActionMapNavi implements IAction {
    protected TreeNode _cfg;
    protected int _slot;

    /**
     * Package names given to Intent.setPackage, so each route URI goes to exactly one app instead
     * of to a chooser.
     */
    private static final String PN_BAIDU_MAP = "com.baidu.BaiduMap";//百度地图包名
    private static final String PN_GAODE_MAP = "com.autonavi.minimap";//高德地图包名
    private static final String PN_TENCENT_MAP = "com.tencent.map";//腾讯地图包名

    @Override
    public int execute(TreeNode widget, TreeNode cmd, TreeNode data, int slot, int vid) {
        String mode = cmd.get("mode");

        // Only the exact string "google" takes the confirm path; every other map type gets the
        // action sheet.
        if ( UtilsField.getMapType().equals("google") ) {
            // Both handlers receive the dialog's answer as a Message, and both return early when
            // arg1 is -1.
            UtilsDialog.showConfirm("lang.map.alert.navi_call", h1, h3);
        } else {
            ActionSheetDialog dl = new ActionSheetDialog(ConfigActivity.topActivity())
                    .builder()
                    .setCancelable(true)
                    .setCanceledOnTouchOutside(true);
            dl.addSheetItem(Lang.get("lang.usr.app.maptype_gaode"), ActionSheetDialog.SheetItemColor.Blue,
                            new ActionSheetDialog.OnSheetItemClickListener() {
                                @Override
                                public void onClick(int which) {
                                    openGaoDeNavi();
                                }
                            });
            dl.addSheetItem(Lang.get("lang.usr.app.maptype_baidu"), ActionSheetDialog.SheetItemColor.Blue,
                            new ActionSheetDialog.OnSheetItemClickListener() {
                                @Override
                                public void onClick(int which) {
                                    openBaiDuNavi();
                                }
                            });
            dl.addSheetItem(Lang.get("lang.usr.app.maptype_tencent"), ActionSheetDialog.SheetItemColor.Blue,
                            new ActionSheetDialog.OnSheetItemClickListener() {
                                @Override
                                public void onClick(int which) {
                                    openTencentMap();
                                }
                            });
            dl.show();
        }
        // This runs right after the dialog is shown, not from the item or handler callbacks, so
        // the slot gets 0 whatever the user picks, or if nothing is picked.
        CmdHelper.sendMessage(slot, 0, null, true);
        return 0;
    }

    public static void openTencentMap() {
        TreeNode llo = UtilsField.curdev().node("lloc");
        // MapUtils.transform2Mars converts the stored lat/lng; index 0 goes into tocoord as
        // latitude and index 1 as longitude, and getTName(llo) supplies the destination label in
        // the to parameter.
        double[] bdRet = MapUtils.transform2Mars(llo.getDouble("lat"), llo.getDouble("lng"));

        //腾讯地图路线规划
        String default_url = "qqmap://map/routeplan?type=drive&policy=0&referer=exampleapp&to=" + UtilsField.getTName(llo ) + "&tocoord=" + bdRet[0] + "," + bdRet[1];

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage(ActionMapNavi.PN_TENCENT_MAP);
        intent.setData(Uri.parse(default_url));
        // With the package pinned and that app not installed, startActivity throws
        // ActivityNotFoundException; the catch shows the no_map_tx alert instead of letting the
        // exception escape.
        try {
            MainActivity._mainAct.startActivity(intent);
        }catch (Exception e) {
            e.printStackTrace();
            UtilsDialog.showAlert("lang.map.alert.no_map_tx", null);
        }
    }
    public static void openBaiDuNavi()
    {
        TreeNode llo = UtilsField.curdev().node("lloc");
        // This app gets MapUtils.bdMars instead of the transform2Mars used by the other two, so
        // its coordinates are converted differently; the pair fills latlng: and getTName fills
        // name:.
        double[] bdRet = MapUtils.bdMars(llo.getDouble("lat"), llo.getDouble("lng"));

        String default_url = "baidumap://map/direction?mode=driving&&destination=latlng:" + bdRet[0] + "," + bdRet[1] + "|name:" + UtilsField.getTName(llo) ;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage(ActionMapNavi.PN_BAIDU_MAP);
        intent.setData(Uri.parse(default_url));
        try {
            MainActivity._mainAct.startActivity(intent);
        }catch (Exception e) {
            e.printStackTrace();
            UtilsDialog.showAlert("lang.map.alert.no_map_baidu", null);
        }

    }
    public static void openGaoDeNavi()
    {
        TreeNode llo = UtilsField.curdev().node("lloc");
        // The conversion is the same as in openTencentMap; index 0 becomes dlat and index 1
        // becomes dlon.
        double[] bdRet = MapUtils.transform2Mars(llo.getDouble("lat"), llo.getDouble("lng"));
        //高德地图路线规划
        String default_url = "amapuri://route/plan?sourceApplication=exampleapp&dlat=" + bdRet[0] + "&dlon=" + bdRet[1] + "&dname=" + UtilsField.getTName(llo) + "&dev=0&t=0";

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage(ActionMapNavi.PN_GAODE_MAP);
        intent.setData(Uri.parse(default_url));
        try {
            MainActivity._mainAct.startActivity(intent);
        }catch (Exception e) {
            e.printStackTrace();
            UtilsDialog.showAlert("lang.map.alert.no_map_gaode", null);
        }
    }

    /**
     * For any arg1 other than -1, opens a geo: URI with the raw, unconverted lat/lng and a fixed
     * label. No package is set, so any app that handles geo: can take it, and failures are only
     * printed, with no alert.
     */
    public static Handler h1 = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == -1) {
                return;
            }
            UtilsField.getMapType().equals("google");
            try {
                TreeNode llo = UtilsField.curdev().node("lloc");
                Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + llo.getDouble("lat") + "," + llo.getDouble("lng") + "( Location vehicle)");
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ConfigActivity.topActivity().startActivity(mapIntent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Returns on -1 and takes no action otherwise, so this answer of the confirm starts no
     * navigation.
     */
    public static Handler h3 = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == -1) {
                return;
            }
        }
    };

    @Override
    public void finish(TreeNode widget, TreeNode cmd) {

    }

    @Override
    public String type() {
        return "fldcmp";
    }
}
