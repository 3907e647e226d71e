/*
 * Turns local broadcasts from the web layer into native work. Each action is the package name plus
 * a ToolHelper suffix, and the extras carry a JSON string under "userdata". A location request
 * starts a LocationClient that is built on first use. Its listener turns each result into a JSON
 * payload, sends it back through ToolHelper.sendJsBroadcast on the shared cached pool, and then
 * stops the client. The other actions show a toast, go to the home screen, start or cancel a
 * download, or call the static MainActivity.instance for socket, SMS and call work.
 */
package net.pelvonia.crossplatform.app.broadcast.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;

import net.pelvonia.crossplatform.app.gcar.MainActivity;
import net.pelvonia.crossplatform.app.gcar.R;
import net.pelvonia.crossplatform.app.utilities.DownloadHelper;
import net.pelvonia.crossplatform.app.utilities.ToolHelper;

import org.json.JSONObject;

public class IonicAppReceiver extends BroadcastReceiver {
    /**
     * Context from the most recent onReceive. The location listener and the pool tasks read it
     * later, so it must be set before startLocate runs.
     */
    private Context ctx;
    /**
     * Created on the first location request and kept; each later request only calls start again.
     */
    private LocationClient mLocClient;
    public MyLocationListenner myListener = new MyLocationListenner();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            ctx = context;

            String action = intent.getAction();

            // Every action needs a "userdata" extra holding a JSON object, even actions that use
            // no data. If the extra is missing or is not valid JSON, the exception is caught below
            // and nothing happens.
            JSONObject data = new JSONObject(intent.getExtras().getString("userdata"));

            String pkn = context.getPackageName();

