/*
 * Turns command codes into sound and vibration feedback, and plays audio through a single shared
 * MediaPlayer. onCommand, onSuccess and onError each look up a sound name in the app config under
 * widget.raw.command., widget.raw.success. or widget.raw.error. plus the code, gated by a setting,
 * and pass it to onMP. Codes starting with 303 are also recorded through ActionBleSync, and
 * successes also fire a trigger. onMP, playUri, onCalcel and stopUri all stop and release the same
 * static player before replacing or dropping it, so a new sound cuts off the current one. ring and
 * stopRing use a separate player.
 */
package com.mivenex.Utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;

import com.mivenex.Cmd.ActionBleSync;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Data.DataHelper;

import java.io.IOException;

import org.altbeacon.beacon.logging.LogManager;

public class MediaUtil {

    MyApplication mApp;

    private static int loop;
    /**
     * Static, but set only by the constructor; until a MediaUtil has been created it stays null
     * and onVibrate does nothing.
     */
    private static Vibrator vibrator;
    /**
     * Vibration pattern: no initial delay, then 100 ms on.
     */
    private static long[] pattern = { 0, 100 };

    MediaUtil(MyApplication myApplication)
    {
        mApp = myApplication;
        vibrator = (Vibrator) mApp.getSystemService(Context.VIBRATOR_SERVICE); // 定义震动
    }

    /**
     * The response bookkeeping applies only to codes of at least six characters that begin with
     * "303"; the sound lookup below runs for every code.
     */
    public static void onCommand(String cmdFull)
    {
        if (cmdFull.length() >= 6 && cmdFull.substring(0,3).equals("303"))
        {
            ActionBleSync.addResponse(cmdFull);
            LogManager.i("cmd rsp", cmdFull);
            TreeNode curDev = UtilsField.curdev();
            // The code is stored on the current device as suc_code unless there is no current
            // device or the code is 303599.
            if (curDev != null && !cmdFull.equals("303599"))
                curDev.set("suc_code" , cmdFull);

        }

        // Sound stays on unless config.setting.sound holds something other than "1"; a missing
        // setting defaults to "1".
        String cfgOpt = DataHelper.getcfg("config.setting.sound", "1");
        if (!cfgOpt.equals("1"))
            return;
        String cfgTrps = UtilsApp.gsAppCfg().get("widget.raw.command." + cmdFull);
        // An empty config value means no sound is mapped to this code.
        if (!cfgTrps.isEmpty()) {
            onMP(cfgTrps , MyApplication.getInstance() , 1);
        }
    }

