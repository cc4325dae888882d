/*
 * Collects feedback text and contact details and posts them, with the session id, to the server's
 * feedback.php endpoint. onClick first shows a spinner that cannot be cancelled and then calls
 * submit, so the branches in submit and its callback dismiss that spinner and show a toast. A
 * successful reply closes the screen. An expired session, a server error, an unreadable reply or a
 * missing session id leave the screen open with the typed text.
 */
package com.QUASANIA.icam.app.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.QUASANIA.icam.app.R;
import com.QUASANIA.icam.app.common.GlobalApp;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * @describe 意见反馈界面
 */

public class FeedbackActivity extends Activity implements View.OnClickListener {
    private ImageView img;// 返回
    private EditText editText;// 反馈内容编辑框
    private EditText contactEditText;// 联系方式编辑框
    private ImageView submit;// 提交按钮
    private TextView activity_title;
    /**
     * A new dialog is created on each submit tap; the branches in submit dismiss whichever dialog
     * is current.
     */
    private ProgressDialog progressDialog1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedbackactivity);
        img = (ImageView) findViewById(R.id.left_img_back);
        img.setVisibility(View.VISIBLE);
        editText = (EditText) findViewById(R.id.feedback_et);
        contactEditText = (EditText) findViewById(R.id.feedback_contact);
        activity_title = (TextView) findViewById(R.id.activity_title);
        activity_title.setText(R.string.retroaction);
        // The title bar's right-hand image, id eidt_all_add_devices, is reused here as the submit
        // button with the feedback icon.
        submit = (ImageView) findViewById(R.id.eidt_all_add_devices);
        submit.setBackgroundResource(R.drawable.feedback_submit_iv);
        submit.setVisibility(View.VISIBLE);
        submit.setOnClickListener(this);
        img.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.eidt_all_add_devices:
                // Content is trimmed so that text made only of spaces counts as empty in submit;
                // the contact is sent as typed.
                String substance = editText.getText().toString().trim();// 反馈内容
                String contact = contactEditText.getText().toString();

                progressDialog1 = new ProgressDialog(FeedbackActivity.this);
                progressDialog1
                        .setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog1.setMessage(getString(R.string.submit_now));
                // Cannot be cancelled, so the user waits on this screen until a branch in submit
                // dismisses it.
                progressDialog1.setCancelable(false);
                progressDialog1.show();
                submit(substance, contact);
                break;
            case R.id.left_img_back:
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * @function 将用户输入的内容提交到服务器
     */
    private void submit(String substance, String contact) {
        // Empty content skips the network and shows no_thing instead.
        if (substance != null && substance.length() > 0) {
            String baseUrl = "https://api.camera-service.example/";
            // This request goes to feedback.php under the base address, not to the base address
            // itself.
            String url = baseUrl + "feedback.php";
            RequestParams requestParams = new RequestParams(url);
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("sessionId",
                        GlobalApp.getInstance().sessionId);
                jsonObject.put("message", substance);
                jsonObject.put("contact", contact);
                String seesionID = GlobalApp.getInstance().sessionId;// 获取sessionID.
                // The request is sent only when a session id exists, and the same id travels in
                // the body as sessionId; without one the spinner goes and no_login is shown.
                if (seesionID != null) {
                    requestParams
                            .addBodyParameter("data", jsonObject.toString());
                    x.http().post(requestParams,
                            new Callback.CommonCallback<String>() {
                                @Override
                                public void onSuccess(String result) {
                                    // The reply is parsed as JSON; resultCode "200" shows the
                                    // success toast and closes the screen.
                                    try {
                                        JSONObject jsonObject = new JSONObject(
                                                result);
                                        String resultCode = jsonObject
                                                .getString("resultCode");
                                        if (resultCode.equals("200")) {
                                            if (progressDialog1 != null) {
                                                progressDialog1.dismiss();
                                            }
                                            Toast.makeText(
                                                    FeedbackActivity.this,
                                                    R.string.submit_success,
                                                    Toast.LENGTH_LONG).show();
                                            finish();

                                        } else if (resultCode
                                                .equals("10006")) {// sessionID过期
                                            // The screen stays open and keeps the typed text.
                                            if (progressDialog1 != null) {
                                                progressDialog1.dismiss();
                                            }
                                            Toast.makeText(
                                                    FeedbackActivity.this,
                                                    R.string.submit_session_fail,
                                                    Toast.LENGTH_LONG).show();
                                        } else {
                                            // Any other code shows submit_fail and keeps the text
                                            // for another try.
                                            if (progressDialog1 != null) {
                                                progressDialog1.dismiss();
                                            }
                                            Toast.makeText(
                                                    FeedbackActivity.this,
                                                    R.string.submit_fail,
                                                    Toast.LENGTH_LONG).show();
                                        }

                                    } catch (JSONException e) {
                                        // A reply that is not JSON, or that has no resultCode, is
                                        // handled like a failed submit.
                                        e.printStackTrace();
                                        if (progressDialog1 != null) {
                                            progressDialog1.dismiss();
                                        }
                                        Toast.makeText(FeedbackActivity.this,
                                                R.string.submit_fail,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }

                                @Override
                                public void onCancelled(
                                        CancelledException cex) {

                                }

                                @Override
                                public void onError(Throwable throwable,
                                                    boolean isOnCallback) {
                                    // Every error dismisses the spinner and shows submit_fail.
                                    if (throwable instanceof HttpException) { // 网络错误
                                        if (progressDialog1 != null) {
                                            progressDialog1.dismiss();
                                        }
                                        HttpException httpEx = (HttpException) throwable;
                                        int responseCode = httpEx.getCode();
                                        String responseMsg = httpEx
                                                .getMessage();
                                        String errorResult = httpEx.getResult();
                                        Toast.makeText(FeedbackActivity.this,
                                                R.string.submit_fail,
                                                Toast.LENGTH_LONG).show();
                                    } else { // 其他错误
                                        if (progressDialog1 != null) {
                                            progressDialog1.dismiss();
                                        }
                                        Toast.makeText(FeedbackActivity.this,
                                                R.string.submit_fail,
                                                Toast.LENGTH_LONG).show();
                                        System.out.println("dddddddd");
                                    }
                                }

                                @Override
                                public void onFinished() {
                                }
                            });
                } else {
                    if (progressDialog1 != null) {
                        progressDialog1.dismiss();
                    }
                    // No request was sent, and the typed text stays in the fields.
                    Toast.makeText(FeedbackActivity.this, R.string.no_login,
                            Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            if (progressDialog1 != null) {
                progressDialog1.dismiss();
            }
            Toast.makeText(FeedbackActivity.this, R.string.no_thing,
                    Toast.LENGTH_LONG).show();
        }
    }
}
