/*
 * Shows the main screen and routes taps on its tiles to other activities. onCreate inflates the
 * layout, adds this activity to MyApplication.activityList, sets "isfirst" to false in the "user"
 * preferences and wires every tile to onClick(View). onResume refreshes the name, car age and
 * signature from UserUtils and reloads carTachId from FileUtils. It then shows the avatar from the
 * local file, or loads the user head URL through the image loader and caches the result to that
 * file. The photo tiles also need a connected EMClient, checked by isLogin, which otherwise starts
 * LoginService with the stored credentials.
 */
package com.dranero.security;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dranero.security.activity.PersonalCenterActivity;
import com.dranero.security.activity.PhotoCallActivity;
import com.dranero.security.activity.PhotoMapActivity;
import com.dranero.security.activity.RecorderActivity;
import com.dranero.security.activity.SafeMsgActivity;
import com.dranero.security.activity.VideoActivity;
import com.dranero.security.activity.VoiceCallActivity;
import com.dranero.security.app.MyApplication;
import com.dranero.security.util.DisPlayUtils;
import com.dranero.security.util.EncoderData;
import com.dranero.security.util.FileUtils;
import com.dranero.security.util.UserUtils;
import com.dranero.security.view.CircleImageView;
import com.hyphenate.chat.EMClient;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.File;
import java.io.IOException;

/**
 * 主界面
 */
