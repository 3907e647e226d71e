/*
 * On each minute tick, starts the AppEndListener service again if the activity manager does not
 * list it as running. While the shared TURN server list is empty it fetches ICE servers in the
 * background, and once a user id is known it activates the socket client.
 */
package net.pelvonia.crossplatform.app.broadcast.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import net.pelvonia.crossplatform.app.domain.CurrentUser;
import net.pelvonia.crossplatform.app.domain.IceServerParam;
import net.pelvonia.crossplatform.app.gcar.MainActivity;
import net.pelvonia.crossplatform.app.services.AppEndListener;
import net.pelvonia.crossplatform.app.utilities.ToolHelper;

public class TimeTickerReceiver extends BroadcastReceiver {
    private static final String TAG = "TimeTickerReceiver";
    @Override
    public void onReceive(final Context context, final Intent intent) {

        if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {

            ActivityManager myManager=(ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            // On newer Android versions this lists only the caller's own services, which is all
            // this check needs.
            List<ActivityManager.RunningServiceInfo> runningService = myManager.getRunningServices(Integer.MAX_VALUE);
            boolean isServiceStart = false;
            for (int i = 0; i < runningService.size(); i++) {
                // The class name is a literal. If AppEndListener is renamed without updating it,
                // the service is started again on every tick.
                if ("net.pelvonia.crossplatform.app.services.AppEndListener".equals(runningService.get(i).service.getClassName())) {
                    isServiceStart = true;
                    break;
                }
            }

            if (!isServiceStart){
                Intent service = new Intent(context, AppEndListener.class);
                context.startService(service);
            }

            MainActivity.cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    if (IceServerParam.KmebTurnServers().size() == 0){
                            ToolHelper.getIceServer(context);
                    }
                }
            });

            // The user id is set in MainActivity.startSocketClient; while it is null the socket is
            // not activated.
            if (CurrentUser.getUserId() != null){
                //客户端激活访问
                ToolHelper.activeSocketClient(context);
            }


        }
    }
}
