/*
 * Posts one high-priority system notification and then plays a sound named after the notification
 * code, with a per-code throttle in front. The TreeNode overload reads noti_code, title and body,
 * checks the static _lsnoti map of last-seen times, and forwards to the String overload. The
 * String overload builds the channel, PendingIntent and notification against
 * MainActivity._mainAct, then passes the code to MediaUtil. Every notification uses id 100, so a
 * new one replaces one still on screen.
 */
package com.mivenex.Utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.mivenex.Activity.MainActivity;

import java.util.Map;
import java.util.TreeMap;

public class UtilsNotification {
    /**
     * Maps each notification code to the millisecond time it was last seen; entries are only added
     * or overwritten, so the map grows with the number of distinct codes.
     */
    static Map<String, Long> _lsnoti = new TreeMap<String, Long>();

    public static void send(TreeNode node) {
        String title = "";
        String body = "";
        long tc = System.currentTimeMillis();
        if (node == null) return;
        // A node with an empty noti_code is ignored entirely, even if it carries a title and body.
        if (!node.get("noti_code").isEmpty()) {
            Log.e("noti_code", node.get("noti_code"));
            if (_lsnoti.get(node.get("noti_code")) != null) {
                // Example: last seen at 10000 ms and now 12000 ms gives 2000, which is not above
                // 2500, so title and body stay empty and nothing is posted.
                long val = _lsnoti.get(node.get("noti_code"));
                // suppress repeats of the same code within 2.5 seconds
                if (tc - val > (long) (2.5 * 1000L)) {
                    title = node.get("title");
                    body = node.get("body");

                } else {
                    Log.e("lzhback", "skip noti");
                }
            } else {
                title = node.get("title");
                body = node.get("body");
            }
            // A suppressed repeat leaves both strings empty, so this guard is what actually drops
            // it.
            if (!title.isEmpty() && !body.isEmpty()) {
                UtilsNotification.send(title, body, node.get("noti_code"));
            }
            // The timestamp is refreshed even for suppressed repeats, so a code arriving every
            // 2000 ms (0, 2000, 4000) is posted once and then skipped for as long as the stream
            // continues.
            _lsnoti.put(node.get("noti_code"), tc);
        }
    }

    /**
     * On API 26 and up, creates the channel and returns its id; below that it returns null, which
     * the builder then gets as its channel id.
     */
    private static String createNotificationChannel(String channelID, String channelNAME, int level) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) MainActivity._mainAct.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(channelID, channelNAME, level);
            manager.createNotificationChannel(channel);
            return channelID;
        } else {
            return null;
        }
    }

    /**
     * The third parameter is the notification code from the TreeNode overload, reused as a sound
     * name. The two try blocks are independent, so a failure while building the notification still
     * lets the sound play.
     */
    public static void send(String title, String text, String sound) {
        try {
            Intent intent = new Intent(MainActivity._mainAct, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent;

            // FLAG_IMMUTABLE exists from API 23; older versions get no flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingIntent = PendingIntent.getActivity(MainActivity._mainAct, 0, intent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingIntent = PendingIntent.getActivity(MainActivity._mainAct, 0, intent, 0);
            }
            // Channel id and name both come from Distribute.distribute(), so every notification
            // goes to the same channel.
            String channelID = Distribute.distribute();
            String channelNAME = Distribute.distribute() + "_name";
            int important = NotificationManager.IMPORTANCE_HIGH;
            channelID = createNotificationChannel(channelID, channelNAME, important);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(MainActivity._mainAct, channelID)
                            .setSmallIcon(MainActivity._mainAct.getIcon())
                            .setContentTitle(title)
                            .setContentText(text)
                            .setAutoCancel(true)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setSound(defaultSoundUri)
                            .setContentIntent(pendingIntent);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(MainActivity._mainAct);
            notificationManager.notify(100, notificationBuilder.build());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Codes '0' to '9' are 0x30 to 0x39; for example, code 12ab becomes e12ab before it
            // reaches MediaUtil.onMP.
            if (null != sound && sound.length() > 0) {
                // sound names starting with a digit are stored with an "e" prefix
                if ((int) sound.charAt(0) >= 0x30 && (int) sound.charAt(0) <= 0x39) {
                    sound = 'e' + sound;
                }
                MediaUtil.onMP(sound, MainActivity._mainAct, 1);
            }
        } catch (StringIndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