    /**
     * The whole body runs only for 303-prefixed codes of six or more characters; any other code
     * does nothing here.
     */
    public static void onSuccess(String cmdFull)
    {
        if (cmdFull.length() >= 6 && cmdFull.substring(0,3).equals("303"))
        {
            ActionBleSync.addStatus(cmdFull);
            // trigger
            TreeNode docTri = UtilsApp.gsSwap().node("trigger");
            docTri.set("event" , cmdFull);
            docTri.set("action" , "end");
            ControllerHelper.sendTrigger(docTri);

            LogManager.i("cmd rsp st", cmdFull);

            // The success sound is gated by config.setting.sucnoti rather than the general sound
            // setting, and the check comes only after the status and trigger have been handled.
            String cfgOpt = DataHelper.getcfg("config.setting.sucnoti", "1");
            if (!cfgOpt.equals("1"))
                return;
            String file = UtilsApp.gsAppCfg().get("widget.raw.success." + cmdFull);
            if (!file.isEmpty()) {
                // Playback is posted to the main thread 1200 ms later instead of starting at once.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MediaUtil.onMP(file , MyApplication.getInstance() , 1);
                    }
                }, 1200);
            }
        }
    }

    /**
     * Unlike onSuccess, any code can play an error sound here; this path shares the sucnoti
     * setting with onSuccess.
     */
    public static void onError(String cmdFull)
    {
        String cfgOpt = DataHelper.getcfg("config.setting.sucnoti", "1");
        if (!cfgOpt.equals("1"))
            return;
        String cfgTrps = UtilsApp.gsAppCfg().get("widget.raw.error." + cmdFull);
        if (!cfgTrps.isEmpty()) {
            onMP(cfgTrps , MyApplication.getInstance() , 1);
        }
    }

    static String gsLastSuc = "";

    public static void audio(String type)
    {
        Log.i("lzh", "audio(String type){");

        MediaUtil.onMP(type , MyApplication.getInstance(), 1);
    }

    /**
     * Vibrates only for a positive argument; zero or a negative value does nothing.
     */
    public static void vibrate(int silend)
    {
        if (silend > 0) {
            MediaUtil.onVibrate();
        }
    }


    public static void onVibrate()
    {
        // The key is spelled "virbate" as stored, and its default of "1" means vibration is on
        // unless it has been turned off.
        String en = DataHelper.getcfg("config.setting.virbate", "1");
        if (!en.equals("1")) {
            return;
        }

        try {
            // A repeat index of -1 plays the pattern once.
            if (vibrator != null)
                vibrator.vibrate(pattern, -1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static MediaPlayer mp = null;


    /**
     * Stops and frees the shared player; any exception from stop or release is printed and
     * swallowed.
     */
    public synchronized static void onCalcel()
    {
        try {
            if (mp != null) {
                mp.stop();
                mp.release();
                mp = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * synchronized covers only the posting of the Runnable; the stop, load and start run later on
     * the UI thread of ConfigActivity.topActivity().
     */
    public synchronized static void onMP(final String path , final Context mContext , final int loop)
    {
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mp != null) {
                        mp.stop();
                        mp.release();
                        mp = null;
                    }

                    String uri = path;

                    AssetManager assetManager = mContext.getAssets();
                    int rid = 0;
                    AssetFileDescriptor afd = null;
                    // a path with '/' is an asset file, otherwise a raw resource name
                    if (uri.indexOf('/') >= 0) {
                        // A path containing ".mp3" is opened as written, and any other path gets
                        // ".mp3" appended: "sound/beep" opens "sound/beep.mp3".
                        if (uri.contains(".mp3")) {
                            afd = assetManager.openFd(uri);
                        } else {
                            afd = assetManager.openFd(uri + ".mp3");
                        }
                    } else {
                        Resources resources = MyApplication.getInstance().getResources();
                        // getIdentifier returns 0 when no raw resource has that name. Neither
                        // branch below then runs, so nothing plays, and the previous sound has
                        // already been stopped.
                        rid = resources.getIdentifier(uri, "raw", MyApplication.getInstance().getPackageName());
                    }

                    if (afd != null) {
                        mp = new MediaPlayer();
                        // 设置多媒体
                        mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        // 打开音频流
                        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mp.setLooping(false);
                        // prepare() blocks the UI thread until the asset is ready to play.
                        mp.prepare();
                        if (mp != null) {
                            mp.start();
                        }
                    } else if (rid > 0) {
                        // Raw resources are played through an android.resource URI built from the
                        // package name and the resource id.
                        mp = new MediaPlayer();
                        // 设置多媒体
                        mp.setDataSource(mContext, Uri.parse("android.resource://" + MyApplication.getInstance().getPackageName()
                                + "/" + rid));
                        // 打开音频流
                        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mp.setLooping(false);
                        mp.prepare();
                        if (mp != null) {
                            mp.start();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Does the same stop-and-release as onCalcel, but with no try/catch, so an exception from stop
     * or release reaches the caller.
     */
    public static void stopUri()
    {
        if (mp != null) {
            mp.stop();
            mp.release();
            mp = null;
        }
    }

    /**
     * Loads url into a fresh shared player asynchronously; playback starts in the prepared
     * callback, so this method returns before any sound begins.
     */
    public static void playUri(String url)
    {
        try {

            if (mp != null) {
                mp.stop();
                mp.release();
                mp = null;
            }

            mp = new MediaPlayer();
            // 设置多媒体
            mp.setDataSource(url);
            // 打开音频流
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setLooping(false);
            mp.prepareAsync();//进行异步加载中

            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {//调用播放监听器

                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();//播放音乐
                }

            });
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean startst = false;
    private static MediaPlayer mpStart = null;
    private static boolean panicst = false;
    private static MediaPlayer  mpPanic = null;

    /**
     * A player separate from mp, created once when the class loads and used only by ring and
     * stopRing.
     */
    private static MediaPlayer mediaPlayer = new MediaPlayer();

    /**
     * Plays the raw resource named "msg" once if it exists; errors are printed and swallowed, and
     * the result is always false.
     */
    public static boolean ring()
    {
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        try {
            Resources resources = MyApplication.getInstance().getResources();
            int rid = resources.getIdentifier("msg", "raw", MyApplication.getInstance().getPackageName());
            if (rid > 0) {
                // 设置多媒体
                mediaPlayer.setDataSource(MyApplication.getInstance(), Uri.parse("android.resource://" + MyApplication.getInstance().getPackageName()
                        + "/" + rid));
                // 打开音频流
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setLooping(false);
                mediaPlayer.prepare();
                mediaPlayer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Stops the ring player without releasing it.
     */
    public void stopRing()
    {
        mediaPlayer.stop();
    }

    /**
     * Completion listener that replays the player given at construction i more times and then
     * releases it. It always acts on that stored player, not on the callback's argument.
     */
    static class MyOnCompletionListener implements MediaPlayer.OnCompletionListener {

        private int i;
        private MediaPlayer mp;

        public MyOnCompletionListener(MediaPlayer mp, int i) {
            this.i = i;
            this.mp = mp;
        }

        @Override
        public void onCompletion(MediaPlayer mp) {

            // With i = 2 the player restarts on the first two completions and is released on the
            // third.
            if (i > 0) {
                i--;
                this.mp.start();
            } else {
                this.mp.release();
            }
        }
    }
}
