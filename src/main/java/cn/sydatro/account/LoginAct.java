/*
 * Runs the password sign-in screen. It restores the saved user name, and the saved password when
 * one was remembered, from default shared preferences, then checks the input and posts the
 * encrypted credentials. On success it loads the course lists before opening MainAct. The steps go
 * through the base activity: sendRequest replies arrive in handleResponse under request code 0, 1
 * or 2. Codes 0 and 1 post handler messages 1 and 2, and handleMessage turns each message into the
 * next request. An SMS login that returns with isLogin joins the same chain at message 1.
 */
package cn.sydatro.account;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.domain.Account;
import cn.sydatro.main.BaseActivity;
import cn.sydatro.main.CourseListFragment;
import cn.sydatro.main.LogInActivity;
import cn.sydatro.main.MainAct;
import cn.sydatro.main.SmsLoginAct;

import com.alibaba.sdk.android.man.MANServiceProvider;
import com.google.gson.Gson;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import loader.CommonParams;
import loader.CryptoUtil;
import loader.CourseJsonParser;
import loader.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginAct extends BaseActivity implements View.OnClickListener {
    /**
     * 记录是否为第一次运行 true=是
     */
    public static boolean firstRun = false;

    private EditText accountEdit;
    private EditText passwordEdit;
    private SharedPreferences prefs;
    private CheckBox rememberCheck;
    private View loginButton;
    private FragmentManager fragmentManager;
    private final int loginMode = 1;
    private TextView smsLoginView;
    /**
     * Set from the "alreadyRegister" extra; when true, the SMS login screen is opened as soon as
     * the views are built.
     */
    private boolean alreadyRegistered = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Registers this screen with App, whose finishActivities is called when the last course
        // request finishes.
        App.addActivity(this);


        fragmentManager = getSupportFragmentManager();
        // 判断是否第一次运行
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key counts as true, so a fresh install is a first run. The key is then written
        // false, so only that first onCreate sets both first-run flags.
        boolean firstStart = prefs.getBoolean("first_run", true);
        if (firstStart) {
            LogInActivity.isFirstRun = true;
            firstRun = true;
            prefs.edit().putBoolean("first_run", false).apply();
        }
        // initViews must run first: fillFromIntent writes into the fields it binds and clicks the
        // login button it assigns. Intent values then override the saved ones.
        initViews();

        fillFromIntent(getIntent());
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * 从Intent中接收用户名和密码以及自动登录标志
     */
    private void fillFromIntent(Intent intent) {
        if (intent != null) {
            String user = intent.getStringExtra("user");
            if (!TextUtils.isEmpty(user)) {
                accountEdit.setText(user);
            }
            String pwd = intent.getStringExtra("pwd");
            if (!TextUtils.isEmpty(pwd)) {
                passwordEdit.setText(pwd);
            }

            // RegisterEmailAct sets this extra after a successful registration. The click goes
            // through onClick and attemptLogin using the user and pwd just filled in.
            boolean autoLogin = intent.getBooleanExtra("registerSuccess", false);
            if (autoLogin) {
                if (loginButton != null) {
                    loginButton.performClick();
                }
            }
        }
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        // The content view must be set before any findViewById below, or every lookup returns
        // null.
        setContentView(R.layout.activity_login);
        accountEdit = (EditText) findViewById(R.id.txt_account);
        passwordEdit = (EditText) findViewById(R.id.txt_password);
        rememberCheck = (CheckBox) findViewById(R.id.remember_pwd);
        loginButton = findViewById(R.id.btn_login);
        loginButton.setOnClickListener(this);
        findViewById(R.id.tvRegister_activity_login).setOnClickListener(this);
        findViewById(R.id.lbl_find_password).setOnClickListener(this);
        findViewById(R.id.bkw_login_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                // Same rule as onBackPressed. The flag is cleared so a later back press just
                // finishes this screen.
                if (CourseListFragment.needsLogin) {
                    startActivity(new Intent(LoginAct.this, LogInActivity.class));
                    CourseListFragment.needsLogin = false;
                    LoginAct.this.finish();

                } else {
                    LoginAct.this.finish();
                }
                NBSEventTraceEngine.onClickEventExit();
            }
        });

        smsLoginView = (TextView) this.findViewById(R.id.tvSmsLogin_activity_login);
        smsLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                Intent intent = new Intent(context, SmsLoginAct.class);
                // Request code 1 is the value onActivityResult checks to recognise an SMS login
                // result.
                startActivityForResult(intent, 1);
                NBSEventTraceEngine.onClickEventExit();
            }
        });

        alreadyRegistered = getIntent().getBooleanExtra("alreadyRegister", false);
        // This runs before the saved credentials are loaded, so the rest of this method still
        // fills the fields behind the SMS screen.
        if (alreadyRegistered) {
            smsLoginView.performClick();
        }

        // 取出用户保存的用户名
        String user = prefs.getString("account_user", "");
        accountEdit.setText(user);

        // 取出用户保存的密码
        String pwd = prefs.getString("account_pwd", "");
        // An empty value means no password is remembered; case 0 writes "" when the box is
        // unchecked. If decryption throws, the field stays empty and only the stack trace is
        // printed.
        if (!TextUtils.isEmpty(pwd)) {
            try {
                passwordEdit.setText(CryptoUtil.decrypt(pwd, "<encryption-key>"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 取出是否记住密码
        boolean rememberState = prefs.getBoolean("is_checked", true);
        rememberCheck.setChecked(rememberState);

        // hasFocus is ignored. Any focus change on the account field turns its underline blue and
        // the password underline grey.
        accountEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                findViewById(R.id.txt_account_line).setBackgroundColor(getResources().getColor(R.color.lbl_blue));
                findViewById(R.id.txt_password_line).setBackgroundColor(Color.parseColor("#bababa"));
            }
        });

        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                findViewById(R.id.txt_account_line).setBackgroundColor(Color.parseColor("#bababa"));
                findViewById(R.id.txt_password_line).setBackgroundColor(getResources().getColor(R.color.lbl_blue));
            }
        });


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to the fragment in the third-party login container, so the
        // fragment also sees results for requests it started.
        Fragment thirdLoginFragment = fragmentManager.findFragmentById(R.id.layoutThird_login_activity);
        if (thirdLoginFragment != null) {
            thirdLoginFragment.onActivityResult(requestCode, resultCode, data);
        }
        // Only the SMS login result is handled here. When isLogin is true, the loading dialog is
        // shown and message 1 starts the course requests. Any other OK result from it closes this
        // screen.
        if (resultCode == RESULT_OK && requestCode == 1) {
            if (data != null && data.getBooleanExtra("isLogin", false)) {
                showLoadingDialog(false);
                handler.sendEmptyMessage(1);
            } else {
                finish();
            }
        }
    }

    @Override
    public void onClick(View view) {
        NBSEventTraceEngine.onClickEventEnter(view, this);
        switch (view.getId()) {
            // 登录
            case R.id.btn_login:
                // 登录时，用户名和以前保存的用户名作比较，如果不一样，更改首次运行为true
                String currentUser = accountEdit.getText().toString();
                String user = prefs.getString("account_user", "");
                if (!currentUser.equals(user)) {
                    LogInActivity.isFirstRun = true;
                }
                attemptLogin();

                break;
            // 快速注册
            case R.id.tvRegister_activity_login:

                startActivity(new Intent(context, RegisterEmailAct.class));

                break;
            // 找回密码
            case R.id.lbl_find_password:

                startActivity(new Intent(context, RetrievePasswordAct.class));

                break;
            default:
                break;
        }
        NBSEventTraceEngine.onClickEventExit();
    }

    /**
     * 登录 执行登录要分两步，1.先提交帐号密码，服务器验证后返回sessionid，uid；2.根据sessionid，uid获取未过期和过期课程列表
     */
    private void attemptLogin() {
        // 获取用户名，密码
        String account = accountEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        // 验证用户名，密码
        if (validateInput(account, password)) {
            // 验证通过后，提交用户名，密码到服务器，获取sessionid
            submitLogin(account, password);
        }
    }

    /**
     * 验证用户名和密码是否为空
     *
     * @return true验证通过
     */
    private boolean validateInput(String account, String password) {
        // Only zero-length input fails, since TextUtils.isEmpty tests length. A password of spaces
        // passes.
        boolean isOK = false;
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
            showToast("账号和密码不能为空");
        } else {
            isOK = true;
        }
        return isOK;
    }

    /**
     * 提交用户名，密码到服务器，获取sessionid
     */
    private void submitLogin(String account, String password) {
        // 要post的数据
        Map<String, String> params = new HashMap<String, String>();
        params.put("user", account);
        // The same CryptoUtil key is used here, when storing the remembered password and when
        // decrypting it in initViews.
        params.put("pwd", CryptoUtil.encrypt(password, "<encryption-key>"));
        // putAll replaces existing keys, so a CommonParams entry named user or pwd would overwrite
        // the values above.
        params.putAll(CommonParams.asMap(this));
        for (int i = 0; i < params.size(); i++) {
            // 要post的数据
            Logger.debug("login", i + "   " + params.get(i));
        }
        // 执行登录
        sendRequest("https://api.courses.example/Api/applogin.ashx", params, 0, true, false);
    }

    /**
     * 请求用户可用课程
     */
    private void requestCourses() {
        // 要post的数据
        Map<String, String> params = new HashMap<String, String>();
        // Reads the account that App.saveAccount stored in the code 0 reply. Called any earlier,
        // there is no session to send.
        params.put("sessionid", App.getAccount(context).getSessionid());
        params.put("uid", App.getAccount(context).getUid());
        // Only the first page of up to 100 courses is requested; no later pages are fetched.
        params.put("pagesize", "100");
        params.put("pagecurrent", "1");
        sendRequest("http://api.courses.example/Api/mycourse.ashx", params, 1, false, false);
    }

    /**
     * 请求用户不可用课程
     */
    private void requestExpiredCourses() {

        // 要post的数据
        Map<String, String> params = new HashMap<String, String>();
        // Needs the same stored session as requestCourses; its reply comes back as request code 2.
        params.put("sessionid", App.getAccount(context).getSessionid());
        params.put("uid", App.getAccount(context).getUid());
        params.put("pagesize", "100");
        params.put("pagecurrent", "1");
        // 请求服务器
        sendRequest("http://api.courses.example/Api/mycourse_expired.ashx", params,
                2);
    }

    @Override
    protected void handleResponse(JSONObject responseObj, int requestCode) {
        super.handleResponse(responseObj, requestCode);
        switch (requestCode) {
            // 登录响应
            case 0:
                // 解析json数据到account
                Gson gson = new Gson();
                String accountJson = null;
                // For any non-null responseObj this check is true, so the instrumented toString
                // branch runs. Likewise gson is always a Gson, so NBSGsonInstrumentation.fromJson
                // parses the Account.
                if (!(responseObj instanceof JSONObject)) {
                    accountJson = responseObj.toString();
                } else {
                    accountJson = NBSJSONObjectInstrumentation.toString(responseObj);
                }
                Account account = !(gson instanceof Gson) ? gson.fromJson(accountJson, Account.class)
                        : NBSGsonInstrumentation.fromJson(gson, accountJson, Account.class);

                // 监测用户信息
                MANServiceProvider.getService().getMANAnalytics()
                        .updateUserAccount(account.getUsername(), account.getUid());
                // 保存account
                SharedPreferences.Editor editor = prefs.edit();
                // All these preference writes, together with App.saveAccount, take effect before
                // the course chain starts; apply at the end commits the batch.
                editor.putBoolean("login_state", true);
                App.saveAccount(context, account);

                // 存入用户名
                editor.putString("account_user", account.getUsername());
                // 存入密码
                String password = passwordEdit.getText().toString().trim();
                // Checked stores the trimmed password, encrypted. Unchecked stores "", which
                // initViews treats as nothing remembered.
                if (rememberCheck.isChecked()) {
                    editor.putString("account_pwd", CryptoUtil.encrypt(password, "<encryption-key>"));
                } else {
                    editor.putString("account_pwd", "");
                }

                editor.putBoolean("is_checked", rememberCheck.isChecked());

                editor.apply();
                // Message 1 makes handleMessage call requestCourses with the account saved above.
                handler.sendEmptyMessage(1);

                break;
            // 获取课程列表
            case 1:
                // The loading dialog is dismissed here; message 2 then requests the expired
                // courses.
                CourseJsonParser.parseCourses(context, responseObj);
                dismissLoadingDialog();
                handler.sendEmptyMessage(2);
                break;
            // 获取过期课程列表
            case 2:
                CourseJsonParser.parseExpiredCourses(context, responseObj);
                dismissLoadingDialog();
                // Ends the chain: MainAct opens, then every screen registered with App is
                // finished.
                startActivity(new Intent(context, MainAct.class));
                App.finishActivities();
                break;
            default:
                break;
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Message 1 comes from the login reply or an SMS login result. Message 2 comes from the
        // course-list reply.
        switch (msg.what) {
            case 1:// 请求可用课程
                requestCourses();
                break;
            case 2:// 请求不可用课程
                requestExpiredCourses();
                break;
            default:
                break;
        }
    }


    @Override
    public void onBackPressed() {
        // If CourseListFragment flagged a required login, back returns to LogInActivity and clears
        // the flag instead of just closing.
        if (CourseListFragment.needsLogin) {
            startActivity(new Intent(this, LogInActivity.class));
            CourseListFragment.needsLogin = false;
            this.finish();

        } else {
            super.onBackPressed();
            this.finish();
        }

    }

}
