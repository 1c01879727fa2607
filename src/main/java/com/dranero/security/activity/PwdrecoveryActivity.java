/*
 * Runs the password-recovery screen, where the user enters an account name, asks for a
 * verification code, then submits that code with a new password typed twice. Every click goes
 * through onClick, which first copies all four text fields into string fields and then branches on
 * the view id. The code button builds a map for getVerificationWork and the submit button builds
 * one for NetWork; both post it through HttpUtils on the shared Volley queue. A successful code
 * request starts the handler's countdown, which locks the code button and shares the time field. A
 * successful reset saves the new password under userPwd in the user preferences and closes the
 * screen.
 */
package com.dranero.security.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dranero.security.R;
import com.dranero.security.app.MyApplication;
import com.dranero.security.network.HttpUrls;
import com.dranero.security.network.HttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

//找回密码界面
public class PwdrecoveryActivity extends Activity implements View.OnClickListener {

    private ImageView ret;
    private TextView titleView;

    private EditText userNameEt, newPwdEt, surePwdEt, codeEt;
    /**
     * Refreshed at the start of every click. NetWork's success listener reads newPwd from here
     * when the response arrives, so it holds whatever the latest click captured.
     */
    private String userName, newPwd, surePwd, code;
    private Button getVerificationBtn;

