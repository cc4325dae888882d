/*
 * Collects a username, password, password confirmation and email, and checks them on the device
 * with GlobalApp's isNamel, isPassWord and isEmail. If they pass, it sends them to
 * user_register.php as one JSON string in a form field named "data", using xUtils. A spinner
 * dialog appears as soon as the register button is pressed. It is dismissed in each failed-check
 * branch and in the onSuccess and onError callbacks. A server resultCode of 200 closes the screen,
 * and other codes leave it open with a toast.
 */
package com.QUASANIA.icam.app.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.QUASANIA.icam.app.R;
import com.QUASANIA.icam.app.common.GlobalApp;
import com.lidroid.xutils.util.PreferencesCookieStore;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 *注册
 *
 */
public class MyselfRegister extends Activity{
	private EditText nameEdit,passwordEdit,emailEdit,surePasswordEdit;
	private Button registerbtn;
	/**
	 * A new dialog is created on each press of register, and the register callbacks dismiss
	 * whichever dialog this field holds.
	 */
	private ProgressDialog progressDialog1;
	private PreferencesCookieStore preferencesCookieStore;
	/**
	 * These hold the trimmed input from the latest press and are overwritten on each press.
	 */
	String username,password,email,sure_password;
	private TextView activity_title;
	private ImageView  imgback;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myself_register_activity);
		nameEdit=(EditText)findViewById(R.id.name);
		passwordEdit=(EditText)findViewById(R.id.password);
		emailEdit=(EditText)findViewById(R.id.email);
		surePasswordEdit=(EditText)findViewById(R.id.sure_password);
		registerbtn=(Button)findViewById(R.id.register);
		activity_title=(TextView)findViewById(R.id.activity_title);
		activity_title.setText(R.string.register_username);
		imgback = (ImageView) findViewById(R.id.left_img_back);
		imgback.setVisibility(View.VISIBLE);
		
		imgback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyselfRegister.this.finish();
				
			}
		});
		registerbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is shown before the checks run, so every failing branch below must
				// dismiss it, or it would stay on screen because it cannot be cancelled by touch.
				progressDialog1 = new ProgressDialog(MyselfRegister.this);
				progressDialog1.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog1.setMessage(getString(R.string.register_now));
				progressDialog1.setCancelable(false);// 设置触屏无效
				progressDialog1.show();
				// Trimming drops outer spaces, so " bob " is checked and sent as "bob".
				username=nameEdit.getText().toString().trim();
				password=passwordEdit.getText().toString().trim();
				email=emailEdit.getText().toString().trim();
				sure_password=surePasswordEdit.getText().toString().trim();
				boolean usernamel =GlobalApp.getInstance().isNamel(username);
				boolean userEmail =GlobalApp.getInstance().isEmail(email);
				boolean userPassword =GlobalApp.getInstance().isPassWord(password);
				
				
				// The checks run in a fixed order: name, password, confirmation match, then email.
				// Only the first failure is reported, so a bad name plus a bad email shows only
				// username_put_wrong.
				if (usernamel == false) {
					if (progressDialog1!=null) {
						progressDialog1.dismiss();
					}
					Toast.makeText(MyselfRegister.this, R.string.username_put_wrong,
							Toast.LENGTH_SHORT).show();
					
				} else if(userPassword ==false){
					if (progressDialog1!=null) {
						progressDialog1.dismiss();
					}
					Toast.makeText(MyselfRegister.this, R.string.password_wrong_again,
							Toast.LENGTH_SHORT).show();
				}else if(!sure_password.equals(password)){
					if (progressDialog1!=null) {
						progressDialog1.dismiss();
					}
					Toast.makeText(MyselfRegister.this, R.string.sure_password,
							Toast.LENGTH_SHORT).show();
				}
				else if (userEmail == false) {
					if (progressDialog1!=null) {
						progressDialog1.dismiss();
					}
					Toast.makeText(MyselfRegister.this, R.string.email_wrong_again,
							Toast.LENGTH_SHORT).show();
				}   else if (usernamel==true &&userEmail==true && userPassword==true) {
					// Reaching this branch means all three checks returned true and the two
					// passwords are equal. The dialog stays up until a callback answers.
					register(username,password,email);
				}
				
			}
		});

	
	}
	
	   /**
	    * Builds a JSON object with the password, username and email, turns it into text, and posts
	    * it as the form field "data". The result arrives later in the callback, which reuses the
	    * progressDialog1 field.
	    */
	   public void register(String username,String password,String email){
		    String  ip_port =  "https://app-server.example/";
			String url =ip_port+"user_register.php";
			RequestParams requestParma = new RequestParams(url);
			JSONObject client = new JSONObject();
			try {
				client.put("password", password);
				client.put("username", username);
				client.put("email", email);
			} catch (JSONException e1) {
				// If a put fails, the error is only logged and the request still goes out with
				// whatever fields were added.
				e1.printStackTrace();
			}
			String vaule =String.valueOf(client);
			requestParma.addBodyParameter("data",vaule);
			x.http().post(requestParma, new Callback.CommonCallback<String>() {
				@Override
				public void onSuccess(String arg0) {
				    
					try {
						JSONObject resultObj = new JSONObject(arg0);
						// A missing or non-numeric resultCode throws JSONException, which is
						// handled below as register_fail. Code 200 finishes the activity, 10002
						// means the username is taken, and any other code is a general failure.
						int resultcode =resultObj.getInt("resultCode");
						if (resultcode ==200) {
							if (progressDialog1 != null) {
								progressDialog1.dismiss();
							}
							Toast.makeText(MyselfRegister.this, R.string.register_ok, Toast.LENGTH_LONG).show();
							MyselfRegister.this.finish();
						}else if(resultcode ==10002){
							if (progressDialog1 != null) {
								progressDialog1.dismiss();
							}
							Toast.makeText(MyselfRegister.this, R.string.usernama_occupy, Toast.LENGTH_LONG).show();
						}else {
							if (progressDialog1 != null) {
								progressDialog1.dismiss();
							}
							Toast.makeText(MyselfRegister.this, R.string.register_fail, Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						if (progressDialog1 != null) {
							progressDialog1.dismiss();
						}
						Toast.makeText(MyselfRegister.this, R.string.register_fail, Toast.LENGTH_LONG).show();
					}
				}
				
				@Override
				public void onError(Throwable ex, boolean arg1) {
					// An HttpException carries a non-success HTTP status and leads to
					// register_fail. Any other throwable, such as a connection failure, shows
					// network_fail instead.
					if (ex instanceof HttpException) { // 网络错误
						if (progressDialog1!=null) {
							progressDialog1.dismiss();
						}
						HttpException httpEx = (HttpException) ex;
						int responseCode = httpEx.getCode();
						String responseMsg = httpEx.getMessage();
						String errorResult = httpEx.getResult();
						Toast.makeText(MyselfRegister.this, R.string.register_fail, Toast.LENGTH_LONG).show();
					} else { // 其他错误
						if (progressDialog1!=null) {
							progressDialog1.dismiss();
						}
						Toast.makeText(MyselfRegister.this, R.string.network_fail, Toast.LENGTH_LONG).show();
						
					}
				}
			
							
				@Override
				public void onCancelled(CancelledException arg0) {
				}
				
				@Override
				public void onFinished() {
					
				}
			});
		}
		
	

}