public class MainActivity extends Activity implements View.OnClickListener {
    /**
     * These tile views are assigned in initView and must be non-null before onClick() attaches
     * listeners to them.
     */
    private View accView, parkView, driveView, frontPicView, backPicView, frontVideoView, backVideoView;
    private UserUtils user;
    private com.dranero.security.view.CircleImageView headerImage;
    private TextView userName,userSign,userYear;
    private View personalCentel;
    private View trackView,voiceView,photoMapView;
    private SharedPreferences sp;
    private String TAG = "MainActivity";
    /**
     * Stays null until onResume reads it. The camera, video, track, voice and map entries open only
     * when it passes EncoderData.checkUtils.
     */
    private String carTachId=null;//车型id
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main1);
        // Registering here lets onBackPressed finish this and every other listed activity
        // together.
        MyApplication.activityList.add(this);
        sp = getSharedPreferences("user", MODE_PRIVATE);
        // commit writes the flag synchronously, so "isfirst" is already false once the main screen
        // has been created.
        sp.edit().putBoolean("isfirst",false).commit();
        user = UserUtils.getInstance(this);
        // initView must run before onClick(); swapping the two would call setOnClickListener on
        // null fields and throw a NullPointerException.
        initView();
        onClick();
    }


    /**
     * 事件监听
     */
    private void onClick() {
        // This activity is the single listener for every tile, and onClick(View) tells the tiles
        // apart by view id.
        personalCentel.setOnClickListener(this);
        accView.setOnClickListener(this);
        parkView.setOnClickListener(this);
        driveView.setOnClickListener(this);
        accView.setOnClickListener(this);
        parkView.setOnClickListener(this);
        driveView.setOnClickListener(this);
        frontPicView.setOnClickListener(this);
        backPicView.setOnClickListener(this);
        frontVideoView.setOnClickListener(this);
        backVideoView.setOnClickListener(this);
        trackView.setOnClickListener(this);
        voiceView.setOnClickListener(this);
        photoMapView.setOnClickListener(this);
    }

    private void initView() {
        accView = findViewById(R.id.acc_view);
        parkView = findViewById(R.id.park_view);
        driveView = findViewById(R.id.drive_view);
        frontPicView = findViewById(R.id.front_pic_view);
        backPicView = findViewById(R.id.back_pic_view);
        frontVideoView = findViewById(R.id.front_video_view);
        backVideoView = findViewById(R.id.back_video_view);
        personalCentel = findViewById(R.id.person_container);
        trackView = findViewById(R.id.track_view);
        voiceView = findViewById(R.id.voice_view);
        photoMapView = findViewById(R.id.photo_map);
        userName = (TextView) findViewById(R.id.main_username_tv);
        userSign = (TextView) findViewById(R.id.main_userqianming_tv);
        userYear = (TextView) findViewById(R.id.main_useryear_tv);
        headerImage = (com.dranero.security.view.CircleImageView) findViewById(R.id.main_userhead_iv);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The branches that call setClass share this one Intent, while the voice branch builds its
        // own.
        Intent intent = new Intent();
        switch (id) {
            case R.id.person_container://个人中心
                intent.setClass(this, PersonalCenterActivity.class);
                startActivity(intent);
                break;
            case R.id.acc_view://事故报警
                intent.setClass(this, SafeMsgActivity.class);
                // The page extra, 1, 2 or 3, is the only difference between the three
                // SafeMsgActivity tiles.
                intent.putExtra("page",1);
                startActivity(intent);
                break;
            case R.id.park_view://停车刮碰
                intent.setClass(this, SafeMsgActivity.class);
                intent.putExtra("page", 2);
                startActivity(intent);
                break;
            case R.id.drive_view://离开车辆
                intent.setClass(this, SafeMsgActivity.class);
                intent.putExtra("page",3);
                startActivity(intent);
                break;
            case R.id.front_pic_view://前方拍照
                if(EncoderData.checkUtils(carTachId)){
                    // The front and back photo commands differ only in their trailing -0 or -1,
                    // and isLogin passes the string on as the "command" extra.
                    isLogin("START_PICTURE_MODE-0",PhotoCallActivity.class);
                }else{
                    Toast.makeText(this,getResources().getString(
                            R.string.bind_tach_first),Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.back_pic_view://后方拍照
                if(EncoderData.checkUtils(carTachId)){
                    isLogin("START_PICTURE_MODE-1",PhotoCallActivity.class);
                }else{
                    Toast.makeText(this,getResources().getString(R.string.bind_tach_first),Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.front_video_view://前方摄像
                if(EncoderData.checkUtils(carTachId)){
                    intent.setClass(this, VideoActivity.class);
                    // The flag extra is true for the front camera and false for the back one; the
                    // activity opened is the same.
                    intent.putExtra("flag", true);
                    startActivity(intent);
                }else{
                    Toast.makeText(this,getResources().getString(R.string.bind_tach_first),Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.back_video_view://后方摄像
                if(EncoderData.checkUtils(carTachId)){
                    intent.setClass(this, VideoActivity.class);
                    intent.putExtra("flag", false);
                    startActivity(intent);
                }else{
                    Toast.makeText(this,getResources().getString(R.string.bind_tach_first),Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.track_view:// 轨迹
                if(EncoderData.checkUtils(carTachId)){
                    intent.setClass(this,RecorderActivity.class);
                    startActivity(intent);
                }else{
                    Toast.makeText(this,getResources().getString(R.string.bind_tach_first),Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.voice_view://语音
                if(EncoderData.checkUtils(carTachId)){
                    Intent voiceIntent =new Intent(MainActivity.this,VoiceCallActivity.class);
                    startActivity(voiceIntent);
                }else{
                    Toast.makeText(this,getResources().getString(R.string.bind_tach_first),Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.photo_map://相册地图
                if(EncoderData.checkUtils(carTachId)){
                    intent.setClass(this, PhotoMapActivity.class);
                    startActivity(intent);
                }else{
                    Toast.makeText(this,getResources().getString(R.string.bind_tach_first),Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each label is a resource prefix plus the stored value, except the car age, where the
        // value comes first and the resource text follows it.
        userName.setText(getResources().getString(R.string.main_user_name)+user.getUserName());
        userYear.setText(user.getUserAge()+getResources().getString(R.string.main_user_carage));
        userSign.setText(getResources().getString(R.string.main_user_sign)+user.getUserSign());
        // Re-reading on every resume means a binding saved elsewhere takes effect as soon as the
        // user returns here.
        carTachId = FileUtils.getCarTachId(this);
        File file = FileUtils.avatorPath(this);
        // The cached avatar file takes precedence, and the network is used only when the file is
        // missing and the head URL is neither null nor empty.
        if(file.exists()){
            Bitmap bm = DisPlayUtils.compressBitmap(file);
            headerImage.setImageBitmap(bm);
        }else{
            if(user.getUserHead()!=null&&!"".equals(user.getUserHead())){
                MyApplication.imageLoader.displayImage(user.getUserHead(), headerImage, MyApplication.options,
                        new ImageLoadingListener() {

                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                // The loaded bitmap is shown and also saved to the avatar path, so
                                // the next onResume takes the file branch instead of loading
                                // again.
                                headerImage.setImageBitmap(loadedImage);
                                try {
                                    DisPlayUtils.saveAsFile(loadedImage, FileUtils.avatorPath(MainActivity.this).getAbsolutePath());
                                } catch (IOException e) {
                                    // A failed save is only printed, and the image stays on screen
                                    // for this session.
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {

                            }
                        });
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The loop finishes every non-null registered activity, this one included, before the
        // default back handling runs.
        for (int i = 0; i < MyApplication.activityList.size(); i++) {
            if (null != MyApplication.activityList.get(i)) {
                MyApplication.activityList.get(i).finish();
            }
        }
        super.onBackPressed();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * 监听是否登录
     * @param command 命令
     * @param activity 要跳转的页面
     *
     *@return true登录 false未登录
     */
    private boolean isLogin(String command, Class<? extends Activity> activity) {
        // The return value is true only when EMClient reports a connection and the target activity
        // is started with the command extra. Otherwise the user sees a network error and
        // LoginService is started with "userHuanXin" and "userPwd" from the "user" preferences.
        // Nothing reopens the target afterwards, so the user has to tap the tile again once the
        // login has completed.
        boolean loggedIn = false;
        if(EMClient.getInstance().isConnected()){
            loggedIn = true;
            Intent intent = new Intent(MainActivity.this,activity);
            intent.putExtra("command", command);
            startActivity(intent);
        }else{
            Toast.makeText(MainActivity.this, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            Intent intent  = new Intent(MainActivity.this,LoginService.class);
            intent.putExtra("account", getSharedPreferences("user", MODE_PRIVATE).getString("userHuanXin", null));
            intent.putExtra("passWord", getSharedPreferences("user", MODE_PRIVATE).getString("userPwd", null));
			startService(intent);
        }
        return loggedIn;
    }


}
