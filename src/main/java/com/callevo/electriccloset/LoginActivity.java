/*
 * Checks that a username and password were entered, then disables the login button and runs a SOAP
 * login call on an HttpThread worker. The worker stores a DataUser built from a non-empty result
 * in GlobalData.loginuser and posts code 1, 2 or 9 to handlergz. On the main thread, the handler
 * finishes with RESULT_OK on 1. On 2 or 9 it re-enables the button and shows an error. Cancel and
 * the back key both end the screen with MainActivity.RESULT_LOGINCANCELED.
 */
package com.callevo.electriccloset;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.callevo.electriccloset.appmsg.AppMsg;
import com.callevo.electriccloset.datatype.DataUser;
import com.callevo.electriccloset.netaccess.CallWebService;

import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

/**
 * 用户登录: 用户名和密码经云端验证, 成功后设置GlobalData.loginuser并返回RESULT_OK,
 * 取消或返回键返回RESULT_LOGINCANCELED.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText editusername;
    private EditText editpassword;
    private Button btnlogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle("用户登录");

        editusername = (EditText) findViewById(R.id.edit_login_username);
        editpassword = (EditText) findViewById(R.id.edit_login_password);
        btnlogin = (Button) findViewById(R.id.btn_login);
        btnlogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = editusername.getText().toString().trim();
                // The password is not trimmed, so surrounding spaces are sent as typed; only an
                // empty field is refused.
                String password = editpassword.getText().toString();
                if (username.length() == 0) {
                    showMessage("请输入用户名", 1);
                    return;
                }
                if (password.length() == 0) {
                    showMessage("请输入密码", 1);
                    return;
                }
                // The button stays disabled while a request runs, which blocks a second request.
                // Each result that keeps the screen open (codes 2 and 9) enables it again.
                btnlogin.setEnabled(false);
                ResponseLogin(username, password);
            }
        });

        Button btncancel = (Button) findViewById(R.id.btn_login_cancel);
        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelLogin();
            }
        });
    }

    @Override
    public void onBackPressed() {
        cancelLogin();
    }

    private void cancelLogin() {
        setResult(MainActivity.RESULT_LOGINCANCELED);
        finish();
    }

    public void showMessage(String msg, int status) {
        AppMsg appMsg;
        // Status 0 picks the short info style; any other value picks the longer alert style.
        if (status == 0) {
            appMsg = AppMsg.makeText(this, msg, AppMsg.STYLE_INFO);
        } else {
            appMsg = AppMsg.makeText(this, msg, AppMsg.STYLE_ALERT);
        }
        appMsg.show();
    }

    // 云端验证用户
    public void ResponseLogin(String username, String password) {
        HttpThread thread = new HttpThread(handlergz);
        HashMap<String, Object> params = new HashMap<String, Object>();
        try {
            params.put("username", username);
            params.put("password", password);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String url = "http://service.example:8888/MainService.asmx";
        String nameSpace = "http://tempuri.org/";
        String methodName = "GetUserForLogin";
        // doStart stores the call parameters and then starts the thread, so the network call runs
        // off the main thread.
        thread.doStart(url, nameSpace, methodName, params);
    }

    /**
     * Created during field initialisation on the main thread, so it is bound to the main looper
     * and its handleMessage may touch views. Codes other than 1, 2 and 9 are ignored.
     */
    Handler handlergz = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1://登录成功
                    // The worker set GlobalData.loginuser before posting code 1, so the caller
                    // sees the user already stored.
                    setResult(RESULT_OK);
                    finish();
                    break;
                case 2:
                    btnlogin.setEnabled(true);
                    showMessage("用户名或密码错误", 1);
                    break;
                case 9:
                    btnlogin.setEnabled(true);
                    showMessage("网络连接失败,请稍后重试", 1);
                    break;
            }
        }
    };

    public class HttpThread extends Thread {
        private Handler handle = null;
        String url = null;
        String nameSpace = null;
        String methodName = null;
        HashMap<String, Object> params = null;

        public HttpThread(Handler hander) {
            this.handle = hander;
        }

        public void doStart(String url, String nameSpace, String methodName, HashMap<String, Object> params) {
            this.url = url;
            this.nameSpace = nameSpace;
            this.methodName = methodName;
            this.params = params;
            start();
        }

        @Override
        public void run() {
            super.run();
            try {
                // Only the login method is handled. For any other name, run ends without sending a
                // message, and the button stays disabled.
                if (methodName == "GetUserForLogin") {
                    SoapObject result = CallWebService.CallWebService(url, nameSpace, methodName, params);
                    Message message = handle.obtainMessage();
                    // 空结果表示用户名或密码不对
                    if (result == null || result.getPropertyCount() == 0) {
                        message.what = 2;
                    } else {
                        // The user is built and stored on the worker thread before the message is
                        // posted.
                        GlobalData.loginuser = new DataUser(result);
                        message.what = 1;
                    }
                    handle.sendMessage(message);
                }
            } catch (Exception ex) {
                // Any exception, including one thrown while building DataUser, is reported as code
                // 9, the network-failure message.
                Message message = handle.obtainMessage();
                message.what = 9;
                handle.sendMessage(message);
            }
        }
    }
}
