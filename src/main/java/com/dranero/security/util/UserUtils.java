/*
 * Keeps one process-wide holder of the logged-in user's profile in the private "user" preferences
 * file. getInstance builds a single instance on the application context, so every later call
 * shares the same preferences and editor, whatever context it passes. Getters fall back to fixed
 * defaults for missing keys, and both writers commit synchronously. saveLogin fills the keys that
 * the getters and FileUtils read, such as userid.
 */
package com.dranero.security.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.dranero.security.R;

import org.json.JSONObject;

public class UserUtils {

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private static UserUtils userUtils;
    private Context context;

    private UserUtils(Context context) {
        preferences = context.getSharedPreferences("user", Activity.MODE_PRIVATE);
        editor = preferences.edit();
        this.context = context;
    }

    public static UserUtils getInstance(Context context) {
        if (userUtils == null) {
            // The application context is kept instead of the caller's, so the shared instance
            // never holds an Activity beyond that Activity's life.
            userUtils = new UserUtils(context.getApplicationContext());
        }
        return userUtils;
    }

    public String getUserName() {
        // A missing key yields the literal "Cindy". Age defaults to "1", sex to the unknow string
        // resource, and sign and uid to an empty string.
        String userName = preferences.getString("username", "Cindy");
        return userName;
    }

    public String getUserAge() {
        String userAge = preferences.getString("userOld", "1");
        return userAge;
    }

    public String getUserSex() {
        String userSex = preferences.getString("userSex", context.getResources().getString(R.string.unknow));
        return userSex;
    }

    public String getUserSign() {
        String userSign = preferences.getString("userSign", "");
        return userSign;
    }

    public String getUserUid() {
        String uid = preferences.getString("userid", "");
        return uid;
    }

    /**
     * Overwrites the four profile fields in one commit and leaves other keys, such as userid,
     * untouched.
     */
    public void changeUser(String userName, String userAge,
                           String userSex, String userSigh) {
        editor.putString("username", userName);
        editor.putString("userOld", userAge);
        editor.putString("userSex", userSex);
        editor.putString("userSign", userSigh);
        editor.commit();
    }

    /**
     * Stores the body of a LOGINURL answer (uid, u_name, ... u_huaixin) under the profile keys.
     */
    public void saveLogin(JSONObject body) {
        // optString returns an empty string for absent keys, so a partial answer overwrites stored
        // values with "" instead of keeping them.
        editor.putString("userid", body.optString("uid"));
        editor.putString("username", body.optString("u_name"));
        editor.putString("userPwd", body.optString("u_pwd"));
        editor.putString("userPhone", body.optString("u_phone"));
        editor.putString("userEmail", body.optString("u_email"));
        editor.putString("userWeixin", body.optString("u_weixin"));
        editor.putString("userSex", body.optString("u_sex"));
        editor.putString("userOld", body.optString("u_old"));
        editor.putString("userHeadImg", body.optString("u_avator"));
        editor.putString("userSign", body.optString("u_detail"));
        editor.putString("userCreateTime", body.optString("create_time"));
        editor.putString("userHuanXin", body.optString("u_huaixin"));
        editor.commit();
    }

    public String getUserHead() {
        return preferences.getString("userHeadImg", null);
    }
}
