/*
 * Runs one configured WeChat action: execute picks a branch from cfg "method" and then starts
 * OAuth, shares a mini-program card, web page or QR image, or shows a QR image in a centered
 * dialog. For bind and login, MyAuthListener exchanges the returned code for an access token on an
 * HttpsPostThread. The token handler then requests the user profile, and the openid handler stores
 * the profile in the swap store and reports to the command slot. _slot and _cfg are set by execute
 * and read later by these callbacks and by finish. readBitMap decodes the app icon, which serves
 * as the fallback thumbnail.
 */
package com.mivenex.Cmd;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.allure.thirdlogin.PlatformType;
import com.allure.thirdlogin.listener.AuthListener;
import com.allure.thirdlogin.listener.ShareListener;
import com.allure.thirdlogin.share_media.ShareImageMedia;
import com.allure.thirdlogin.share_media.ShareMiniProgram;
import com.allure.thirdlogin.share_media.ShareWebMedia;
import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;
import com.mivenex.map.MapUtils;
import com.mivenex.scancode.QRCode;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

public class ActionThirdWexin implements IAction {
    /**
     * Config from the latest execute call; finish reads "method" from it, so finish depends on
     * execute having run first on this instance.
     */
    protected TreeNode _cfg;
    /**
     * Command slot that the auth callbacks and handlers report into through CmdHelper.sendMessage.
     */
    protected int _slot;

