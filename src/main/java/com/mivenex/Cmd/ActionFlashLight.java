/*
 * Sends a string as light pulses on the camera flash, one byte at a time and highest bit first.
 * execute reads the delay and the text from data, then uses the CameraManager torch on Android M
 * and later or the older Camera flash modes below that. It reports 0 on the slot only after the
 * whole sequence, because both senders busy-wait on the calling thread. Each byte gets a lead-in,
 * then a span per bit of two delay units for a 1 or one unit for a 0, then a closing span, and the
 * light toggles at every span boundary.
 */
package com.mivenex.Cmd;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.util.Log;

import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;

import java.util.List;

public class ActionFlashLight  implements IAction
{
    protected TreeNode _cfg;
    protected int _slot;


    /**
     * Looked up again from the application context on each send.
     */
    private CameraManager manager;

    //打开闪光灯
    public static void turnLightOn(Camera mCamera) {
        // Returns without change when the camera, its parameters or its flash-mode list is
        // missing, or when torch is unsupported; it switches to torch only if the flash is not
        // already in that mode.
        if (mCamera == null) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        if (parameters == null) {
            return;
        }
        List<String> flashModes = parameters.getSupportedFlashModes();
        //Check if camera flash exists
        if (flashModes == null) {
            return;
        }
        String flashMode = parameters.getFlashMode();
        if (!Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)) {
            //Turn on the flash
            if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mCamera.setParameters(parameters);
            }
        }
    }

    //关闭闪光灯
    public static void turnLightOff(Camera mCamera) {
        // Uses the same guards as turnLightOn, but targets FLASH_MODE_OFF.
        if (mCamera == null) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        if (parameters == null) {
            return;
        }
        List<String> flashModes = parameters.getSupportedFlashModes();
        String flashMode = parameters.getFlashMode();
        //Check if camera flash exists
        if (flashModes == null) {
            return;
        }
        if (!Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) {
            //Turn off the flash
            if (flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mCamera.setParameters(parameters);
            }
        }
    }

    @Override
    public int execute(TreeNode widget, TreeNode cfg, TreeNode data, int slot, int vid)
    {
        _slot = slot;
        // A missing or non-positive flight_delay falls back to 100, measured in milliseconds,
        // because the deadlines are compared with currentTimeMillis.
        int delayTime = data.getInt("flight_delay");
        if(delayTime < 1)
        {
            // default delay
            delayTime = 100;
        }

        String sendstr = data.get("flight_send");
        // An empty flight_send is replaced by a fixed digit string, so there is always something
        // to send.
        if(sendstr.isEmpty())
        {
            sendstr = "123456789";
        }

        // getBytes uses the platform default charset, so a non-ASCII character can take several
        // bytes, and each byte is sent as its own pulse group.
        byte[] bytes = sendstr.getBytes();

        // setTorchMode needs API 23, hence the split; a CameraAccessException is only printed, and
        // the slot still gets 0.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            try
            {
                exec_23(bytes,delayTime);
            }
            catch ( CameraAccessException e )
            {
                e.printStackTrace();
            }
        }
        else
        {
            exec( bytes, delayTime );
        }

        CmdHelper.sendMessage(_slot, 0, null, true);

        return 0;
    }

    private void exec_23( byte[] bytes, int delayTime ) throws CameraAccessException
    {
        // The sender drives camera id "0" directly. The id list is only logged, and if listing
        // fails the method returns before any light is sent.
        manager = (CameraManager)MyApplication.getInstance().getSystemService( Context.CAMERA_SERVICE);

        try
        {
            String[] idList = manager.getCameraIdList();
            for(String id : idList)
            {
                Log.d("List", id);
            }
        }
        catch(CameraAccessException e)
        {
            Log.e("error", e.getMessage());
            return;
        }

        // b holds ten absolute deadlines in milliseconds: b[0] ends the lead-in, b[1] to b[8] each
        // end one bit, and b[9] ends the closing span.
        boolean a[] = new boolean[8];              // 开关数组
        long b[] = new long[10];                   // 计时数组
        for(int j = 0; j < bytes.length;j++)       // 压缩字节数组循环
        {
            manager.setTorchMode("0",true);
            Log.e("lig" ,"1");
            // The lead-in is 4 delay units with the torch on. For example, with delay 100 and byte
            // 0x41 (01000001), b[0] is start+400, the bit spans are
            // 100,200,100,100,100,100,100,200, and the closing 200 makes b[9] start+1600.
            b[0] = System.currentTimeMillis() +
                    4L * delayTime;                 // 定义8bit计时单元

            for(int i = 0; i < 8; i++)              // 8bit字节循环
            {
                // Bit 7 is read first; sign extension of a negative byte does not matter, because
                // only the masked bit is kept.
                a[i] = ((bytes[j] >> (7-i) & 0x1) > 0);// 开关时间定义
                if (a[i] == true)
                {
                    b[i+1] = b[i] + 2L * delayTime; // 亮时间定义
                }
                else
                {
                    b[i+1] = b[i] + delayTime;      // 灭时间定义
                }
            }
            b[9] = b[8] + 2L * delayTime;        // 2最后时间

            boolean sign1 = true;

            // Busy-waits without sleeping: each time a deadline passes the light toggles and t
            // advances, so each byte gets ten toggles and the torch finishes each byte in the on
            // state.
            for(int t = 0; t <= 9;)
            {
                if (System.currentTimeMillis() >= b[t])   // 判断时间
                {
                    if (sign1 == true)               // 判断开关状态
                    {
                        manager.setTorchMode("0", false);
                        Log.e("lig","0");
                        sign1 = false;
                    }
                    else
                    {
                        manager.setTorchMode("0", true);
                        Log.e("lig" ,"1");
                        sign1 = true;
                    }
                    t++;
                }
            }
        }

        // Turns the torch off once, after the last byte, because the toggle loop leaves it on.
        manager.setTorchMode("0", false);
    }


    private void exec( byte[] bytes, int delayTime )
    {
        // The legacy path opens the default camera, keeps it for the whole string and releases it
        // at the end; its lead-in is 8 delay units instead of 4.
        Camera mCamera = Camera.open();

        manager = (CameraManager)MyApplication.getInstance().getSystemService( Context.CAMERA_SERVICE);

        // Unlike exec_23, a failed id listing here is only logged and sending goes on.
        try
        {
            String[] idList = manager.getCameraIdList();
            for(String id : idList)
            {
                Log.d("List", id);
            }
        }
        catch(CameraAccessException e)
        {
            Log.e("error", e.getMessage());
        }


        boolean a[] = new boolean[8];              // 开关数组
        long b[] = new long[10];                   // 计时数组
        for(int j = 0; j < bytes.length;j++)       // 压缩字节数组循环
        {
            b[0] = System.currentTimeMillis() +
                    8L * delayTime;                 // 定义8bit计时单元

            for(int i = 0; i < 8; i++)              // 8bit字节循环
            {
                a[i] = ((bytes[j] >> (7-i) & 0x1) > 0);// 开关时间定义
                if (a[i] == true)
                {
                    b[i+1] = b[i] + 2L * delayTime; // 亮时间定义
                }
                else
                {
                    b[i+1] = b[i] + delayTime;      // 灭时间定义
                }
            }
            b[9] = b[8] + 2L * delayTime;        // 2最后时间

            boolean sign1 = true;
            // The flash is turned on after b[0] is set, so the light stays on for about 8 delay
            // units before the first toggle.
            turnLightOn(mCamera);// 打开闪光灯
            for(int t = 0; t <= 9;)
            {
                if (System.currentTimeMillis() >= b[t])   // 判断时间
                {
                    if (sign1 == true)               // 判断开关状态
                    {
                        turnLightOff(mCamera);
                        Log.e("lig","0");
                        sign1 = false;
                    }
                    else
                    {
                        turnLightOn(mCamera);
                        Log.e("lig" ,"1");
                        sign1 = true;
                    }
                    t++;
                }
            }
            // The light is switched off after every byte, so each byte starts from off until
            // turnLightOn runs again.
            turnLightOff(mCamera);
        }

        mCamera.release();
    }

    @Override
    public void finish(TreeNode widget, TreeNode cfg)
    {

    }

    @Override
    public String type()
    {
        // Returns the same type name as ActionFieldCheck, ActionLocaleUpdate and ActionMapAddr.
        return "fldcmp";
    }
}
