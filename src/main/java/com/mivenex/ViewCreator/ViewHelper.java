/*
 * Builds Android screens from a configuration tree: each item's "type" is looked up in a static
 * registry to create a view creator, which draws its widget in a rectangle stacked below the one
 * before it. Each build gets an integer id from a shared counter, and its creators are kept in a
 * static map under that id. Later calls such as field binding, language change, triggers, appear,
 * disappear and resize then reach all of them through that map. Buttons queued with addBtn are
 * attached only after a build's item loop ends. The getBind and setBind methods read and write an
 * item's "databind" value in one of several stores chosen by its type.
 */
package com.mivenex.ViewCreator;

import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;
import com.touchid.fingerprint.FingerprintVerifyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.altbeacon.beacon.logging.LogManager;

public class ViewHelper {
    /**
     * Shared id counter. getViewId, initVid and the four-argument create each take its current
     * value and then increment it, so ids start at 1 and rise across all callers.
     */
    static int _idx             = 1;
    static String _strLang;
    /**
     * Registry from configuration type name to creator class, filled by init and read by
     * newViewCreator. Several names share one class, for example "texthint" and "texthintpwd", or
     * "absimglstami" and "absimglst".
     */
    static Map<String, Class> _creators = new TreeMap<>();
    /**
     * Creator lists per build id. initVid and the four-argument create add entries; release and a
     * failed create remove them. Every fan-out method looks up its id here and returns false when
     * the id is absent.
     */
    static Map<Integer, List<IViewCreator>> _views = new TreeMap<>();
    static Map<String, View> _vlist = new TreeMap<>();
    static Map<Integer, View> _responder = new TreeMap<>();

