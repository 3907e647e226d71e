/*
 * Reads and writes a few settings in one private SharedPreferences file: a stored push channel id,
 * the sound and vibration switches that NotificationHelper checks before each notification, and
 * the current user's parameter object kept as JSON text. Every getter catches any exception and
 * returns a default, so callers never see a failure.
 */
package net.pelvonia.crossplatform.app.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public class ConfigHelper {
    private static final String CONFIG_NAME = "govicarProjectLocalProperty";

    /**
     * Each call looks the file up again by name; Android hands back the same instance for the same
     * name within one process.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
    }

    // 百度推送服务channelId
    public static String getBaiduPushChannelId(Context context) {
        // Stays at the default when nothing was saved or the lookup throws.
        String result = "";
        try {
            result = ConfigHelper.getSharedPreferences(context).getString("BaiduPushChannelId", "");
        } catch (Exception ex) {
        }
        return result;
    }

    // 设置百度推送服务channelId
    public static void setBaiduPushChannelId(Context context, String channelId) {
        try {
            SharedPreferences.Editor sharedata = ConfigHelper.getSharedPreferences(context).edit();
            sharedata.putString("BaiduPushChannelId", channelId);
            // apply() updates memory at once and writes to disk in the background, so a read right
            // after this already sees the new value.
            sharedata.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // 是否允许将要消息提示声音提醒
    public static boolean getMessageSoundNotify(Context context) {
        // Defaults to on: with no saved value, or on any error, sound is used.
        boolean result = true;
        try {
            result = ConfigHelper.getSharedPreferences(context).getBoolean("MessageSoundNotify", true);
        } catch (Exception ex) {
        }
        return result;
    }

    // 是否允许将要有消息震动提醒
    public static boolean getMessageVibrateNotify(Context context) {
        // Defaults to on in the same way as the sound switch.
        boolean result = true;
        try {
            result = ConfigHelper.getSharedPreferences(context).getBoolean("MessageVibrateNotify", true);
        } catch (Exception ex) {
        }
        return result;
    }

    // 获取当前用户的参数配置对象，可能为空JSONObject
    public static JSONObject getCurrentUserParam(Context context) {
        JSONObject result;
        try {
            // A missing key, or stored text that is not valid JSON, makes the parse throw; the
            // catch then returns a new empty object, never null.
            result = new JSONObject(ConfigHelper.getSharedPreferences(context).getString("CurrentUserParam", ""));
        } catch (Exception ex) {
            result = new JSONObject();
        }
        return result;
    }
}
