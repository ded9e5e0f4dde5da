/*
 * Requests one high-accuracy AMap location fix and stores it on the current device. execute keeps
 * the widget in a field and starts a single-shot request on a client shared through a static
 * field. The listener writes lat, lng, address and second-based timestamps under the device's lloc
 * node and then runs actions.device.303591. Because the static client keeps the listener of the
 * instance that created it, the callback uses the widget stored by that first instance. execute
 * reports nothing on its slot, and the delegate callbacks are empty.
 */
package com.mivenex.Cmd;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

public class ActionLocaleUpdate implements IAction, IAction.Delegate
{
    TreeNode _cfg;
    int _slot;
    int _vid;
    TreeNode _widget;
    static boolean _first = true;
    static long _lastqry = 0;
    public static AMapLocationClient mLocationClient = null;



    public ActionLocaleUpdate()
    {
    }

    //声明定位回调监听器
    public AMapLocationListener mLocationListener = new AMapLocationListener()
    {
        @Override
        public void onLocationChanged(AMapLocation amapLocation)
        {
            // Null fixes and fixes with a non-zero AMap error code are dropped without any report.
            if(amapLocation == null || amapLocation.getErrorCode() != 0)
            {
                return;
            }
            double lat = amapLocation.getLatitude();      //获取纬度
            double lng = amapLocation.getLongitude();      //获取经度
            String addr = amapLocation.getAddress();

            TreeNode act = UtilsField.curdev();
            if(act != null)
            {
                TreeNode lloc = act.node("lloc");
                lloc.set("lat", "" + lat);
                lloc.set("lng", "" + lng);
                lloc.set("addr", addr);
                // sdt and tdt both receive the same Unix time in seconds.
                lloc.set("sdt", "" + System.currentTimeMillis() / 1000);
                lloc.set("tdt", "" + System.currentTimeMillis() / 1000);

                // Runs the device command with -1 and an empty string, using the widget stored on
                // this listener's own instance.
                CmdHelper.ctrlAction(_widget, "actions.device.303591", -1, "");
            }
        }
    };

    @Override
    public void beginExecute(int slot, TreeNode data)
    {
    }

    @Override
    public void finishExecute(int slot, TreeNode data)
    {
    }

    @Override
    public void exceptinExecute(int slot, TreeNode data)
    {
    }


    @Override
    public void endExecute(int slot, TreeNode data)
    {
    }

    @Override
    public int execute(TreeNode widget, TreeNode cfg, TreeNode data, int slot, int vid)
    {
        _cfg = cfg;
		_slot = slot;
		_vid = vid;
        _widget = widget;

        // Creation is tried while the static field is null; if the constructor throws, the next
        // execute tries again.
        if(mLocationClient == null)
        {
            try
            {
                mLocationClient = new AMapLocationClient(MyApplication.getInstance());
                //设置定位回调监听
                mLocationClient.setLocationListener(mLocationListener);
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }
        }

        if(mLocationClient != null)
        {
            // Any running request is stopped before the new options are applied and a single fix
            // with an address is started.
            mLocationClient.stopLocation();
            AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            mLocationOption.setOnceLocation(true);
            mLocationOption.setNeedAddress(true);
            mLocationClient.setLocationOption(mLocationOption);

            //启动定位
            mLocationClient.startLocation();
        }

        // Returns 0 before any fix arrives, and no sendMessage is made for this slot.
        return 0;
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