    /**
     * Buttons queued during a build. create adds them to scrList after all items are laid out and
     * then clears the queue. A failed build also clears it, so leftover buttons never reach the
     * next build.
     */
    static List<Btn> _btns = new ArrayList<>();
    /**
     * The empty check makes repeated calls from create and newViewCreator fill the registry only
     * once.
     */
    static void init() {
        if (_creators.isEmpty()) {
            _creators.put("space", CreatorSpace.class);
            _creators.put("absslider", CreatorAbsSlider.class);
            _creators.put("absstepslider", CreatorAbsSliderStep.class);
            _creators.put("absimg", CreatorAbsImg.class);
            _creators.put("absprocess", CreatorAbsProcess.class);
            _creators.put("absimglab", CreatorAbsImgLab.class);
            _creators.put("absswitch", CreatorAbsSwitch.class);
            _creators.put("absbtn", CreatorAbsBtn.class);
            _creators.put("absver", CreatorAbsVersion.class);
            _creators.put("absimgbtn", CreatorAbsImgBtn.class);
            _creators.put("absimgstbtn", CreatorAbsImgStBtn.class); //图片选择按钮，无选择文字
            _creators.put("abslabel", CreatorAbsLabel.class);
            _creators.put("abslabvar", CreatorAbsLabelVariant.class);
            _creators.put("abstexthint", CreatorAbsTextHint.class);
            _creators.put("absmline", CreatorAbsMulLabel.class);
            _creators.put("absani", CreatorAbsImgAmi.class);            //简单循环图片动画显示
            _creators.put("absimglstami", CreatorAbsImLstAmi.class);    //循环图片动画显示，有波动倍数
            _creators.put("absimglst", CreatorAbsImLstAmi.class);       //显示图片轮播
            _creators.put("absimgtimeout", CreatorAbsImgTimeout.class); //显示图片，自动超时消失
            _creators.put("abscircle", CreatorAbsCircle.class);         //圆形图片
            _creators.put("absbtnlst", CreatorAbsBtnList.class);        //按钮列表
            _creators.put("absimgro", CreatorAbsImgRotate.class);
            _creators.put("absgrp", CreatorAbsGroupView.class);
            _creators.put("absgrplst", CreatorAbsGroupList.class);
            _creators.put("absgrpdatalst", CreatorAbsGroupDataList.class);
            _creators.put("absscroll", CreatorAbsScrollView.class);
            _creators.put("absscroll2", CreatorAbsScrollView2.class);
            _creators.put("absmapview", CreatorAbsMapView.class);
            _creators.put("absmap", CreatorAbsMap.class);
            _creators.put("absswbtn", CreatorAbsSwBtn.class);
            _creators.put("abssw", CreatorAbsSw.class);
            _creators.put("abstimer", CreatorAbsTimer.class);
            _creators.put("abstimerprog", CreatorAbsTimerProgress.class);
            _creators.put("absweb", CreatorAbsWebview.class);

            _creators.put("absvcode", CreatorAbsValidHint.class);
            _creators.put("absavatar", CreatorAbsAvatar.class);
            _creators.put("absvoice", CreatorAbsVoice.class);
            _creators.put("abslabtips", CreatorAbsLabTips.class);
            _creators.put("absimgslide", CreatorAbsImSlide.class);       //图片横向滚动
            _creators.put("absobdlist", CreatorAbsObdListCode.class);   //扫描OBD设备
            _creators.put("absscanami", CreatorAbsObdScan.class);       //扫码动画
            _creators.put("absdate", CreatorAbsDate.class);             //type=date/datetime, 根据系统格式自动显示
            _creators.put("absimgstami", CreatorAbsLstStAmi.class);     //显示列表状态,列表内容是数字行，但显示为图片
            _creators.put("abstabstrip", CreatorAbsTabtrip.class);      //页面Tab页
            _creators.put("absdatalist", CreatorDataList.class);        //datalist显示，CreatorDataList以File=_data文件为显示数据
            _creators.put("absradio", CreatorAbsRadioGroup.class);      //单选或多选(RadioGroup)显示
            _creators.put("abswheeltime", CreatorAbsWheelTime.class);      //时间控件用WheelView显示
            _creators.put("abswheelopt", CreatorAbsWheelOption.class);     //选项用WheelView显示
            _creators.put("scancode", CreatorScanCode.class);           //扫码输入
            _creators.put("imglst", CreatorImageScroll.class); //图片轮播
            _creators.put("btnlist", CreatorButtonList.class);          //按钮列表
            _creators.put("btnsel", CreatorAbsBtnSelect.class);
            _creators.put("absbtnsel", CreatorAbsBtnSelect.class);
            _creators.put("abscheck", CreatorAbsCheck.class);
            _creators.put("version", CreatorVersion.class);
            _creators.put("listitem", CreatorListItem.class);
            _creators.put("listpicker", CreatorListPicker.class);
            _creators.put("pickerdate", CreatorPickerDate.class);     //type=date，根据系统格式，日期格式的Picker方式显示
            _creators.put("listswitch", CreatorListSwitch.class);
            _creators.put("listcheck", CreatorListCheck.class);
            _creators.put("labelfield", CreatorLabelField.class);
            _creators.put("textfield", CreatorTextField.class);
            _creators.put("listrepeat", CreatorListRepeat.class); //list内容中重复field时，产生一个list
            _creators.put("textarea", CreatorTextArea.class);
            _creators.put("image", CreatorImage.class); //adjust=0原样，1=宽度方向适屏, 2=高度适应屏,其余原样
            _creators.put("texthint", CreatorTextHint.class);
            _creators.put("texthintpwd", CreatorTextHint.class);  //加密输入框，输入按钮加密显示眼睛
            _creators.put("button", CreatorButton.class);
            _creators.put("valid", CreatorListValid.class);
            _creators.put("validhint", CreatorValidHint.class);
            _creators.put("complex", CreatorComplex.class);
            _creators.put("tblist", CreatorTableList.class);  //表格型列表
            _creators.put("listproc", CreatorListProcess.class);  //进度条列表
            _creators.put("tbform", CreatorTableSession.class); //表格型Session表单
            _creators.put("abstbform", CreatorAbsObdListCode.class);
            _creators.put("absmpgrpbar", CreatorAbsMPGroupBars.class); //mp chart
            _creators.put("absmpcharline", CreatorAbsMPChartLine.class); //mp chart lines
            _creators.put("absmpcharpie", CreatorAbsMPChartPie.class); //mp chart pie
            _creators.put("absmpcharlines", CreatorAbsMPChartLines.class); //mp chart lines, 可配置数据取值范围
            _creators.put("abslistinfo", CreatorAbsListInfo.class);      //系统处理错误过程信息
            _creators.put("abscirclemenu", CreatorAbsCircle.class);      //菜单转动
            _creators.put("vertical", CreatorAbsVerticalView.class);
            _creators.put("container", CreatorContainer.class);
            _creators.put("daterange", CreatorListDateRange.class); //日期选择(开始和结束)
            _creators.put("abslistview", CreatorAbsListView.class); //ListView形式
            // Hands the filled registry to the application object once the built-in entries are in
            // place.
            MyApplication.getInstance().initViewCreateor(_creators);
        }
    }

    /**
     * Returns a fresh id without registering a creator list, unlike initVid.
     */
    public static int getViewId() {
        return _idx++;
    }

    /**
     * Reserves an id and registers an empty creator list for it. Fan-out calls with this id then
     * return true even before anything is built, and the five-argument create appends to this same
     * list.
     */
    public static int initVid() {
        int n = _idx++;
        List<IViewCreator> vlist = new ArrayList<>();
        _views.put(n, vlist);
        return n;
    }

