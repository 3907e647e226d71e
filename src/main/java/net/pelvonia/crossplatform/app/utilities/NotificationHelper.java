/*
 * Posts a message notification with the sender's avatar as the large icon. The public
 * showMsgNotify loads that bitmap. When the icon name is "defaultHead" it comes from a bundled
 * asset; otherwise it is downloaded from the URL on a new thread. It then passes the bitmap to the
 * private overload, which wraps the caller's Intent in a PendingIntent and hands everything to
 * BuildNotification. BuildNotification reads the sound and vibration switches from ConfigHelper,
 * applies the chosen layout, creates a package-named channel on Android O and later, and posts
 * under notifyId. Each stage catches and prints its exceptions, so a failure only means no
 * notification appears.
 */
package net.pelvonia.crossplatform.app.utilities;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import net.pelvonia.crossplatform.app.gcar.R;

public class NotificationHelper {
    private static final String TAG = "HamletNotice";

    /**
     * 显示消息通知
     *
     * @param context
     * @param showTitle
     * @param sendUserHeadIcon
     * @param Content
     * @param layoutType       layoutType:0 普通类型, 1:长文本类型
     * @param extraMessage
     * @param i
     */
    public static void showMsgNotify(final Context context, int notifyId, String showTitle, String sendUserHeadIcon, String Content, int layoutType, String extraMessage, Intent i) {
        try {

            // A null icon name throws here and lands in the outer catch, so nothing is shown.
            if (sendUserHeadIcon.equals("defaultHead")) {
                Uri defaultUri = Uri.parse("file:///android_asset/www/assets/images/defaulthead.jpg");
                String assetPath = defaultUri.getPath();
                // The URI path is "/android_asset/www/assets/images/defaulthead.jpg"; dropping its
                // first 15 characters, "/android_asset/", leaves
                // "www/assets/images/defaulthead.jpg", the relative form AssetManager.open()
                // takes.
                assetPath = assetPath.substring(15);
                InputStream assestInput = context.getApplicationContext().getAssets().open(assetPath);
                Bitmap bitmap = BitmapFactory.decodeStream(assestInput);
                assestInput.close();
                showMsgNotify(context, notifyId, showTitle, bitmap, Content, layoutType, extraMessage, i);
            } else {
                // Network reads may not run on the main thread, so the download gets its own
                // thread, and the notification is then built and posted from that thread; an
                // IOException there is printed and no notification appears.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            URL url = new URL(sendUserHeadIcon);
                            URLConnection conn = url.openConnection();
                            conn.connect();
                            InputStream in = conn.getInputStream();
                            Bitmap bitmap = BitmapFactory.decodeStream(in);
                            in.close();
                            showMsgNotify(context, notifyId, showTitle, bitmap, Content, layoutType, extraMessage, i);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 显示消息通知
     *
     * @param context
     * @param showTitle
     * @param sendUserHeadIcon
     * @param Content
     * @param extraMessage
     * @param i
     */
    private static void showMsgNotify(Context context, int notifyId, String showTitle, Bitmap sendUserHeadIcon, String Content, int layoutType, String extraMessage, Intent i) {
        try {
            // Using notifyId as the request code keeps PendingIntents for different ids apart,
            // while FLAG_UPDATE_CURRENT lets a later call with the same id replace the earlier
            // one's extras.
            PendingIntent p_intent = PendingIntent.getActivity(context, notifyId, i, PendingIntent.FLAG_UPDATE_CURRENT);
            BuildNotification(context, layoutType, showTitle, sendUserHeadIcon, Content, extraMessage, p_intent, notifyId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 推送通知
     *
     * @param context
     * @param layout_type           layout_type:0 普通类型, 1:长文本类型
     * @param show_title
     * @param headIconBitmap
     * @param Content
     * @param extraMessage
     * @param p_intent
     */
    private static void BuildNotification(Context context, int layout_type, String show_title, Bitmap headIconBitmap, String Content, String extraMessage, PendingIntent p_intent, int notifyId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // No channel id is given here; on Android O and later one is set further down, before
        // build().
        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context, null);
        try {
            nBuilder.setWhen(java.lang.System.currentTimeMillis());
            nBuilder.setContentIntent(p_intent); // 设置消息通知的点击事件
            nBuilder.setSmallIcon(R.drawable.mail);
            nBuilder.setLargeIcon(headIconBitmap); // 最大的图标
            nBuilder.setAutoCancel(true); // 设置点击就消失
            nBuilder.setTicker(Content); // 通知滚滚上动
            if (!extraMessage.equals(""))
                nBuilder.setContentInfo(extraMessage);
            nBuilder.setWhen(System.currentTimeMillis());
            nBuilder.setContentTitle(show_title); // 通知标题
            nBuilder.setContentText(Content); // 通知正事
            boolean isSoundNotify = ConfigHelper.getMessageSoundNotify(context);
            boolean isVibrateNotify = ConfigHelper.getMessageVibrateNotify(context);
            // Both switches on use every default (sound, vibration, lights); only one on uses just
            // that one; both off never calls setDefaults.
            if (isSoundNotify && isVibrateNotify) {
                nBuilder.setDefaults(Notification.DEFAULT_ALL);
            } else {
                if (isSoundNotify)
                    nBuilder.setDefaults(Notification.DEFAULT_SOUND);
                else if (isVibrateNotify)
                    nBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            }

            nBuilder.setLights(Color.BLUE, 3000, 3000); // 设置指示灯的颜色，以及显示时间和间隔时间

            // Only type 1 gets the expanded big-text style; any other value keeps the normal
            // layout.
            if (layout_type == 1) {
                // 长文本类型
                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                style.setBigContentTitle(show_title)
                        .bigText(Content);
                nBuilder.setStyle(style);
            }

            // From Android O a notification needs a channel. The id is the package name, so every
            // message shares one channel, and re-creating an existing channel leaves most of its
            // settings as first registered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = context.getPackageName();
                nBuilder.setChannelId(channelId);
                NotificationChannel channel = new NotificationChannel(channelId, "channel_name", NotificationManager.IMPORTANCE_DEFAULT);
                channel.setBypassDnd(true);
                channel.canBypassDnd();
                // VISIBILITY_SECRET hides these notifications on a secure lock screen.
                channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                channel.shouldShowLights();
                channel.enableLights(true);
                channel.setLightColor(Color.RED);
                channel.canShowBadge();
                channel.enableVibration(true);
                channel.setVibrationPattern(new long[]{300, 200, 300});
                channel.getAudioAttributes();
                channel.getGroup();
                notificationManager.createNotificationChannel(channel);
            }
            // Posting with an id that is already showing replaces that notification instead of
            // adding another.
            notificationManager.notify(notifyId, nBuilder.build());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
