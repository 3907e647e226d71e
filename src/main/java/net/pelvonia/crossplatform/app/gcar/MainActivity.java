/*
 * Hosts the Cordova web view and serves as the native entry point that other classes reach through
 * the static instance field. onCreate replaces any earlier instance, starts AppEndListener, loads
 * the launch URL, starts push with the manifest api_key, registers IonicAppReceiver and begins an
 * ICE server fetch. startSocketClient creates the socket on its first call. The socket's
 * receiveCall listener opens IncomingCallActivity once and then detaches. makeCallToUser opens
 * RtcActivity after the needed permissions are granted. The static executors here are shared with
 * other classes for background work.
 */
package net.pelvonia.crossplatform.app.gcar;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Socket;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import net.pelvonia.crossplatform.app.broadcast.receiver.IonicAppReceiver;
import net.pelvonia.crossplatform.app.domain.CurrentUser;
import net.pelvonia.crossplatform.app.domain.IceServerParam;
import net.pelvonia.crossplatform.app.services.AppEndListener;
import net.pelvonia.crossplatform.app.utilities.ConfigHelper;
import net.pelvonia.crossplatform.app.utilities.ToolHelper;
import net.pelvonia.crossplatform.app.utilities.permission.PermissionListener;
import net.pelvonia.crossplatform.app.utilities.permission.PermissionsUtil;
import net.pelvonia.crossplatform.app.video.IncomingCallActivity;
import net.pelvonia.crossplatform.app.video.RtcActivity;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends CordovaActivity {

    /**
     * The most recently created activity. onCreate finishes the previous one before replacing it,
     * and onDestroy clears the field only if it still points at this activity.
     */
    public static MainActivity instance = null;

    /**
     * Unbounded pool that this class and the receivers use for short background tasks such as ICE
     * fetches and JS broadcasts.
     */
    public static ExecutorService cachedThreadPool = Executors.newCachedThreadPool();

    public static ExecutorService singleThreadPool = Executors.newSingleThreadExecutor();

    public static ExecutorService fixedThreadPool = Executors.newFixedThreadPool(5);


    //关于异步任务，可以是ScheduledThreadPoolExecutor的execute方法，也可以是submit方法，也可以是schedule相关方法，
        //另外，一定要注意异常的捕获处理，不然一旦异常没有best捕获处理，可能会出乎意料的导致调度线程终止执行，从而导致后续任务丢失
    //注意：业务中建议不要异步的进行关闭，因为你在异步的进行关闭的时候，可能在后续安排了未来的任务
    private static ScheduledExecutorService _scheduledThreadPool = Executors.newScheduledThreadPool(1);


    private IonicAppReceiver mReceiver;

    /**
     * Replaces a shut-down pool with a new single-thread pool. Callers should fetch the pool
     * through here on each use rather than keep the reference.
     */
    public static ScheduledExecutorService getScheduledThreadPool(){
        if(_scheduledThreadPool.isShutdown()){
            _scheduledThreadPool  = Executors.newScheduledThreadPool(1);
        }
        return _scheduledThreadPool;
    }

    // 来电接收的视频通话类型
    public boolean receiveCallIsVoiceCall = false;

    // 是否是由电脑拨入
    private boolean isFromComputer = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.init();


        // Finishing the older activity leaves one live instance. When its onDestroy runs, instance
        // no longer equals it, so it leaves the socket connected.
        if(instance != null){
            //如果存在单例，关闭前一个单例对象
            instance.finish();
        }

        instance = this;

        // TimeTickerReceiver also starts this service again whenever it is not listed as running.
        Intent i = new Intent(this,AppEndListener.class);
        startService(i);

        loadUrl(launchUrl);

        try {

            ApplicationInfo appInfo = this.getPackageManager()
                    .getApplicationInfo(this.getPackageName(),
                            PackageManager.GET_META_DATA);
            // If the manifest has no meta-data, metaData is null and the exception is caught, so
            // push is not started.
            String api_key = appInfo.metaData.getString("api_key");
            PushManager.startWork(getApplicationContext(),
                    0,
                    api_key);

        }catch (Exception e){
            e.printStackTrace();
        }


        mReceiver = new IonicAppReceiver();

        // Each action mirrors a comparison in IonicAppReceiver.onReceive; a new action has to be
        // added in both places.
        IntentFilter filter = new IntentFilter();

        filter.addAction(getPackageName() + ToolHelper.SHOW_ACITIVTY_ACTION);

        filter.addAction(getPackageName() + ToolHelper.REQUEST_MY_CURRENT_LOCATION_ACTION);

        filter.addAction(getPackageName() + ToolHelper.EXIT_APP_ACTION);

        filter.addAction(getPackageName() + ToolHelper.DOWNLOAD_NEW_APP_ACTION);

        filter.addAction(getPackageName() + ToolHelper.CANCEL_DOWNLOAD_NEW_APP_ACTION);

        filter.addAction(getPackageName() + ToolHelper.START_SOCKET_GET_ICESERVER_ACTION);

        filter.addAction(getPackageName() + ToolHelper.SEND_IM_FOR_SMS_ACTION);

        filter.addAction(getPackageName() + ToolHelper.MAKE_CALL_TO_USER_ACTION);

        // Only broadcasts sent through LocalBroadcastManager inside this app reach the receiver;
        // onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);

        // Runtime permission requests exist only from API 23 on; earlier versions grant
        // permissions at install.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            requestAppPermissions();
        }

        cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                if (IceServerParam.KmebTurnServers().size() == 0){
                    ToolHelper.getIceServer(MainActivity.this);
                }
            }
        });
    }


    /**
     * 申请相关权限的步骤:
     * 1.先判断是否已经获取权限了  checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
     * 2.没有获取 进行申请  requestPermissions
     * 3.在onRequestPermissionsResult()方法中判断权限的申请状态
     */
    private void requestAppPermissions() {

        // If any of the five is missing, all five are requested; the system does not ask again for
        // those already granted.
        if (getApplicationContext().checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                || getApplicationContext().checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || getApplicationContext().checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || getApplicationContext().checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || getApplicationContext().checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Request code 1001 must match the case handled in onRequestPermissionsResult.
            requestPermissions(new String[]{
                            //把申请的权限放到这里即可 用逗号隔开
                            android.Manifest.permission.READ_PHONE_STATE,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION,
                            android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.READ_EXTERNAL_STORAGE,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, 1001
            );
        }
    }

    //回调函数 申请成功/失败都会回调  grantResults[0]为返回的权限状态
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1001: {
                boolean allGranted = true;
                // An empty grantResults counts as all granted, so no toast is shown.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED){
                        allGranted = false;
                        break;
                    }
                }
                if (!allGranted){
                    Toast.makeText(getApplicationContext(),
                            "对应的权限被阻止，系统可以无法正常工作，请打开权限后重试~",Toast.LENGTH_LONG).show();
                }

            }
        }
    }

    /**
     * Sends msg to each number in mobiles, skipping entries equal to "" or the text "null".
     */
    public void sendSms(JSONArray mobiles, String msg){

        try{
            SmsManager smsManager = SmsManager.getDefault();

            // A message over 70 characters is split by divideMessage, and each part is sent
            // separately to each number; a message of exactly 70 characters is sent whole.
            if(msg.length() > 70){

                List<String> contents = smsManager.divideMessage(msg);
                for(int i = 0; i < mobiles.length(); i++){
                    if (mobiles.getString(i).equals("null") || mobiles.getString(i).equals("")) continue;
                    for(String sms : contents){
                        smsManager.sendTextMessage(mobiles.getString(i), null, sms, null, null);
                    }
                }
            }
            else
            {
                for(int i = 0; i < mobiles.length(); i++){
                    if (mobiles.getString(i).equals("null") || mobiles.getString(i).equals("")) continue;
                    smsManager.sendTextMessage(mobiles.getString(i), null, msg, null, null);
                }
            }
        }
        catch (SecurityException e){
            // A missing SMS permission surfaces here. Numbers earlier in the array may already
            // have been sent to.
            Toast.makeText(this, "短信发送失败，请允许应用程序发送短信的权限！",Toast.LENGTH_LONG).show();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Requests microphone permission, plus camera for a video call, and then opens RtcActivity; if
     * permission is denied, nothing happens.
     */
    public void makeCallToUser(final boolean isVoiceCall, final String to,final String toname,final String name,final String from) {

        String[] permisions;
        if (isVoiceCall) {
            permisions = new String[]{android.Manifest.permission.RECORD_AUDIO};
        } else {
            permisions = new String[]{android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA};
        }
        PermissionsUtil.requestPermission(MainActivity.this, new PermissionListener() {
            @Override
            public void permissionGranted(@NonNull String[] permission) {
                // The extra keys differ from the parameter names: to is sent as "number" and from
                // as "id".
                Intent intent = new Intent(MainActivity.this, RtcActivity.class);
                intent.putExtra("id", from);
                intent.putExtra("name", name);
                intent.putExtra("number", to);
                intent.putExtra("toname", toname);
                intent.putExtra("isVoiceCall", isVoiceCall);
                // After the call screen opens, every receiveCall listener is removed from the
                // socket, so no incoming-call screen opens until a listener is added again.
                MainActivity.this.startActivity(intent);
                // 移除来电监听
                ToolHelper.getSocketClient(MainActivity.this).off("receiveCall");
            }
            @Override
            public void permissionDenied(@NonNull String[] permission) {
                // 拒绝授权
            }
        }, permisions);


    }



    /**
     * Created by the first startSocketClient call and reused after that.
     */
    private Socket client;

    /**
     * Loads the signed-in user from config first. With an existing client, this re-sends the
     * identity. Otherwise it connects first and starts listening for incoming calls.
     */
    public void startSocketClient() {
        try {
            // Throws if the stored config lacks currentUser, uid or name; the exception is caught
            // and no socket work is done.
            JSONObject us = ConfigHelper.getCurrentUserParam(MainActivity.this).getJSONObject("currentUser");
            CurrentUser.setUserId(us.getString("uid"));
            CurrentUser.setUserRealName(us.getString("name"));

            // A repeat call skips connect and listener registration, so receiveCall is attached at
            // most once per client.
            if(client != null){

                JSONObject message = new JSONObject();
                message.put("myId", CurrentUser.getUserId());
                message.put("myName", CurrentUser.getUserRealName());
                client.emit("resetId", message);

            }else{
                client = ToolHelper.getSocketClient(MainActivity.this);
                // The listener is attached before connect, so events that arrive right after
                // connecting already have a handler.
                client.on("receiveCall", onReceiveCall);
                client.connect();

                JSONObject message = new JSONObject();
                message.put("myId", CurrentUser.getUserId());
                message.put("myName", CurrentUser.getUserRealName());
                client.emit("resetId", message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String callerId;

    /**
     * Once true, later receiveCall events are ignored.
     */
    public boolean isCallReady = false;

    public Emitter.Listener onReceiveCall = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (!isCallReady) {
                String name = "";
                // Fields are read in order, and a missing one stops the parsing but the screen
                // still opens. For example, without "isVoiceCall", the voice and computer flags
                // keep their previous values.
                JSONObject data = (JSONObject) args[0];
                try {
                   callerId = data.getString("from");
                   name = data.getString("name");
                   receiveCallIsVoiceCall = data.getBoolean("isVoiceCall");
                   isFromComputer = data.getBoolean("isFromComputer");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Intent i = new Intent(MainActivity.this, IncomingCallActivity.class);
                i.putExtra("CALLER_ID", callerId);
                i.putExtra("USER_ID", CurrentUser.getUserId());
                i.putExtra("CALLER_NAME", name);
                i.putExtra("isVoiceCall", receiveCallIsVoiceCall);
                i.putExtra("isFromComputer", isFromComputer);
                MainActivity.this.startActivity(i);
                // Detaches the listener and sets the latch, so each registration opens at most one
                // incoming-call screen.
                client.off("receiveCall");
                isCallReady = true;
            }
        }
    };


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        // Only this activity's call listener is taken off the shared socket. The socket is closed
        // and the static reference cleared only when no newer activity has taken over.
        if (client != null) {
            client.off("receiveCall", onReceiveCall);
        }
        if (instance == this) {
            instance = null;
            if (client != null) client.disconnect();
        }
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

}