    /**
     * Queues the button with its layout parameters. It is added to the layout only at the end of
     * create, after the item views.
     */
    public static void addBtn(Button btn, RelativeLayout.LayoutParams layout) {
        Btn newbtn = new Btn();
        newbtn.p = layout;
        newbtn.v = btn;
        _btns.add(newbtn);
    }

    /**
     * Allocates a new id with an empty list and builds oview's items into it, passing view to
     * every creator as its parent widget. Returns the id, or -1 when the last creator that ran
     * reported a negative height.
     */
    static public int create(TreeNode view, TreeNode oview, MyRelativeLayout scrList, Rect rect) {
        int n = _idx++;
        List<IViewCreator> vlist = new ArrayList<>();
        _views.put(n, vlist);
        init();
        return create(view, oview, scrList, rect, n);
    }
    /**
     * An empty role always passes. Otherwise the role passes unless the config entry
     * "role.menurole.<role>" is exactly "0"; for example "1" passes and "0" fails. mrole must not
     * be null, because isEmpty is called on it.
     */
    public static boolean checkMenuRole(String mrole) {
        if (mrole.isEmpty() || !DataHelper.getcfg("role.menurole." + mrole).equals("0"))
            return true;
        return false;
    }
    /**
     * Applies an item's visibility filters in order: platform, show language, skip language,
     * device role, user role, menu role, then a named condition. The first filter that fails hides
     * the item, and a filter with an empty attribute is skipped.
     */
    public static boolean checkRole(TreeNode item)  {
        String mrole  = item.get("mrole");
        String drole  = item.get("drole");
        String urole  = item.get("urole");
        String dmenu  = item.get("dmenu");
        String check  = item.get("check");
        String chkmod = item.get("chkmod");
        TreeNode device = UtilsField.curdev();
        String platform = item.get("platform");
        // Returns false when a platform is given that names neither "ads" nor "android". An empty
        // platform passes.
        if (!platform.isEmpty() && !(platform.contains("ads") || platform.contains("android"))) return false;

        String showlang = item.get("showlang");
        // showlang keeps the item only for that exact language; skiplang below hides it only for
        // that exact language.
        if (!showlang.isEmpty() && !showlang.equals(Distribute.getLanguage())) return false;

        String skiplang = item.get("skiplang");
        if (!skiplang.isEmpty() && skiplang.equals(Distribute.getLanguage())) return false;

        if (!drole.isEmpty() && DataHelper.getcfg("role.devrole." + drole).equals("0")) return false;
        // A user role equal to the literal "220013" skips the config lookup and passes.
        if (!urole.isEmpty() && !urole.equals("220013") && DataHelper.getcfg("role.usrrole." + urole).equals("0")) return false;
        if (!mrole.isEmpty() && DataHelper.getcfg("role.menurole." + mrole).equals("0")) return false;
        // A named condition decides the final result; names checkCond does not know pass.
        if (!check.isEmpty()) return checkCond(check);
        return true;
    }
    /**
     * Matches the condition name case-insensitively, so "TOUCHID" is the same as "touchid". Any
     * name not listed here returns true.
     */
    public static boolean checkCond(String cond) {
        TreeNode cfg = UtilsApp.gsAppCfg();
        if (cond.compareToIgnoreCase("touchid") == 0){
            // Passes only when canAuthenticate returns a positive value for the top activity.
            if (FingerprintVerifyManager.canAuthenticate(ConfigActivity.topActivity()) > 0) {
                return true;
            }
            return false;
        }
        if (cond.compareToIgnoreCase("phone_unbind") == 0){
            // Both phone conditions depend only on whether the bound phone string is empty.
            return UtilsField.bphone().isEmpty();
        }
        if (cond.compareToIgnoreCase("phone_bind") == 0){
            return !UtilsField.bphone().isEmpty();
        }
        if (cond.compareToIgnoreCase("has_wexin") == 0) {
            // The third-party conditions pass when the app config holds a non-empty appid at the
            // given path. skincolor uses has, a presence test, instead of an emptiness test.
            if (!cfg.get("application.third.weixin.appid").isEmpty()) return true;
            return false;
        }
        if (cond.compareToIgnoreCase("has_qq") == 0) {
            if (!cfg.get("application.third.qq.appid").isEmpty()) return true;
            return  false;
        }
        if (cond.compareToIgnoreCase("skincolor") == 0) {
            if (cfg.has("widget.skin.colors")) return true;
            return  false;
        }
        return true;
    }
    /**
     * Sizes scrList before building. With "full" set to "1" it takes the main activity's width and
     * app height. Otherwise width and height are scaled by ConfigActivity._width / full_width:
     * full_width 375 on a 1080 screen, with width 375 and height 200, gives a rate of 2.88, so _iw
     * is 1080 and _ih is 576. _vw and _vh keep the raw config values. full_width must be nonzero
     * for the scale to be finite.
     */
    public static int createView(TreeNode parent, MyRelativeLayout scrList, TreeNode item, int id) {
        if (item.get("full").equals("1")) {
            scrList._iw = MainActivity._width;
            scrList._ih = MainActivity._app_height;
            scrList._vw = item.getInt("width");
            scrList._vh = item.getInt("height");
        } else {
            float rate = ConfigActivity._width / item.getFloat("full_width");
            scrList._iw = (int) (item.getFloat("width") * rate);
            scrList._ih = (int) (item.getFloat("height") * rate);
            scrList._vw = item.getInt("width");
            scrList._vh = item.getInt("height");
        }

        // The -1 (MATCH_PARENT) sizes are replaced at once by the computed width and height, and
        // the zero margins pin the layout to the parent's origin.
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(-1,-1);
        layout.leftMargin = 0;
        layout.topMargin = 0;
        layout.width = scrList._iw;
        layout.height = scrList._ih;
        scrList.setLayoutParams(layout);

        Rect rect = new Rect(0,0,scrList._iw,scrList._ih);
        return create(parent, item, scrList, rect, id);
    }
     /**
      * Lays items out top to bottom inside rect. Each item's rectangle starts at the current y and
      * reaches rect.right. After the creator draws, y moves down by the returned height, plus the
      * line space, plus the item's "space" in dp. rect.bottom is set to the final y, so the caller
      * learns how much height was used.
      */
     static public int create(TreeNode parent, TreeNode vcfg,  MyRelativeLayout scrList, Rect rect, int id) {
        Rect rect2 = new Rect();
        // An id not yet registered by initVid or the other create gives a null list, and the first
        // vlist.add then throws.
        List<IViewCreator> vlist = getViewList(id);

        float fitH = vcfg.getFloat("linespace");
        float Hpx = vcfg.getFloat("lineheight");
        float y = rect.top;
        float x = rect.left;
        TreeNode items = vcfg.node("items");
        float rate = vcfg.getFloat("rate");

        float lineSpace = DensityUtil.dip2px(scrList.getContext(), fitH);
        init();

        //高度(dp to px)
        float H;
        // Line height order: lineheight_px above 10 is used as raw pixels. Otherwise lineheight is
        // used in dp, or 50 dp when lineheight is below 0.1. For example, lineheight 40 at density
        // 3 gives 120 px.
        if(vcfg.getFloat("lineheight_px") > 10) {
            H = vcfg.getFloat("lineheight_px");
        } else if(Hpx < 0.1) {
            H = DensityUtil.dip2px(scrList.getContext(), 50);
        } else {
            H = DensityUtil.dip2px(scrList.getContext(), Hpx);
        }
        // A zero line space becomes 1 pixel. A missing rate falls back to 0.38, which is passed to
        // every creator.
        if(lineSpace < 0.01) lineSpace = 1;
        if(rate < 0.01) rate = 0.38f;
        int n = 0;
        for(String name: items.enumerator(-14)) {
            TreeNode item = items.node(name);

            //对象验证角色
            if(!checkRole(item)) continue;

            // An unknown type, or a class that cannot be instantiated, skips the item without any
            // notice.
            IViewCreator ctrl = newViewCreator(item.get("type"), parent);
            if(ctrl == null) continue;

            //设置视图高度
            float hpx = item.getFloat("height");
            String hpxs = item.get("height");
            // The id is set before create, so getCreator and targeted triggers can find this
            // creator.
            ctrl.setId(item.get("id"));

            float h2 = 0;
            // "match" takes the whole height of the container rect. A height below 0.01 uses the
            // default line height H; any other value is taken as dp.
            if (hpxs.equals("match")) {
                h2 = rect.bottom - rect.top;
            } else if (hpx < 0.01) {
                h2 = H;
            } else {
                h2 = DensityUtil.dip2px(scrList.getContext(), hpx);
            }
            // rect2 is a single Rect object, reset for each item.
            rect2.set((int)x, (int)y, rect.right, (int)(h2 + y));

            //容器布局调整
            adjustLayout(rect, rect2, item);

            // The creator joins the list before it draws, so it stays registered even when create
            // returns a negative value.
            vlist.add(ctrl);
            n = ctrl.create(id, scrList, item, rect2, rate);
            // A negative result skips the y advance, so the next item starts at the same y.
            if(n < 0) continue;

            y = y + n + lineSpace + DensityUtil.dip2px(scrList.getContext(), item.getFloat("space"));
        }
        rect.bottom = (int)y;
        // Only the result of the last creator that ran decides failure; earlier negatives only
        // skip their advance. On failure the id is dropped from _views, queued buttons are
        // discarded and -1 is returned.
        if (n < 0){
            _views.remove(id);
            _btns.clear();
            return -1;
        }
        // Queued buttons are attached only now, after every item view.
        if (!_btns.isEmpty()){
            for(Btn btn : _btns) {
                scrList.addView(btn.v, btn.p);
            }
            _btns.clear();
        }

        _views.put(id, vlist);
        return id;
    }