            // Actions are matched by exact string equality, so each suffix here must match the
            // filter that MainActivity.onCreate builds from the same constants.
            if (action.equals(pkn+ ToolHelper.SHOW_ACITIVTY_ACTION)) {

                Toast.makeText(context,data.getString("msg"), Toast.LENGTH_LONG).show();

            } else if (action.equals(pkn+ToolHelper.REQUEST_MY_CURRENT_LOCATION_ACTION)) {

                startLocate();

            } else if (action.equals(pkn + ToolHelper.EXIT_APP_ACTION)) {

                Intent home = new Intent(Intent.ACTION_MAIN);
                // The context given to a receiver need not be an activity, and starting an
                // activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
                home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                home.addCategory(Intent.CATEGORY_HOME);
                ctx.startActivity(home);

            } else if (action.equals(pkn + ToolHelper.DOWNLOAD_NEW_APP_ACTION)) {

                // url and saveFileName must be strings and fileSize must be an int; a missing key
                // throws, and the download is skipped.
                DownloadHelper.DownloadWebResource(context, data.getString("url"), data.getString("saveFileName"), data.getInt("fileSize"), "新版本下载");

            } else if (action.equals(pkn + ToolHelper.CANCEL_DOWNLOAD_NEW_APP_ACTION)) {

                // Only sets a static flag on DownloadHelper; nothing is stopped directly here.
                DownloadHelper.cancelDownload = true;

            } else if (action.equals(pkn + ToolHelper.START_SOCKET_GET_ICESERVER_ACTION)) {

                // These three branches go through MainActivity.instance. When no activity is alive
                // it is null, and the exception is caught and printed.
                MainActivity.instance.startSocketClient();

            } else if (action.equals(pkn + ToolHelper.SEND_IM_FOR_SMS_ACTION)) {

                MainActivity.instance.sendSms(data.getJSONArray("mobiles"), data.getString("msg"));

            }else if (action.equals(pkn + ToolHelper.MAKE_CALL_TO_USER_ACTION)) {

                MainActivity.instance.makeCallToUser(data.getBoolean("isVoiceCall"),data.getString("uid"),data.getString("uname"),data.getString("name"),data.getString("from"));

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Configures the client once and then starts it; the result arrives later in
     * myListener.onReceiveLocation.
     */
    private void startLocate(){
        if (mLocClient == null) {
            mLocClient = new LocationClient(ctx);
            mLocClient.registerLocationListener(myListener);
            LocationClientOption option = new LocationClientOption();
            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
            option.setProdName(ctx.getString(R.string.app_name));
            option.setLocationNotify(false);
            option.setIsNeedAddress(true);
            option.setIsNeedLocationDescribe(true);
            option.setIsNeedLocationPoiList(false);
            option.setIgnoreKillProcess(true);
            option.SetIgnoreCacheException(false);
            option.setEnableSimulateGps(false);
            option.setNeedDeviceDirect(false);
            option.setOpenGps(true);
            option.setCoorType("bd09ll");
            // The listener stops the client after every callback, so each start yields one report.
            option.setScanSpan(0);
            option.setIsNeedAltitude(false);
            mLocClient.setLocOption(option);
        }
        mLocClient.start();
    }

    /**
     * A failure is reported on the same action as a real fix and differs from it only by empty
     * lat, lng and pname strings.
     */
    private void sendEmptyLoc(){
        MainActivity.cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try{
                    JSONObject paramEntity = new JSONObject();
                    paramEntity.put("lat", "");
                    paramEntity.put("lng", "");
                    paramEntity.put("pname", "");
                    ToolHelper.sendJsBroadcast(ctx, ToolHelper.SEND_MY_CURRENT_LOCATION_ACTION, paramEntity);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }


    private void checkMockLocation(){
        MainActivity.cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {

                boolean isMockLoactionOpen = ToolHelper.getCanMockPosition(ctx);

                try{
                    JSONObject paramEntity = new JSONObject();
                    paramEntity.put("msg", isMockLoactionOpen ? "系统检测到您手机上\"允许模拟位置\"功能已打开，请关闭后再进行操作！" : "" );
                    ToolHelper.sendJsBroadcast(ctx, ToolHelper.RECEIVE_NATIVE_MESSAGE_ACTION, paramEntity);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Handles one location callback. Unusable results become the empty location, and usable ones
     * become a full JSON payload.
     */
    public class MyLocationListenner implements BDLocationListener {

        public void onReceivePoi(BDLocation poiLocation) {
        }

        @Override
        public void onReceiveLocation(final BDLocation location) {
            try{
                if (location == null){
                    sendEmptyLoc();
                    return ;
                }
                final LatLng currentMyLocation = new LatLng(location.getLatitude(), location.getLongitude());
                // A zero in either coordinate counts as no fix; for example, latitude 0.0 with
                // longitude 116.4 is still reported as empty.
                if (currentMyLocation.latitude == 0 || currentMyLocation.longitude == 0) {
                    sendEmptyLoc();
                    return;
                }

                final String locationName;

                // Only network and GPS fixes are reported; any other locType sends the empty
                // location.
                if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
                    //网络定位结果
                    locationName = (location.getAddrStr() + "("+location.getLocationDescribe()+")");
                }
                else if (location.getLocType() == BDLocation.TypeGpsLocation) {
                    //通过GPS定位出来的
                    locationName = location.getLocationDescribe();
                }
                else
                {
                    sendEmptyLoc();
                    return ;
                }

                // The payload is built off the callback thread, so the values the Runnable reads
                // are captured as finals.
                MainActivity.cachedThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {

                        try{

                            JSONObject paramEntity = new JSONObject();
                            paramEntity.put("lat", String.valueOf(currentMyLocation.latitude));
                            paramEntity.put("lng", String.valueOf(currentMyLocation.longitude));
                            paramEntity.put("pname", locationName);
                            paramEntity.put("time", location.getTime());
                            paramEntity.put("locType", location.getLocType());
                            paramEntity.put("locTypeDescription", location.getLocTypeDescription());
                            paramEntity.put("radius", location.getRadius());
                            paramEntity.put("countryCode", location.getCountryCode());
                            paramEntity.put("country", location.getCountry());
                            paramEntity.put("citycode", location.getCityCode());
                            paramEntity.put("city", location.getCity());
                            paramEntity.put("district", location.getDistrict());
                            paramEntity.put("street", location.getStreet());
                            paramEntity.put("userIndoorState", location.getUserIndoorState());
                            paramEntity.put("direction", location.getDirection());

                            ToolHelper.sendJsBroadcast(ctx, ToolHelper.SEND_MY_CURRENT_LOCATION_ACTION, paramEntity);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }catch (Exception ex){
                // Any failure while preparing the payload also falls back to the empty location.
                sendEmptyLoc();
            }finally {
                // Runs on every path, including empty results, so a later request must call
                // startLocate again to get another fix.
                mLocClient.stop();
            }
        }
    }

}