    @Override
    public int execute(TreeNode ctx, TreeNode cfg, TreeNode keys, int slot, final int vid) {
        // "method" selects the branch; a value matching no branch does nothing and still returns
        // 0.
        String act = cfg.get("method");
        String mode = cfg.get("mode");
        String info = cfg.get("info");
        // Stored before any asynchronous work so that listeners and handlers created below report
        // to this call's slot; a later execute on the same instance overwrites both fields.
        this._slot = slot;
        this._cfg = cfg;

        // Bind and login start the same OAuth flow through the shared social API; the only
        // difference is that login first records "wx" under "third.chnl" in the swap store.
        if(act.equals("bind")){
            MyApplication.getInstance().getSocialApi()
                    .doOauthVerify(ConfigActivity.topActivity(), PlatformType.WEIXIN, new MyAuthListener());

        }
        else if(act.equals("login")) {
            UtilsApp.gsSwap().set("third.chnl", "wx");
            MyApplication.getInstance().getSocialApi()
                    .doOauthVerify(ConfigActivity.topActivity(), PlatformType.WEIXIN, new MyAuthListener());
        }
        else if(act.equals("sharewxapp")) {  //分享小程序
            String img = cfg.get("logo");
            String orid  = cfg.get("orid");

            // Session values come from keys unless cfg names a transient node in session_trans.
            // The fallback web link is cfg "url", or Server.getWxMinAuth() when that is blank,
            // with uid and tid appended, e.g. base B, uid 7 and tid 3 give B?uid=7&tid=3.
            TreeNode stk = keys;
            if(!_cfg.get("session_trans").isEmpty())
                stk = UtilsApp.gsTrans().node(_cfg.get("session_trans"));
            //分享微信小程序
            String webpageUrl = cfg.get("url").isEmpty() ?  Server.getWxMinAuth() + "?uid=" + UtilsField.uid() + "&tid=" + stk.get("tid") :
                    cfg.get("url") + "?uid=" + UtilsField.uid() + "&tid=" + stk.get("tid");

            String title = cfg.get("title");
            //创建分享实例
            ShareMiniProgram media = new ShareMiniProgram();
            media.setTitle(title);
            //小程序原始ID
            media.setAppid(orid);
            // The mini-program page path carries the local phone value as the o_p query parameter.
            media.setParam("/pages/tab/ctrl?o_p=" + UtilsField.lphone());
            media.setDescription("");
            //兼容低版本的网页链接
            media.setWebPageUrl(webpageUrl);
            // A configured logo is loaded through ImageLoader; otherwise the top activity's icon
            // resource is decoded with readBitMap.
            if(!img.isEmpty()) {
                Bitmap her = ImageLoader.getBitmap(MainActivity.topActivity(), img);
                media.setThumb(her);
            }
            else {
                Bitmap her = readBitMap(MyApplication.getInstance().getApplicationContext(), ConfigActivity.topActivity().getIcon());
                media.setThumb(her);
            }
            // Share results go to MyShareListener, whose callbacks are empty, so this branch never
            // notifies the slot.
            MyApplication.getInstance().getSocialApi()
                    .doShare(ConfigActivity.topActivity(), PlatformType.WEIXIN, media, new MyShareListener());
        }
        else if(act.equals("miniapp") || act.equals("wxapp_auth")) {  //开启小程序授权流程
            // The logo and the original id come from app-wide config rather than cfg, so every
            // auth share points at the same mini-program.
            String img = UtilsApp.gsAppCfg().get("application.wxapp.logo_auth");
            String appid  = cfg.get("appid");
            // The authorization code from keys becomes the a_c parameter of the auth page.
            String code = keys.get("code");
            String orid = UtilsApp.gsAppCfg().get("application.wxapp.orid");

            TreeNode stk = keys;

            if(!_cfg.get("session_trans").isEmpty())
                stk = UtilsApp.gsTrans().node(_cfg.get("session_trans"));

            // When the resolved session has no term_id, keys is passed to ViewHelper.setField with
            // the view id and is then used as the source for the title and dates.
            if (stk.get("term_id").isEmpty()) {
                ViewHelper.setField(vid, keys);
                stk = keys;
            }

            //分享微信小程序
            String webpageUrl = cfg.get("url").isEmpty() ?  Server.getWxMinAuth() + "?uid=" + UtilsField.uid() + "&tid=" + stk.get("tid") :
                    cfg.get("url") + "?uid=" + UtilsField.uid() + "&tid=" + stk.get("tid");

            // Title is the auth label, then the device name from UtilsField.getTName when the
            // device is found (otherwise the raw term_id), then the expiry label and auth_end
            // formatted as "Y-m-d h:i:s". For example, term_id "A1" with no matching device gives
            // label + "A1" + expiry label + date.
            String title = Lang.get("lang.third.auth.auth_car");
            TreeNode dev = UtilsField.getDevice(stk.get("term_id"));
            if(dev != null)
                title += UtilsField.getTName(dev);
            else
                title += stk.get("term_id");
            title += Lang.get("lang.third.auth.auth_exp") +DateTime.format(stk.get("auth_end"), "Y-m-d h:i:s", 0);

            // Description is the validity label followed by the auth_begin to auth_end range,
            // joined by "-".
            String des = Lang.get("lang.third.auth.vecl_exp") + DateTime.format(stk.get("auth_begin"), "Y-m-d h:i:s", 0) +
                    "-" + DateTime.format(stk.get("auth_end"), "Y-m-d h:i:s", 0);

            //创建分享实例
            ShareMiniProgram media = new ShareMiniProgram();
            media.setTitle(title);
            //小程序原始ID
            media.setAppid(orid);
            media.setParam("/pages/tab/auth?a_c=" + code);
            media.setDescription(des);
            //兼容低版本的网页链接
            media.setWebPageUrl(webpageUrl);
            if(!img.isEmpty()) {
                Bitmap her = ImageLoader.getBitmap(MainActivity.topActivity(), img);
                media.setThumb(her);
            }
            else {
                Bitmap her = readBitMap(MyApplication.getInstance().getApplicationContext(), ConfigActivity.topActivity().getIcon());
                media.setThumb(her);
            }
            MyApplication.getInstance().getSocialApi()
                    .doShare(ConfigActivity.topActivity(), PlatformType.WEIXIN, media, new MyShareListener());
        }
        else if(act.equals("wxapp_scan")) {
            // Decodes the base64 image from keys and only displays it; nothing is shared. If the
            // bytes do not form an image, decodeByteArray returns null and the view shows nothing.
            byte[] decodedString = Base64.decode(keys.get("imgbase64"), Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

            Context context = MainActivity.topActivity();
            View mview = LayoutInflater.from(context).inflate(R.layout.auth_scancode_view, null);
            // Minimum width is the full display width, so the dialog spans the screen
            // horizontally.
            mview.setMinimumWidth(((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth());
            ImageView scan = (ImageView) mview.findViewById(R.id.scan);
            scan.setImageBitmap(decodedByte);
            Dialog mDialog = new Dialog(context, R.style.ActionSheetDialogStyle);
            mDialog.setContentView(mview);
            Window dialogWindow = mDialog.getWindow();
            dialogWindow.setGravity(Gravity.CENTER);
            mDialog.show();
        }
        else if(act.equals("wxh5app")) {  //创建分享实例 h5应用
            // Builds the H5 link from the configured base URL plus the code from keys. It is
            // encoded into a 1024x1024 black-on-white QR bitmap with error-correction level "H",
            // and the app icon is passed in as a logo with a 0.2 factor.
            String url = UtilsApp.gsAppCfg().get("application.h5app.url") + "?code=" + keys.get("code");

            Bitmap qr = QRCode.createQRCodeBitmap(url, 1024, 1024, "UTF-8", "H", "", Color.BLACK, Color.WHITE,
                    readBitMap(MyApplication.getInstance().getApplicationContext(), ConfigActivity.topActivity().getIcon()), 0.2f);

            // The QR bitmap is shared to WeChat as a plain image.
            ShareImageMedia smedia = new ShareImageMedia();
            smedia.setImage(qr);
            MyApplication.getInstance().getSocialApi()
                    .doShare(ConfigActivity.topActivity(), PlatformType.WEIXIN, smedia, new MyShareListener());
        }
        else if(act.equals("h5scan")) {  //创建分享实例 h5应用
            // Same QR bitmap as wxh5app, but it is shown in a local centered dialog instead of
            // being shared.
            String url = UtilsApp.gsAppCfg().get("application.h5app.url") + "?code=" + keys.get("code");

            Bitmap qr = QRCode.createQRCodeBitmap(url, 1024, 1024, "UTF-8", "H", "", Color.BLACK, Color.WHITE,
                    readBitMap(MyApplication.getInstance().getApplicationContext(), ConfigActivity.topActivity().getIcon()), 0.2f);

            Context context = MainActivity.topActivity();
            View mview = LayoutInflater.from(context).inflate(R.layout.auth_scancode_view, null);
            mview.setMinimumWidth(((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth());
            ImageView scan = (ImageView) mview.findViewById(R.id.scan);
            scan.setImageBitmap(qr);
            Dialog mDialog = new Dialog(context, R.style.ActionSheetDialogStyle);
            mDialog.setContentView(mview);
            Window dialogWindow = mDialog.getWindow();
            dialogWindow.setGravity(Gravity.CENTER);
            mDialog.show();
        }
        else if(act.equals("share")) {
            // Each blank cfg field falls back to a Lang string; the default URL is the Lang share
            // URL with the user id appended.
            String title = cfg.get("title");
            String desc = cfg.get("desc");
            String img = cfg.get("img");
            String url = cfg.get("url");

            if(url.isEmpty())
                url = Lang.get("lang.third.share.normal.url") + UtilsField.uid();
            if(title.isEmpty())
                title = Lang.get("lang.third.share.normal.title");
            if(desc.isEmpty())
                desc  = Lang.get("lang.third.share.normal.desc");


            ShareWebMedia media = new ShareWebMedia();
            ((ShareWebMedia) media).setTitle(title);  //标题
            ((ShareWebMedia) media).setDescription(desc);  //描述
            ((ShareWebMedia) media).setWebPageUrl(url);  //网页地址
            // Unlike the mini-program branches, the icon fallback is tested first; a non-empty img
            // is fetched through ImageLoader.
            if(img.isEmpty()) {
                Bitmap her = readBitMap(MyApplication.getInstance().getApplicationContext(), ConfigActivity.topActivity().getIcon());
                ((ShareWebMedia) media).setThumb(her);
            }
            else {
                Bitmap her = ImageLoader.getBitmap(MainActivity.topActivity(), img);
                ((ShareWebMedia) media).setThumb(her);
            }
            MyApplication.getInstance().getSocialApi()
                    .doShare(ConfigActivity.topActivity(), PlatformType.WEIXIN, media, new MyShareListener());
        }
        else if(act.equals("shareapp")) {
            String title = cfg.get("title");
            String desc = cfg.get("desc");
            String img = cfg.get("img");
            String url = cfg.get("url");

            // Blank fields fall back to distribution values: a download page named after
            // Distribute.distribute(), and the app name for both title and description.
            if(url.isEmpty())
                url = "http://download.example/app/" + Distribute.distribute() + ".html";
            if(title.isEmpty())
                title = Distribute.getAppName();
            if(desc.isEmpty())
                desc  = Distribute.getAppName();


            ShareWebMedia media = new ShareWebMedia();
            ((ShareWebMedia) media).setTitle(title);  //标题
            ((ShareWebMedia) media).setDescription(desc);  //描述
            ((ShareWebMedia) media).setWebPageUrl(url);  //网页地址
            if(img.isEmpty()) {
                Bitmap her = readBitMap(MyApplication.getInstance().getApplicationContext(), ConfigActivity.topActivity().getIcon());
                ((ShareWebMedia) media).setThumb(her);
            }
            else {
                Bitmap her = ImageLoader.getBitmap(MainActivity.topActivity(), img);
                ((ShareWebMedia) media).setThumb(her);
            }
            MyApplication.getInstance().getSocialApi()
                    .doShare(ConfigActivity.topActivity(), PlatformType.WEIXIN, media, new MyShareListener());
        }
        else if(act.equals("shareaddr")) {
            // Shares the current device's last location. info is a Lang key prefix, so info "x"
            // reads x.title, x.desc and x.url. With no current device the method returns 0 before
            // anything is shared.
            TreeNode her = UtilsField.curdev();
            String title = Lang.get(info + ".title");
            String desc = Lang.get(info + ".desc");
            String img = Lang.get("");
            String url = Lang.get(info + ".url") + UtilsField.uid();
            if(her == null)
                return 0;

            // The device's latitude and longitude are passed through MapUtils.gdMars, and the
            // converted point is what goes into the navigation link.
            MapUtils.LatLng cb = MapUtils.gdMars(her.getDouble("lloc.lat"), her.getDouble("lloc.lng"));

            // A known address is appended to the description after a colon.
            if(!her.get("lloc.addr").isEmpty())
                desc += ":" + her.get("lloc.addr");

            try {
                // dest is "longitude,latitude" with six decimals in Locale.US so the separator is
                // always a dot, e.g. lat 22.5 and lng 114.05 give "114.050000,22.500000",
                // URL-encoded as 114.050000%2C22.500000. If encoding throws, url keeps the
                // Lang-derived value built above.
                url = "https://m.amap.com/navi/?dest=" + URLEncoder.encode(String.format(Locale.US, "%.6f,%.6f", cb.longitude, cb.latitude), "UTF-8")+
                            "&destName=" + UtilsField.getTName(her) +
                            "&hideRouteIcon=1&key=YOUR_AMAP_KEY";
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            ShareWebMedia media = new ShareWebMedia();
            ((ShareWebMedia) media).setTitle(title);  //标题
            ((ShareWebMedia) media).setDescription(desc);  //描述
            ((ShareWebMedia) media).setWebPageUrl(url);  //网页地址
            // This branch always uses the app icon as the thumbnail.
            Bitmap bitmapr = readBitMap(MyApplication.getInstance().getApplicationContext(), ConfigActivity.topActivity().getIcon());
            ((ShareWebMedia) media).setThumb(bitmapr);

            MyApplication.getInstance().getSocialApi()
                    .doShare(ConfigActivity.topActivity(), PlatformType.WEIXIN, media, new MyShareListener());
        }
        else if(act.equals("pay")) {

        }
        // Every branch returns 0; only bind and login later report an outcome to the slot, from
        // their callbacks.
        return 0;
    }

    /**
     * Decodes a raw resource into a bitmap. RGB_565 stores 2 bytes per pixel instead of 4 and
     * drops alpha, which keeps thumbnails and QR logos small. Returns null if the resource cannot
     * be decoded.
     */
    public static Bitmap readBitMap(Context context, int resId){
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        //获取资源图片
        InputStream is = context.getResources().openRawResource(resId);
        Bitmap bitmap = BitmapFactory.decodeStream(is,null,opt);
        return bitmap;
    }

    /**
     * Every branch is empty; the only work is reading method and mode from _cfg.
     */
    public void finish(TreeNode ctx, TreeNode keys) {
        String act = _cfg.get("method");
        String mode = _cfg.get("mode");
        if(act.equals("bind")) {

        }
        else if(act.equals("login")) {

        }
        else if(act.equals("share")) {

        }
        else if(act.equals("pay")) {

        }
    }

    public String type() {
        return "fldcmp";
    }

    /**
     * Any message reports result -1 with no data to the saved slot.
     */
    Handler hCall = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            CmdHelper.sendMessage(_slot, -1, null);
        }
    };

    /**
     * Receives the token exchange result. what 0 carries the JSON response in obj; access_token
     * and openid from it build the userinfo request, whose reply goes to the openid handler. Any
     * other what reports EC2101 to the slot.
     */
    Handler token = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 0:
                    String strr = (String)(msg.obj);

                    TreeNode her = new TreeNode();
                    TreeJson.parse(her, strr);

                    String url = "https://api.weixin.qq.com/sns/userinfo?access_token=" + her.get("access_token") + "&openid=" + her.get("openid");
                    // openid is declared below but is an instance field, so it is initialized by
                    // the time this main-looper message runs.
                    HttpsPostThread apt = new HttpsPostThread(openid, url);
                    apt.start();

                    break;
                default:
                    TreeNode ret = new TreeNode();
                    UtilsField.setRetCode(ret, "EC2101");
                    CmdHelper.sendMessage(_slot, 0, ret);

                    break;
            }
        }
    };

    /**
     * Receives the userinfo response. On what 0 it shows the waiting dialog, stores avatar,
     * nickname, unionid and openid in the swap store, and reports 0 to the slot. Any other what
     * reports EC2101.
     */
    Handler openid = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 0:
                    String strr = (String)(msg.obj);

                    TreeNode her = new TreeNode();
                    TreeJson.parse(her, strr);

                    UtilsDialog.showWaiting();
                    // Escaped "\/" sequences in the avatar URL are turned back into "/" before
                    // storing.
                    UtilsApp.gsSwap().set("third.wx.avatar", her.get("headimgurl").replace("\\/", "/"));
                    UtilsApp.gsSwap().set("third.wx.nickname", her.get("nickname"));
                    UtilsApp.gsSwap().set("third.wx.union_id", her.get("unionid"));
                    UtilsApp.gsSwap().set("third.wx.open_id", her.get("openid"));

                    CmdHelper.sendMessage(_slot, 0, null, false);
                    break;
                default:
                    TreeNode ret = new TreeNode();
                    UtilsField.setRetCode(ret, "EC2101");
                    CmdHelper.sendMessage(_slot, 0, ret);

                    break;
            }
        }
    };

    /**
     * OAuth callbacks for bind and login. onComplete sends the returned code, with the appid and
     * secret from app config, as an authorization_code grant and routes the reply to the token
     * handler. Errors and cancels report EC2100 with result 0.
     */
    public class MyAuthListener implements AuthListener {

        @Override
        public void onComplete(PlatformType platform_type,Map<String, String> data){
            String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid="
                    + UtilsApp.gsAppCfg().get("application.third.weixin.appid") + "&secret="
                    + UtilsApp.gsAppCfg().get("application.third.weixin.secret") + "&code="
                    + data.get("code") + "&grant_type=authorization_code";

            HttpsPostThread apt = new HttpsPostThread(token, url);
            apt.start();
        }

        @Override
        public void onError(PlatformType platform_type, String error){
            TreeNode ret = new TreeNode();
            ret.clear();
            UtilsField.setRetCode(ret, "EC2100");
            CmdHelper.sendMessage(_slot, 0, ret);
        }

        @Override
        public void onCancel(PlatformType platform_type){
            TreeNode ret = new TreeNode();
            UtilsField.setRetCode(ret, "EC2100");
            CmdHelper.sendMessage(_slot, 0, ret);
        }
    }

    /**
     * Every share callback is empty, so share success, failure and cancel never reach a command
     * slot. Being static, it keeps no reference to the action instance.
     */
    public static class MyShareListener implements ShareListener {
        @Override
        public void onComplete(PlatformType platform_type){
        }

        @Override
        public void onError(PlatformType platform_type, String error){
        }

        @Override
        public void onCancel(PlatformType platform_type){
        }
    }
}