    /**
     * Builds a creator through its no-argument constructor and returns null for an unknown type or
     * a failed instantiation, printing the exception. Calls init itself, so it works before any
     * create call.
     */
    public static IViewCreator newViewCreator(String type, TreeNode parent) {
        IViewCreator ctrl = null;
        init();
        Class cls = _creators.get(type);
        if (cls != null) {
            try {
                ctrl = (IViewCreator) cls.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        if (ctrl != null) ctrl._widget = parent;
        return ctrl;
    }
    /**
     * Lays items out left to right in one row. Each item's "rate" is a percentage of rect's width:
     * with width 1000 and rates 30 and 70, the items span 0–300 and 300–1000 from rect.left. The
     * row starts "space" dp below rect.top and is lineheight dp tall, or the full rect height when
     * that is under 0.1. Returns space plus row height. No role check is made, and the creators'
     * returned heights are ignored.
     */
    public static int createHorizontal(TreeNode parent, int id, TreeNode vcfg,  MyRelativeLayout scrList, Rect rect) {
        Rect rect2 = new Rect();
        List<IViewCreator> vlist = getViewList(id);
        float y = rect.top;
        float x = rect.left;
        float rate = vcfg.getFloat("rate");
        float space = DensityUtil.dip2px(scrList.getContext(), vcfg.getFloat("space"));
        y = y + space;
        float h = DensityUtil.dip2px(scrList.getContext(), vcfg.getFloat("lineheight"));
        if (h < 0.1) h = rect.height();

        TreeNode items = vcfg.node("items");
        for(String name: items.enumerator(-14)) {
            TreeNode item = items.node(name);
            IViewCreator ctrl = newViewCreator(item.get("type"), parent);
            if (ctrl == null) continue;
            ctrl.setId(item.get("id"));
            // "rate" must parse as a number, otherwise Float.parseFloat throws. The same
            // percentage is passed to the creator as its rate argument.
            float mw = Float.parseFloat(item.get("rate"));
            float x2 = x + rect.width() * mw / 100.0f;
            rect2.set((int) x, (int)y, (int)x2, (int)(y + h));
            vlist.add(ctrl);
            ctrl.create(id, scrList, item, rect2, mw);
            x = x2;
        }
        return (int) (space + h);
    }
    /**
     * A value with "%" is a percentage of len, using integer division: len 1080 and "25%" give
     * 270. Any other value is parsed as a plain int, and a non-numeric or empty value throws
     * NumberFormatException.
     */
    public static int convertUnit(int len, String val) {
        if (val.contains("%")) {
            return len * Integer.parseInt(val.replace("%", "").trim()) / 100;
        } else {
            return Integer.parseInt(val);
        }
    }
    /**
     * Rewrites rect in place from the item's "layout" block, using prect as the parent. Nothing
     * happens when there is no block or the unit is not recognised.
     */
    public static void adjustLayout(Rect prect, Rect rect, TreeNode item) {
        if (!item.has("layout")) return;
        TreeNode _layout = item.node("layout");
        String unit = _layout.get("unit");
        int w = _layout.getInt("width");
        int h = _layout.getInt("height");
        int top = _layout.getInt("margins.top");
        int left = _layout.getInt("margins.left");
        int right = _layout.getInt("margins.right");
        int bottom = _layout.getInt("margins.bottom");
        // Width is a percentage of the parent width. Height is a percentage of the parent height
        // left below rect.top. Pixel margins shift the origin and pull in the far edges. With
        // prect 1000x2000, rect.top 500, width 50, height 10 and every margin 10: ph is 1500, w2
        // is 500, h2 is 150, giving left x+10, top 510, right x+500, bottom 650.
        if (unit.equals("%")) {
            int x = rect.left;
            int y = rect.top;
            int pw = prect.width();
            int ph = prect.height() - y;
            int w2 = pw * w / 100;
            int h2 = ph * h / 100;
            rect.set(x + left, y + top, x + left + w2 - right, y + top + h2 - bottom);
        } else if (unit.equals("px")) {
            int x = rect.left;
            int y = rect.top;
            rect.set(x + left, y + top, x + left + w - right, y + top + h - bottom);
        } else if (unit.equals("dp")) {
            int x = rect.left;
            int y = rect.top;
            // Every dp value is converted with the system display density and rounded separately.
            float d = Resources.getSystem().getDisplayMetrics().density;
            w = Math.round(w * d);
            h = Math.round(h * d);
            top = Math.round(top * d);
            left = Math.round(left * d);
            right = Math.round(right * d);
            bottom = Math.round(bottom * d);
            rect.set(x + left, y + top, x + left + w - right, y + top + h - bottom);
        } else if (unit.equals("absolute")) {
            int l2 = convertUnit(prect.width(), _layout.get("left"));
            int t2 = convertUnit(prect.height(), _layout.get("top"));
            int w2 = convertUnit(prect.width(), _layout.get("width"));
            int h2 = convertUnit(prect.height(), _layout.get("height"));
            int top2 = convertUnit(prect.height(), _layout.get("margins.top"));
            int left2 = convertUnit(prect.width(), _layout.get("margins.left"));
            int right2 = convertUnit(prect.width(), _layout.get("margins.right"));
            int bottom2 = convertUnit(prect.height(), _layout.get("margins.bottom"));
            rect.set(l2 + left2, t2 + top2, l2 + left2 + w2 - right2 - left2, t2 + top2 + h2 - bottom2 - top2);
        }
    }
    /**
     * Drops the id's creator list, so later fan-out calls with this id return false. For an
     * unknown id, the loop over the null list throws, and the exception is caught and printed.
     */
    public static void release(int id) {
        try {
            List<IViewCreator> creators = getViewList(id);
            _views.remove(id);
            for (IViewCreator ctrl : creators) {

            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops at the first creator that returns false, and later creators are not called. Exceptions
     * are not caught here, unlike in onResize or sendTrigger.
     */
    public static boolean setField(int id, TreeNode root){

        List<IViewCreator> vlist = _views.get(id);
        if(vlist == null) {
            return false;
        }
        for(IViewCreator ctrl: vlist){
            if(!ctrl.setField(root)) return false;
        }
        return true;
    }
    public static boolean setTrans(int id, String val) {
        List<IViewCreator> vlist = _views.get(id);
        if(vlist == null) {
            return false;
        }
        for(IViewCreator ctrl: vlist){
            ctrl.setTrans(val);
        }
        return true;
    }

    /**
     * Returns the first creator with a matching id, in creation order. Returns null for an unknown
     * build id or an empty cid.
     */
    public static IViewCreator getCreator(int id, String cid){
        List<IViewCreator> vlist = _views.get(id);
        if(vlist == null || cid.isEmpty()) {
            return null;
        }
        for(IViewCreator ctrl: vlist){
            if(ctrl.getId().equals(cid)) return ctrl;
        }
        return null;
    }
    /**
     * Collects every creator with a matching id. Returns null, not an empty list, for an unknown
     * build id or an empty cid, and an empty list when nothing matches.
     */
    public static List<IViewCreator> getCreator2(int id, String cid){

        List<IViewCreator> vlist = new ArrayList<>();
        List<IViewCreator> vlist0 = _views.get(id);
        if(vlist0 == null || cid.isEmpty()) {
            return null;
        }
        for(IViewCreator ctrl: vlist0){
            if(ctrl.getId().equals(cid)) vlist.add(ctrl);
        }
        return vlist;
    }

    public static boolean saveBindField(int id){
        List<IViewCreator> vlist = _views.get(id);
        if(vlist == null) {
            return false;
        }
        for(IViewCreator ctrl: vlist){
            ctrl.saveField();
        }
        return true;
    }
    /**
     * Each creator's exception is swallowed, so one failing creator does not stop the rest.
     * changeLang, both sendTrigger methods and updateField work the same way.
     */
    public static boolean onResize(int id){
        List<IViewCreator> vlist = _views.get(id);
        if(vlist == null) {
            return false;
        }
        for(IViewCreator ctrl: vlist){
            try {
                ctrl.onResize();
            } catch (Exception ignored) {}
        }
        return true;
    }
    public static boolean changeLang(int id, TreeNode swap){
        List<IViewCreator> vlist = _views.get(id);
        if(vlist == null) {
            return false;
        }
        for(IViewCreator ctrl: vlist) {
            try {
                ctrl.changeLang(swap);
            } catch (Exception ignored) {
            }
        }
        return true;
    }
    /**
     * Only creators whose id equals cid receive the message; the result is still true when none
     * match.
     */
    public static boolean sendTrigger(int id, String cid, TreeNode msg){
        List<IViewCreator> vlist = _views.get(id);
        if(vlist == null) {
            return false;
        }
        for(IViewCreator ctrl: vlist) {
            try {
                if(ctrl.getId().equals(cid))ctrl.onTrigger(msg);
            } catch (Exception e) {
            }
        }
        return true;
    }
    public static boolean sendTrigger(int id, TreeNode msg){
        List<IViewCreator> vlist = _views.get(id);
        if(vlist == null) {
            return false;
        }
        for(IViewCreator ctrl: vlist) {
            try {
                ctrl.onTrigger(msg);
            } catch (Exception e) {
            }
        }
        return true;
    }
    public static boolean updateField(int id, TreeNode dev){
        List<IViewCreator> vlist = _views.get(id);
        if(vlist == null) {
            return false;
        }
        for(IViewCreator ctrl: vlist) {
            try {
                ctrl.updateField(dev);
            } catch (Exception e) {
            }
        }
        return true;
    }

    /**
     * Exceptions here propagate and skip the remaining creators; the same holds for
     * viewDidDisappear.
     */
    public static boolean viewDidAppear(int id){
        List<IViewCreator> vlist = _views.get(id);
        if(vlist == null) {
            return false;
        }
        for(IViewCreator ctrl: vlist){
            ctrl.viewDidAppear();
        }
        return true;
    }
    public static boolean viewDidDisappear(int id){
        List<IViewCreator> vlist = _views.get(id);
        if(vlist == null) {
            return false;
        }
        for(IViewCreator ctrl: vlist){
            ctrl.viewDidDisappear();
        }
        return true;
    }
    static public List<IViewCreator> getViewList(int n) {
        List<IViewCreator> vlist;
        vlist = _views.get(n);
        return vlist;
    }
    static public void setViewList(int n, List<IViewCreator> vlist) {
        _views.put(n,vlist);
    }
    /**
     * Unlike getViewList, this creates and registers an empty list when the id has none.
     */
    static public List<IViewCreator> geViewListForce(int n) {
        List<IViewCreator> vlist;
        vlist = _views.get(n);
        if (vlist == null) {
            vlist = new ArrayList<>();
            _views.put(n, vlist);
        }
        return vlist;
    }



    /**
     * Any non-empty bind type counts, including types that getBind does not handle.
     */
    static public boolean hasBind(TreeNode item) {
        String type = item.get("databind.type");
        return !type.isEmpty();
    }
    /**
     * Reads the bound value from the store chosen by databind.type, using databind.config as the
     * key. An empty config returns "" without applying the default. For a "config" type,
     * "runtime.theme" reads "theme" from the runtime tree: substring(8) strips "runtime." and
     * substring(7) strips "config.". "sysinfo" gives "1" or "0" flags.
     */
    static public String getBind(TreeNode item) {
        String type = item.get("databind.type");
        String conf = item.get("databind.config");
        if (conf.isEmpty()) return "";
        String value = "";
        if (type.equals("config")) {
            if (conf.startsWith("runtime.")) {
                value = UtilsApp.gsRuntime().get(conf.substring(8));
            } else if(conf.startsWith("config.")) {
                value = UtilsApp.getCfg().get(conf.substring(7));
            } else {
                value = UtilsApp.getCfg().get(conf);
            }
        } else if (type.equals("swap")) {
            value = UtilsApp.gsSwap().get(conf);
        } else if (type.equals("dev")) {
            TreeNode dev = UtilsField.curdev();
            if (dev != null) {
                value = dev.get(conf);
            }
        } else if (type.equals("editdev")) {
            TreeNode dev = TreeNode.gsEditDev;
            if (dev != null) {
                value = dev.get(conf);
            }
        } else if (type.equals("devrole")) {
            value = DataHelper.getcfg("role.devrole." + conf, "");
        } else if (type.equals("appcfg")) {
            value = DataHelper.getcfg("config.setting." + conf, "");
        } else if (type.equals("devcfg") || type.equals("devset")) {
            value = DataHelper.getcfg("config.devcfg." + conf, "");
        } else if (type.equals("sysinfo")){
            if (conf.equals("blepower")){      //蓝牙开关
                // blepower is "1" only when isBLEOK returns 0.
                if (BluetoothControl.isBLEOK(MyApplication.getInstance()) == 0)
                    value = "1";
                else
                    value = "0";
            } else if (conf.equals("authble")) {       //蓝牙权限
                if (BluetoothControl.hasBlePermission())
                    value = "1";
                else
                    value = "0";
            } else if (conf.equals("gpspower")) {
                if (Utils.isLocationEnabled())
                    value = "1";
                else
                    value = "0";
            } else if (conf.equals("authgps")) {
                if (BluetoothControl.hasPermission())
                    value = "1";
                else
                    value = "0";
            }

        }
        // The default also applies when the store holds an empty string or the type is not
        // recognised.
        if (value.isEmpty()) {
            value = item.get("databind.default");
        }

        return value;
    }
    /**
     * Returns 0 for an empty or non-numeric bound value.
     */
    static public int getBindInt(TreeNode item) {
        String value = getBind(item);
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
    /**
     * Looks up the value at the element's databind.config path in vfield and forwards it. Nothing
     * happens when vfield is null or the config is empty.
     */
    static public void setBind(int id, TreeNode element, TreeNode vfield) {
        String bind = element.get("databind.config");
        if (vfield == null) return;
        if (bind.isEmpty()) return;
        String value = vfield.get(bind);

        setBind(id, element, value);
    }
    /**
     * Writes value back into the store chosen by databind.type. config, dev, devrole and appcfg
     * are saved at once, while editdev and swap change only memory. Other types, including
     * sysinfo, are ignored. For appcfg, some config keys also trigger side effects.
     */
    static public void setBind(int id, TreeNode item, String value) {
        String type = item.get("databind.type");
        String conf = item.get("databind.config");
        if (conf.isEmpty()) return;

        if (type.equals("config")) {
            UtilsField.config().set(conf, value);
            UtilsField.saveConfig();
        } else if (type.equals("dev")) {
            TreeNode dev = null;

            //热切换
            String path = UtilsApp.gsTrans().get("curpath");
            if (!path.isEmpty()) {
                TreeNode tran = UtilsApp.gsTrans().node(path);
                if (!tran.get("tid").isEmpty()) {
                    dev = UtilsField.getDevice(tran.get("tid"));
                }
            }
            if (dev == null) dev = UtilsField.curdev();
            if (dev != null) {
                dev.set(conf, value);
                // The save flag is set before saving. saveDevs runs again after this block, so it
                // also runs when no device was found.
                UtilsVar.setString("save_devinf","1");
                UtilsField.saveDevs();
            }
            UtilsField.saveDevs();
        } else if (type.equals("editdev")) {
            TreeNode dev = TreeNode.gsEditDev;
            if (dev != null) {
                dev.set(conf, value);
            }
        } else if (type.equals("swap")) {  //刷新swap, 可能冲掉原有值

            TreeNode swap = UtilsApp.gsSwap();
            if (swap != null) {
                swap.set(conf, value);
            }
        } else if (type.equals("devrole")) {
            DataHelper.setcfg("role.devrole." + conf, value);
            UtilsField.saveDevs();
        } else if (type.equals("appcfg")) {
            DataHelper.setcfg("config.setting." + conf, value);
            UtilsVar.setAppSave("1");
            UtilsField.saveLogin();

            // Turning btble on disconnects and restarts scanning only when not already connected.
            // Turning it off disconnects and refreshes Bluetooth status only when a current device
            // exists.
            if (conf.equals("btble")){
                if (value.equals("1")) {
                    if (!BluetoothControl.isConnected()) {
                        BluetoothControl.disconnect();
                        MyApplication.getInstance().restartBleScan();
                    }
                } else {
                    LogManager.e("action", "disable ble");
                    TreeNode device = UtilsField.curdev();
                    if (device != null) {
                        BluetoothControl.disconnect();
                        UtilsField.updateBtSt();
                    }
                }
            } else if (conf.equals("lang")) {
                // Switches the language behind a waiting dialog, then refreshes the creators of
                // this id with the swap tree's "lang" node. Nothing is refreshed when id is not
                // registered.
                UtilsDialog.showWaiting();
                UtilsApp.changLang();
                changeLang(id, UtilsApp.gsSwap().node("lang"));
                UtilsDialog.hideWaiting();
            } else if (conf.equals("btpke")) {       //离身报警

            } else if (conf.equals("bleshake")) {    //蓝牙摇一摇
                BluetoothControl.checkShake();
            } else if(conf.equals("btpkerate")) {     //离身报警灵敏度
                UtilsApp.gsIbeacon().updateRate();
            } else if(conf.equals("bleshakerate")) {     //蓝牙摇一摇灵敏度
                BluetoothControl.updateShake();
            }
        }
    }
    /**
     * Handles only the config, dev and editdev types, storing the number as a decimal string
     * without saving. config writes go to UtilsApp.getCfg(), and dev writes always go to the
     * current device, ignoring the trans path.
     */
    static public void setBind(TreeNode item, long value) {
        String type = item.get("databind.type");
        String conf = item.get("databind.config");
        if (conf.isEmpty()) return;
        if (type.equals("config")) {
            UtilsApp.getCfg().set(conf, "" + value);
        } else if (type.equals("dev")) {
            TreeNode dev = UtilsField.curdev();
            if (dev != null) {
                dev.set(conf, "" + value);
            }
        } else if (type.equals("editdev")) {
            TreeNode dev = TreeNode.gsEditDev;
            if (dev != null) {
                dev.set(conf, "" + value);
            }
        }
    }
    static public int createVertical(int id, TreeNode vcfg, View parent, Rect rect){
        return 0;
    }

    /**
     * Holds a queued button and its layout parameters until create attaches them.
     */
    static class Btn {
        public RelativeLayout.LayoutParams p;
        public View v;
    }

    static public View getResponder(int id) {
        return null;
    }
    static public void setResponder(int id, View view) {

    }
}
