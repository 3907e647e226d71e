/*
 * Holds the signed-in user's id and real name in static fields shared across the process; both
 * stay null until set.
 */
package net.pelvonia.crossplatform.app.domain;

public class CurrentUser {

    private static String _realName = null;

    public static String getUserRealName(){
        return _realName;
    }

    public static void setUserRealName(String userRealName){
        _realName = userRealName;
    }


    private static String _userId = null;

    public static String getUserId(){
        return _userId;
    }

    public static void setUserId(String userId){
        _userId = userId;
    }

}
