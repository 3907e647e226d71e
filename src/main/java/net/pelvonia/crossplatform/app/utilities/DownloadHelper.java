/*
 * Runs one app-update download as a task on MainActivity's single-thread pool. The URL is streamed
 * into a file under external storage while a notification shows progress, and then the package
 * installer is opened on that file. Callers stop a running download by setting cancelDownload,
 * which the copy loop reads before every read. A cancelled or failed download removes its
 * notification and partial file and resets the flag; only a complete copy leads to the installer.
 */
package net.pelvonia.crossplatform.app.utilities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import net.pelvonia.crossplatform.app.gcar.MainActivity;
import net.pelvonia.crossplatform.app.gcar.R;

/**
 * Downloads a new app version into external storage with a progress notification, then hands it
 * to the package installer.
 */
public class DownloadHelper {

    /**
     * Every download uses this one id, so a new download's notification replaces the earlier one.
     */
    private static final int NOTIFY_ID = 20180101;

    /**
     * Set to stop the running download; the download clears it when it stops.
     */
    public static boolean cancelDownload = false;

    /**
     * fileSize is the expected length in bytes and only scales the progress bar; the copy runs
     * until the stream ends. The method returns at once, and all the work below runs on the pool
     * thread.
     */
    public static void DownloadWebResource(final Context context, final String url, final String saveFileName, final int fileSize, final String title) {
        // One download at a time, in the order they were asked for.
        MainActivity.singleThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                String channelId = context.getPackageName();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From Android O, notifications need a channel; the package name serves as its
                    // id, and creating it again on later downloads changes nothing.
                    manager.createNotificationChannel(new NotificationChannel(channelId, "channel_name", NotificationManager.IMPORTANCE_LOW));
                }
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
                // Ongoing keeps the in-progress notification from being swiped away.
                builder.setSmallIcon(R.drawable.mail).setContentTitle(title).setOngoing(true);

                File file = new File(Environment.getExternalStorageDirectory(), saveFileName);
                boolean done = false;
                try {
                    InputStream in = new URL(url).openStream();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[8192];
                        int downloaded = 0;
                        int shownPercent = -1;
                        int len;
                        // The flag is checked before each read, so a cancel takes effect once the
                        // blocked read returns, after at most one more buffer is written.
                        while (!cancelDownload && (len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                            downloaded += len;
                            // The notification is posted again only when the shown percentage moves.
                            int percent = fileSize > 0 ? (int) (100L * downloaded / fileSize) : 0;
                            // Example: with fileSize 50000, 8192 bytes give 100*8192/50000 = 16,
                            // so the first post shows 16%. The long multiply keeps 100*downloaded
                            // from overflowing int on files over about 21 MB. With fileSize 0 or
                            // less, percent stays 0 and is posted once.
                            if (percent != shownPercent) {
                                shownPercent = percent;
                                builder.setProgress(fileSize, downloaded, false);
                                manager.notify(NOTIFY_ID, builder.build());
                            }
                        }
                        // A stream that ended with the flag still clear counts as complete; a
                        // cancel seen here, even after the last byte, sends the download to the
                        // cleanup path.
                        done = !cancelDownload;
                    } finally {
                        // Both streams close even when the copy throws, and the file is closed
                        // before the installer can read it.
                        out.close();
                        in.close();
                    }
                } catch (Exception e) {
                    // Any failure, such as a URL that cannot be opened or a file that cannot be
                    // written, leaves done false.
                    e.printStackTrace();
                }
                if (!done) {
                    // Cancelled or failed: the notification and the part file are removed.
                    manager.cancel(NOTIFY_ID);
                    // Clearing the flag here keeps an earlier cancel from stopping the next
                    // download.
                    cancelDownload = false;
                    file.delete();
                    return;
                }
                // The finished download's notification stays, at full progress, until tapped away.
                manager.notify(NOTIFY_ID, builder.setOngoing(false).setAutoCancel(true).build());
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                // NEW_TASK is needed because the context may not be an activity, and the pool
                // thread has no activity of its own.
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(install);
            }
        });
    }
}