    /**
     * Seconds left on the code-button countdown. The handler decrements it before showing it, so
     * the first tick shows 59; it is put back to 60 when it reaches zero.
     */
    private int time = 60;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwd_recovery);
        MyApplication.activityList.add(this);
        initView();

        // This must run after initView, because these fields stay null until findViewById fills
        // them. A single onClick serves all three views and tells them apart by id.
        ret.setOnClickListener(this);
        getVerificationBtn.setOnClickListener(this);
        loginBtn.setOnClickListener(this);

        titleView.setText(this.getResources().getString(R.string.login_findpwd));
    }

    private void initView() {
        ret = (ImageView) findViewById(R.id.ret);
        titleView = (TextView) findViewById(R.id.title);

        getVerificationBtn = (Button) findViewById(R.id.recovery_getverification_btn);
        userNameEt = (EditText) findViewById(R.id.recovery_username);
        newPwdEt = (EditText) findViewById(R.id.recovery_new_pwd_et);
        surePwdEt = (EditText) findViewById(R.id.recovery_sure_pwd_et);
        codeEt = (EditText) findViewById(R.id.recovery_verification_code);
        loginBtn = (Button) findViewById(R.id.recovery_login_btn);
    }

    private Button loginBtn;

    @Override
    public void onClick(View v) {
        // All four fields are read and trimmed on every click, even for the back arrow, so no
        // branch sees a null. Because of the trim, a name made only of spaces counts as empty.
        userName = userNameEt.getText().toString().trim();
        newPwd = newPwdEt.getText().toString().trim();
        surePwd = surePwdEt.getText().toString().trim();
        code = codeEt.getText().toString().trim();

        switch (v.getId()) {
            case R.id.recovery_login_btn:
                Map<String, String> map = new HashMap<String, String>();
                map.put("login_name", userName);
                map.put("code", code);
                map.put("new_pwd", newPwd);
                map.put("new_pwd2", surePwd);


                // A mismatch is the only check before sending. Two empty passwords are equal, so
                // they pass and go out as empty strings.
                if (!newPwd.equals(surePwd)) {
                    Toast.makeText(this, getResources().getString(R.string.toast_different_pwd), Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                NetWork(map);
                break;
            case R.id.ret:
                finish();
                break;
            case R.id.recovery_getverification_btn:
                // An empty name stops the request before any map is built, and no network call is
                // made.
                if (userName.isEmpty()) {
                    Toast.makeText(PwdrecoveryActivity.this, this.getResources().getString(R.string.toast_input_account),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                Map<String, String> codeMap = new HashMap<String, String>();
                codeMap.put("login_name", userName);
                if (userName.matches("\\d{11}")) {
                    codeMap.put("type", "1");
                    codeMap.put("code_type", "setphone_");
                } else {
                    codeMap.put("type", "2");
                    codeMap.put("code_type", "setmail_");
                }
                getVerificationWork(codeMap);
                break;
            default:
                break;
        }
    }

    /**
     * Posts the name, code and both password copies to the recovery URL. The reply is JSON, and
     * its errcode field picks the outcome: 0 is success and each listed code shows its own string
     * resource. Transport failures go to the error listener, which shows the network error toast.
     */
    private void NetWork(Map<String, String> map) {

        HttpUtils.postHttpRequest(MyApplication.queue, HttpUrls.FINDPWDURL, map, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.e("msg", response);
                try {
                    JSONObject json = new JSONObject(response);
                    // optInt returns 0 when errcode is missing, so a JSON reply without that key
                    // takes the success branch.
                    int errCode = json.optInt("errcode");
                    if (errCode == 0) {
                        // The password is saved only after the server accepts it, and commit
                        // writes it synchronously before the toast and finish.
                        SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("userPwd", newPwd);
                        editor.commit();

                        Toast.makeText(PwdrecoveryActivity.this,
                                PwdrecoveryActivity.this.getResources().getString(R.string.success), Toast.LENGTH_LONG)
                                .show();
                        finish();
                    } else if (105 == errCode) {
                        Toast.makeText(PwdrecoveryActivity.this,
                                PwdrecoveryActivity.this.getResources().getString(R.string.error_105),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (107 == errCode) {
                        Toast.makeText(PwdrecoveryActivity.this,
                                PwdrecoveryActivity.this.getResources().getString(R.string.error_107),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (108 == errCode) {
                        Toast.makeText(PwdrecoveryActivity.this,
                                PwdrecoveryActivity.this.getResources().getString(R.string.error_108),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (109 == errCode) {
                        Toast.makeText(PwdrecoveryActivity.this,
                                PwdrecoveryActivity.this.getResources().getString(R.string.error_109),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (110 == errCode) {
                        Toast.makeText(PwdrecoveryActivity.this,
                                PwdrecoveryActivity.this.getResources().getString(R.string.error_110),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (116 == errCode) {
                        Toast.makeText(PwdrecoveryActivity.this,
                                PwdrecoveryActivity.this.getResources().getString(R.string.error_116),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (117 == errCode) {
                        Toast.makeText(PwdrecoveryActivity.this,
                                PwdrecoveryActivity.this.getResources().getString(R.string.error_117),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (118 == errCode) {
                        Toast.makeText(PwdrecoveryActivity.this,
                                PwdrecoveryActivity.this.getResources().getString(R.string.error_118),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                } catch (JSONException e) {
                    // A reply that is not valid JSON is only printed to the log, so the user sees
                    // no message.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(PwdrecoveryActivity.this,
                        PwdrecoveryActivity.this.getResources().getString(R.string.network_error),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void getVerificationWork(Map<String, String> map) {
        // This adds sms_type 3 to the map the caller built; the registration screen sends 1 for
        // the same code URL.
        map.put("sms_type", "3");
        HttpUtils.postHttpRequest(MyApplication.queue, HttpUrls.GETCODEURL, map, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                JSONObject json = null;
                Log.e("msg", response);

                try {
                    json = new JSONObject(response);
                    int errCode = json.optInt("errcode");
                    if (errCode == 0) {
                        // Any pending tick is dropped before a fresh one is sent, so repeated
                        // successes never run two countdown chains at once. Because time is not
                        // reset here, a countdown already running goes on from its current value.
                        handler.removeMessages(1);
                        Toast.makeText(PwdrecoveryActivity.this,
                                PwdrecoveryActivity.this.getResources().getString(R.string.toast_send_code),
                                Toast.LENGTH_SHORT).show();
                        handler.sendEmptyMessage(1);
                    } else if (104 == errCode) {
                        Toast.makeText(PwdrecoveryActivity.this,
                                PwdrecoveryActivity.this.getResources().getString(R.string.error_104),
                                Toast.LENGTH_SHORT).show();
                    } else if (801 == errCode) {
                        Toast.makeText(PwdrecoveryActivity.this,
                                PwdrecoveryActivity.this.getResources().getString(R.string.error_801),
                                Toast.LENGTH_SHORT).show();
                    } else if (112 == errCode) {
                        Toast.makeText(PwdrecoveryActivity.this,
                                PwdrecoveryActivity.this.getResources().getString(R.string.error_112),
                                Toast.LENGTH_SHORT).show();
                    } else if (115 == errCode) {
                        Toast.makeText(PwdrecoveryActivity.this,
                                PwdrecoveryActivity.this.getResources().getString(R.string.error_115),
                                Toast.LENGTH_SHORT).show();
                    } else if (113 == errCode) {
                        Toast.makeText(PwdrecoveryActivity.this,
                                PwdrecoveryActivity.this.getResources().getString(R.string.error_113),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(PwdrecoveryActivity.this,
                        PwdrecoveryActivity.this.getResources().getString(R.string.network_error),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * This is the countdown driver. Each message with what 1 handles one tick, and while time
     * stays above zero it posts the next tick a second later. The button stays unclickable until
     * the chain ends.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Trace: time 60 drops to 59, the button shows "(59)", and a tick is queued.
                    // About 59 ticks later time reaches 0, the else branch restores the button,
                    // and the chain stops because nothing new is posted.
                    time--;
                    if (time > 0) {
                        getVerificationBtn.setBackgroundResource(R.drawable.yzhengma_bg);
                        getVerificationBtn.setClickable(false);
                        getVerificationBtn.setText(PwdrecoveryActivity.this.getResources().getString(R.string.refresh_code)
                                + "(" + time + ")");
                        Message msg1 = new Message();
                        msg1.what = 1;
                        sendMessageDelayed(msg1, 1000);
                    } else {
                        time = 60;
                        getVerificationBtn.setText(PwdrecoveryActivity.this.getResources().getString(
                                R.string.verification_code));
                        getVerificationBtn.setClickable(true);
                        getVerificationBtn.setBackgroundResource(R.drawable.yzhengma_bglan);
                        handler.removeMessages(1);
                    }

                    break;
                default:
                    break;
            }
        }
    };

}
