/*
 * Runs the registration screen, where the user chooses phone or email, requests a verification
 * code, and submits a password twice together with the code. The two tab labels do not keep a mode
 * flag. Instead they change the account field's hint, the label colours and which of the seek
 * views shows. The registration and code branches later compare that hint with the phone string to
 * pick type 1 or 2. onClick dispatches to getVerificationWork, which uses sms_type 1 and starts
 * the countdown on success, or to NetWork, which opens LoginActivity when registration succeeds.
 */
package com.dranero.security.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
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

//注册界面
public class RegistActivity extends Activity implements View.OnClickListener {
    private TextView phoneTv, mailBoxTv;
    private EditText userNameEt, newPwdEt, surePwdEt, verificationEt;
    private String userName, newPwd, surePwd, code;
    private Button registBtn, getVerificationBtn;
    /**
     * Created once in initData and reused for every submit. Each submit rewrites the same five
     * keys, so no earlier value is left behind.
     */
    private Map<String, String> map;
    private ImageView ret;
    private TextView titleView;
    /**
     * Seconds left on the code-button countdown. The handler decrements it before showing it and
     * sets it back to 60 at zero.
     */
    private int time = 60;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regist);
        MyApplication.activityList.add(this);
        // The order matters. clickAndSetData attaches listeners to the views that initView looks
        // up, so swapping these calls would fail with a null pointer.
        initView();
        initData();
        clickAndSetData();
    }

    private void initData() {
        map = new HashMap<String, String>();
    }

    private void clickAndSetData() {
        mailBoxTv.setOnClickListener(this);
        phoneTv.setOnClickListener(this);
        ret.setOnClickListener(this);
        registBtn.setOnClickListener(this);
        getVerificationBtn.setOnClickListener(this);
        titleView.setText(this.getResources().getString(R.string.register));
    }

    /**
     * These sit under the phone and mail tabs. Each tab click shows one and hides the other;
     * before the first click, the layout decides which one is shown.
     */
    private View seek, seek2;

    private void initView() {
        phoneTv = (TextView) findViewById(R.id.phone_regist);
        mailBoxTv = (TextView) findViewById(R.id.mailbox_regist);

        userNameEt = (EditText) findViewById(R.id.regist_username_et);
        newPwdEt = (EditText) findViewById(R.id.regist_new_pwd_et);
        surePwdEt = (EditText) findViewById(R.id.regist_sure_pwd_et);
        verificationEt = (EditText) findViewById(R.id.regist_Verification_code);

        registBtn = (Button) findViewById(R.id.regiest_btn);
        getVerificationBtn = (Button) findViewById(R.id.regist_getverification_btn);
        ret = (ImageView) findViewById(R.id.ret);
        titleView = (TextView) findViewById(R.id.title);
        seek = findViewById(R.id.regist_seek);
        seek2 = findViewById(R.id.regist_seek2);
    }

    @Override
    public void onClick(View v) {
        // Every click reads and trims all four fields first, even for tab or back clicks, so the
        // strings are never null when a branch uses them.
        userName = userNameEt.getText().toString().trim();
        newPwd = newPwdEt.getText().toString().trim();
        surePwd = surePwdEt.getText().toString().trim();
        code = verificationEt.getText().toString().trim();
        switch (v.getId()) {
            // The phone-string hint set here is what later makes both requests send type 1.
            case R.id.phone_regist:
                userNameEt.setHint(this.getResources().getString(R.string.phone));

                mailBoxTv.setTextColor(Color.parseColor("#808080"));
                phoneTv.setTextColor(Color.parseColor("#0072a5"));
                seek.setVisibility(View.VISIBLE);
                seek2.setVisibility(View.INVISIBLE);
                break;
            case R.id.mailbox_regist:
                userNameEt.setHint(this.getResources().getString(R.string.email));

                mailBoxTv.setTextColor(Color.parseColor("#0072a5"));// 字体颜色蓝色
                phoneTv.setTextColor(Color.parseColor("#808080"));
                seek.setVisibility(View.INVISIBLE);
                seek2.setVisibility(View.VISIBLE);
                break;
            case R.id.regiest_btn:
                // Either password being empty blocks the request and shows the error_108 string
                // resource.
                if (newPwd.isEmpty() || surePwd.isEmpty()) {
                    Toast.makeText(RegistActivity.this, this.getResources().getString(R.string.error_108),
                            Toast.LENGTH_SHORT).show();
                    return;
                } else if (newPwd.equals(surePwd)) {
                    // The account name and code are not checked for emptiness here, so they may go
                    // out as empty strings.
                    map.put("login_name", userName);
                    map.put("u_pwd", newPwd);
                    map.put("u_pwd2", surePwd);
                    map.put("code", code);
                    // The type comes from the current hint. If no tab has been clicked yet, the
                    // hint from the layout decides, and anything other than the phone string gives
                    // type 2.
                    if (userNameEt.getHint().equals(this.getResources().getString(R.string.phone))) {
                        map.put("type", "1");
                    } else {
                        map.put("type", "2");
                    }
                    NetWork(map);
                } else {
                    Toast.makeText(RegistActivity.this, this.getResources().getString(R.string.toast_different_pwd),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.ret:
                finish();
                break;
            case R.id.regist_getverification_btn:
                // A new map is made for each code request, unlike the shared map field that the
                // register button uses.
                Map<String, String> codeMap = new HashMap<String, String>();

                // A blank name, after trimming, stops the request with the input-account toast.
                if (userName.equals("") || userName.isEmpty()) {
                    Toast.makeText(RegistActivity.this, this.getResources().getString(R.string.toast_input_account),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // Here the hint chooses the type, not the eleven-digit pattern used on the
                // recovery screen.
                if (userNameEt.getHint().equals(this.getResources().getString(R.string.phone))) {
                    codeMap.put("type", "1");
                } else {
                    codeMap.put("type", "2");
                }
                codeMap.put("login_name", userName);
                getVerificationWork(codeMap);
                break;

            default:
                break;
        }
    }

    private void getVerificationWork(Map<String, String> map) {
        // Marks the request as a registration code. The recovery screen posts 3 to the same URL.
        map.put("sms_type", "1");
        HttpUtils.postHttpRequest(MyApplication.queue, HttpUrls.GETCODEURL, map, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                JSONObject json = null;
                try {
                    Log.e("msg", response);
                    json = new JSONObject(response);
                    // A reply without errcode reads as 0 and starts the countdown as if the
                    // request succeeded.
                    int errcode = json.optInt("errcode");

                    if (errcode == 0) {
                        // Clearing queued ticks first keeps only one countdown chain running. The
                        // toast follows, so the button text changes before the message appears.
                        handler.removeMessages(1);
                        handler.sendEmptyMessage(1);
                        Toast.makeText(RegistActivity.this,
                                RegistActivity.this.getResources().getString(R.string.toast_send_code),
                                Toast.LENGTH_SHORT).show();
                    } else if (104 == errcode) {
                        Toast.makeText(RegistActivity.this,
                                RegistActivity.this.getResources().getString(R.string.error_104),
                                Toast.LENGTH_SHORT).show();
                    } else if (801 == errcode) {
                        Toast.makeText(RegistActivity.this,
                                RegistActivity.this.getResources().getString(R.string.error_801),
                                Toast.LENGTH_SHORT).show();
                    } else if (112 == errcode) {
                        Toast.makeText(RegistActivity.this,
                                RegistActivity.this.getResources().getString(R.string.error_112),
                                Toast.LENGTH_SHORT).show();
                    } else if (115 == errcode) {
                        Toast.makeText(RegistActivity.this,
                                RegistActivity.this.getResources().getString(R.string.error_115),
                                Toast.LENGTH_SHORT).show();
                    } else if (113 == errcode) {
                        Toast.makeText(RegistActivity.this,
                                RegistActivity.this.getResources().getString(R.string.error_113),
                                Toast.LENGTH_SHORT).show();
                    } else if (114 == errcode) {
                        Toast.makeText(RegistActivity.this,
                                RegistActivity.this.getResources().getString(R.string.error_114),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(RegistActivity.this,
                        RegistActivity.this.getResources().getString(R.string.network_error),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void NetWork(Map<String, String> map) {
        // Posts the name, both passwords, the code and the type to the registration URL. The JSON
        // errcode selects either success or one of the listed error strings, and network failures
        // show a short network error toast.
        HttpUtils.postHttpRequest(MyApplication.queue, HttpUrls.REGISTERURL, map, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    int errCode = json.optInt("errcode");
                    // On success the login screen is started but this activity is not finished, so
                    // it stays on the back stack.
                    if (errCode == 0) {
                        Toast.makeText(RegistActivity.this,
                                RegistActivity.this.getResources().getString(R.string.success), Toast.LENGTH_SHORT)
                                .show();
                        Intent intent = new Intent();
                        intent.setClass(RegistActivity.this, LoginActivity.class);
                        startActivity(intent);
                    } else if (105 == errCode) {
                        Toast.makeText(RegistActivity.this,
                                RegistActivity.this.getResources().getString(R.string.error_105), Toast.LENGTH_LONG)
                                .show();
                    } else if (107 == errCode) {
                        Toast.makeText(RegistActivity.this,
                                RegistActivity.this.getResources().getString(R.string.error_107), Toast.LENGTH_LONG)
                                .show();
                    } else if (108 == errCode) {
                        Toast.makeText(RegistActivity.this,
                                RegistActivity.this.getResources().getString(R.string.error_108), Toast.LENGTH_LONG)
                                .show();
                    } else if (109 == errCode) {
                        Toast.makeText(RegistActivity.this,
                                RegistActivity.this.getResources().getString(R.string.error_109), Toast.LENGTH_LONG)
                                .show();
                    } else if (118 == errCode) {
                        Toast.makeText(RegistActivity.this,
                                RegistActivity.this.getResources().getString(R.string.error_118), Toast.LENGTH_LONG)
                                .show();
                    } else if (110 == errCode) {
                        Toast.makeText(RegistActivity.this,
                                RegistActivity.this.getResources().getString(R.string.error_110), Toast.LENGTH_LONG)
                                .show();
                    } else if (112 == errCode) {
                        Toast.makeText(RegistActivity.this,
                                RegistActivity.this.getResources().getString(R.string.error_112), Toast.LENGTH_LONG)
                                .show();
                    } else if (115 == errCode) {
                        Toast.makeText(RegistActivity.this,
                                RegistActivity.this.getResources().getString(R.string.error_115), Toast.LENGTH_LONG)
                                .show();
                    } else if (127 == errCode) {
                        Toast.makeText(RegistActivity.this,
                                RegistActivity.this.getResources().getString(R.string.error_127), Toast.LENGTH_LONG)
                                .show();
                    } else if (125 == errCode) {
                        Toast.makeText(RegistActivity.this,
                                RegistActivity.this.getResources().getString(R.string.error_125), Toast.LENGTH_LONG)
                                .show();
                    }
                } catch (JSONException e) {
                    // A reply that cannot be parsed is only logged, so the user gets no feedback.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(RegistActivity.this,
                        RegistActivity.this.getResources().getString(R.string.network_error),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Drives the code-button countdown on the thread that created the activity. Each what 1
     * message is one tick, and ticks repeat every second while time stays positive.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    // Trace: the first tick takes time from 60 to 59 and shows "(59)". After the
                    // tick that brings it to 0, the button is unlocked and relabelled.
                    time--;
                    if (time > 0) {
                        getVerificationBtn.setBackgroundResource(R.drawable.yzhengma_bg);
                        getVerificationBtn.setClickable(false);
                        getVerificationBtn.setText(RegistActivity.this.getResources().getString(R.string.refresh_code)
                                + "(" + time + ")");
                        Message msg1 = new Message();
                        msg1.what = 1;
                        // Posting the next tick from inside the handler keeps the chain going; the
                        // chain ends once a tick lands in the else branch and posts nothing.
                        sendMessageDelayed(msg1, 1000);
                    } else {
                        // reset so the next request counts down again
                        time = 60;
                        getVerificationBtn.setText(RegistActivity.this.getResources().getString(
                                R.string.verification_code));
                        // The button becomes clickable again only here, after the count has run
                        // out.
                        getVerificationBtn.setClickable(true);
                        getVerificationBtn.setBackgroundResource(R.drawable.yzhengma_bglan);
                    }
                    break;

                default:
                    break;
            }
        }
    };
}
