/*
 * Shows the logged-in user's profile and lets them edit it, choose and crop a new head photo, and
 * send the changes to a server. onCreate calls initUI, which binds the views and calls freshUI to
 * load the stored UserInfo from DBUtil into the read-only fields and avatar; onResume repeats that
 * load. Tapping the avatar checks storage permission, opens an image picker, and onActivityResult
 * turns the pick into a file path, rotates it by EXIF into a copy if needed, then crops it into a
 * temp file whose path lands in imgPath. The save button runs submit, which validates by account
 * type, shows a blocking spinner and calls setPersonalInfomation to post JSON plus the optional
 * photo; the callback saves the result to DBUtil and closes the screen. userInfo, imgPath and
 * progressDialog1 are shared by these steps.
 */
package com.QUASANIA.icam.app.Activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.QUASANIA.icam.app.Data.DBUtil;
import com.QUASANIA.icam.app.Data.HeadPhotoURL;
import com.QUASANIA.icam.app.Data.UserInfo;
import com.QUASANIA.icam.app.R;
import com.QUASANIA.icam.app.common.GlobalApp;
import com.QUASANIA.icam.app.fuction.RoundImageView;
import com.QUASANIA.icam.app.fuction.WifiCheck;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.x;

/**
 * Targeting API 23 lets the direct checkSelfPermission call compile without a lint error; that
 * call is still guarded at runtime by an SDK_INT check.
 */
@TargetApi(Build.VERSION_CODES.M)
public class PersonalInfomationActivity extends Activity implements View.OnClickListener {
	private LinearLayout edit_layout;
	private LinearLayout info_layout;
	private ImageView imgback;
	private RoundImageView headPortrait;
	private ImageView all_add_devices;
	/**
	 * Avatar in the read-only panel, bound by freshUI to the network URL; headPortrait below shows
	 * the freshly cropped local bitmap instead.
	 */
	ImageView img;
	private TextView activity_title;
	private TextView phoneNumber;
	private TextView address;
	private TextView fullName;
	private TextView nickName;
	private TextView email;
	private EditText edit_pwd_info;
	private EditText edit_number_info;
	private EditText edit_name_info;
	private EditText editemail_info;
	private EditText edit_address_info;
	private EditText edit_photo_info;
	private Button btn_account_change;
	private RelativeLayout layout_change_pwd;
	private RelativeLayout layout_new_edit_email;
	private ProgressDialog progressDialog1;
	private Button edit_set_button;
	private DBUtil dbUtil;
	/**
	 * Replaced by the database copy on every freshUI call, including each onResume, and null when
	 * no user is stored; onClick checks for null, and submit reads its type first.
	 */
	UserInfo userInfo;
	/**
	 * Target edge length in pixels that genBitmap divides the image size by to choose a sample
	 * size.
	 */
	private int mWH = 90;
	/**
	 * Path of the photo to upload; set by onActivityResult, and when non-empty
	 * setPersonalInfomation switches the request to multipart and attaches this file as "pic".
	 */
	String imgPath = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_information);
		// Must exist before initUI, because initUI ends by calling freshUI, which reads the
		// logged-in user from this helper.
		dbUtil = new DBUtil(this);
		initUI();

	}

	private void initUI() {
		img = (ImageView) findViewById(R.id.edit_photo_see);
		imgback = (ImageView) findViewById(R.id.left_img_back);
		imgback.setVisibility(View.VISIBLE);
		imgback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The read-only panel and edit_layout are shown one at a time; the eidt_all_add_devices
		// click swaps them.
		info_layout = (LinearLayout) findViewById(R.id.personal_infomation_layout);
		activity_title = (TextView) findViewById(R.id.activity_title);
		email = (TextView) findViewById(R.id.email_info);
		// View ids do not match the field names: the nickname goes into number_info and the phone
		// number into photo_info, and the edit_ fields below follow the same pairing.
		nickName = (TextView) findViewById(R.id.number_info);
		fullName = (TextView) findViewById(R.id.name_info);
		address = (TextView) findViewById(R.id.address_info);
		phoneNumber = (TextView) findViewById(R.id.photo_info);
		// 编辑区域
		edit_layout = (LinearLayout) findViewById(R.id.edit_layout);

		all_add_devices = (ImageView) findViewById(R.id.eidt_all_add_devices);
		all_add_devices.setVisibility(View.VISIBLE);
		all_add_devices.setOnClickListener(this);

		edit_number_info = (EditText) findViewById(R.id.edit_number_info);
		edit_name_info = (EditText) findViewById(R.id.edit_name_info);
		editemail_info = (EditText) findViewById(R.id.editemail_info);
		edit_address_info = (EditText) findViewById(R.id.edit_address_info);
		edit_photo_info = (EditText) findViewById(R.id.edit_photo_info);
		edit_set_button = (Button) findViewById(R.id.edit_set_button);
		edit_set_button.setOnClickListener(this);
		activity_title.setText(R.string.person_info);

		btn_account_change = (Button) findViewById(R.id.btn_account_change);
		btn_account_change.setOnClickListener(this);
		layout_change_pwd = (RelativeLayout) findViewById(R.id.layout_change_pwd);
		edit_pwd_info = (EditText) findViewById(R.id.edit_pwd_info);

		// Runs before headPortrait is bound, which is fine because freshUI only touches img and
		// the text views already found above.
		freshUI();

		layout_new_edit_email = (RelativeLayout) findViewById(R.id.layout_new_edit_email);

		headPortrait = (RoundImageView) findViewById(R.id.iv_image);
		headPortrait.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// From API 23 storage access must be granted at runtime before picking; on older
				// versions it is granted at install, so the picker opens at once.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
					if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
						// 再次弹出权限提示框的判断
						if (ActivityCompat.shouldShowRequestPermissionRationale(PersonalInfomationActivity.this,
								Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
							// Shown when the user has denied before; only the yes button
							// re-requests, and the outcome arrives in onRequestPermissionsResult,
							// which opens the picker on grant.
							new AlertDialog.Builder(PersonalInfomationActivity.this).setMessage(R.string.need_external_storage)
									.setPositiveButton(R.string.setting_yes, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											ActivityCompat.requestPermissions(PersonalInfomationActivity.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE },
													MY_PERMISSIONS_REQUEST);
										}
									}).setNegativeButton(R.string.setting_no, null).create().show();
						} else {
							ActivityCompat.requestPermissions(PersonalInfomationActivity.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE },
									MY_PERMISSIONS_REQUEST);
						}
					} else {
						// The picked content Uri comes back in onActivityResult under
						// PICTURE_REQUEST_CODE.
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
						intent.setType("image/*");
						PersonalInfomationActivity.this.startActivityForResult(intent, PICTURE_REQUEST_CODE);
					}
				} else {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					PersonalInfomationActivity.this.startActivityForResult(intent, PICTURE_REQUEST_CODE);
				}

			}
		});
	}

	/**
	 * Sends the profile as one form field "data" holding {"sessionId": ..., "userInfo": {...}},
	 * plus the photo file when imgPath is set; the server reply drives the toasts, database writes
	 * and closing of the screen.
	 */
	public void setPersonalInfomation(UserInfo userInfo) {
		String personalInfoOld = GlobalApp.getInstance().headPhotoNet;
		String url = "https://server.example/" + ("editUserInfo.php");
		RequestParams request = new RequestParams(url);

		try {
			JSONObject userInfoJson = new JSONObject();
			userInfoJson.put("email", userInfo.getUseEmail());
			userInfoJson.put("address", userInfo.getAddress());
			userInfoJson.put("fullName", userInfo.getFullName());
			userInfoJson.put("phoneNumber", userInfo.getPhoneNumber());
			userInfoJson.put("nickname", userInfo.getNickname());
			userInfoJson.put("password", userInfo.getPassword());
			userInfoJson.put("type", userInfo.getType());

			JSONObject parent = new JSONObject();
			String seesionID = GlobalApp.getInstance().sessionId;
			// With no session id the request is not built or sent at all.
			if (seesionID != null) {
				parent.put("sessionId", seesionID);
				parent.put("userInfo", userInfoJson);
				request.addBodyParameter("data", parent.toString());

				if (imgPath != null && imgPath.length() > 0) {
					request.setMultipart(true);
					request.addBodyParameter("pic", new File(imgPath));
				}

				// Asynchronous xUtils post; every outcome handled in onSuccess and onError
				// dismisses the spinner that submit opened.
				x.http().post(request, new Callback.CommonCallback<String>() {
					@Override
					public void onSuccess(final String result) {
						DBUtil dbUtil = new DBUtil(PersonalInfomationActivity.this);
						Log.d("yyyyyyyyyyyyyyyy个人信息", result);
						try {
							JSONObject personResult = new JSONObject(result);
							// The code is compared as a string: "200" is success, "10006", "10011"
							// and "10010" get their own messages, and any other value gets the
							// generic failure toast.
							String resultCode = personResult.getString("resultCode");
							if (resultCode.equals("200")) {
								if (progressDialog1 != null) {

									progressDialog1.dismiss();
								}
								// getString throws when "iconUrl" or "type" is absent, which jumps
								// to the catch below and reports failure even though the server
								// answered.
								String pic = personResult.getString("iconUrl");
								if (pic != null && pic.length() > 0) {
									// Updating the shared URL makes the next freshUI load the new
									// avatar from the server.
									GlobalApp.getInstance().headPhotoNet = pic;
								}
								String type = personResult.getString("type");
								if (pic != null && (pic.length() > 0)) {
									userInfo.setIconUrl(pic);
								}
								// The server's type overwrites the local one before the user is
								// saved, so later checks in submit use it.
								userInfo.setType(type);
								dbUtil.saveLoginUserInfo(userInfo);

								Toast.makeText(PersonalInfomationActivity.this, R.string.submit_success, Toast.LENGTH_LONG).show();
								// Records the local photo path for this username; imgPath is null
								// here when no photo was chosen.
								HeadPhotoURL headPhotoURL = new HeadPhotoURL();
								headPhotoURL.setHeadPhotoUrl(imgPath);
								headPhotoURL.setUsername(userInfo.getUsername());
								dbUtil.saveHeadPhotoURL(headPhotoURL);
								// Closing right after the save returns the user to the previous
								// screen.
								finish();

							} else if (resultCode.equals("10006")) {
								if (progressDialog1 != null) {

									progressDialog1.dismiss();
								}
								Toast.makeText(PersonalInfomationActivity.this, R.string.submit_session_fail, Toast.LENGTH_LONG).show();
							} else if (resultCode.equals("10011")) {
								if (progressDialog1 != null) {

									progressDialog1.dismiss();
								}
								Toast.makeText(PersonalInfomationActivity.this, R.string.password_wrong, Toast.LENGTH_LONG).show();
							} else if (resultCode.equals("10010")) {
								if (progressDialog1 != null) {

									progressDialog1.dismiss();
								}
								Toast.makeText(PersonalInfomationActivity.this, "用户名不符合规范", Toast.LENGTH_LONG).show();
							}

							else {
								if (progressDialog1 != null) {

									progressDialog1.dismiss();
								}
								Toast.makeText(PersonalInfomationActivity.this, R.string.submit_fail, Toast.LENGTH_LONG).show();
							}

						} catch (JSONException e) {
							e.printStackTrace();
							if (progressDialog1 != null) {
								progressDialog1.dismiss();
							}
							Toast.makeText(PersonalInfomationActivity.this, R.string.submit_fail, Toast.LENGTH_LONG).show();
						}

					}

					@Override
					public void onError(Throwable ex, boolean isOnCallback) {
						// HttpException means the server answered with an error status; both
						// branches show the same failure toast.
						if (ex instanceof HttpException) { // 网络错误
							if (progressDialog1 != null) {

								progressDialog1.dismiss();
							}
							HttpException httpEx = (HttpException) ex;
							int responseCode = httpEx.getCode();
							String responseMsg = httpEx.getMessage();
							String errorResult = httpEx.getResult();
							Toast.makeText(PersonalInfomationActivity.this, R.string.submit_fail, Toast.LENGTH_LONG).show();
						} else { // 其他错误
							if (progressDialog1 != null) {

								progressDialog1.dismiss();
							}
							Toast.makeText(PersonalInfomationActivity.this, R.string.submit_fail, Toast.LENGTH_LONG).show();
							System.out.println("dddddddd");
						}
					}

					@Override
					public void onCancelled(Callback.CancelledException arg0) {

					}

					@Override
					public void onFinished() {

					}
				});
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(View v) {
		// Shared click handler for the edit toggle, the save button and the switch-account button
		// registered in initUI.
		switch (v.getId()) {
		case R.id.eidt_all_add_devices:
			// Editing needs a non-empty session id and a loaded user; otherwise only the
			// not-logged-in toast appears.
			if (GlobalApp.getInstance().sessionId != null && (GlobalApp.getInstance().sessionId.length() > 0) && userInfo != null) {
				// Only type "0" accounts get the password section, and nothing here hides it again
				// once shown.
				if (userInfo.getType().equals("0")) {
					layout_change_pwd.setVisibility(View.VISIBLE);
				}
				// Entering edit mode prefills the edit fields from userInfo and swaps the icon to
				// quan2; leaving restores the read-only panel without saving.
				if (edit_layout.getVisibility() == View.GONE) {
					info_layout.setVisibility(View.GONE);
					edit_layout.setVisibility(View.VISIBLE);
					activity_title.setText(R.string.edit_person_info);
					all_add_devices.setBackgroundResource(R.drawable.quan2);
					if (userInfo != null) {

						editemail_info.setText(userInfo.getUseEmail());
						edit_number_info.setText(userInfo.getNickname());
						edit_name_info.setText(userInfo.getFullName());
						edit_address_info.setText(userInfo.getAddress());
						edit_photo_info.setText(userInfo.getPhoneNumber());
					}
				} else {
					edit_layout.setVisibility(View.GONE);
					info_layout.setVisibility(View.VISIBLE);
					activity_title.setText(R.string.person_info);
					all_add_devices.setBackgroundResource(R.drawable.quan);

				}
			} else {
				Toast.makeText(PersonalInfomationActivity.this, R.string.no_login, Toast.LENGTH_SHORT).show();
			}

			break;
		case R.id.edit_set_button:
			WifiCheck wifiCheck = new WifiCheck();
			// Submitting is refused while offline so the spinner is never shown without a chance
			// of a reply.
			if (wifiCheck.isOnline(this)) {
				submit();
			} else {
				Toast.makeText(this, R.string.wifi_no_connect, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.btn_account_change:
			// Opens the login screen and closes this one so back does not return to the old
			// account's profile.
			startActivity(new Intent(PersonalInfomationActivity.this, NewLoginActivity.class));
			PersonalInfomationActivity.this.finish();
			break;
		default:

			break;
		}
	}

	/**
	 * Reads the trimmed form, applies checks by account type, copies the values into userInfo,
	 * then shows the spinner and posts. Type "0" needs a valid email and a non-empty password;
	 * type "1" needs a valid email and replaces the password only when one is typed, so an empty
	 * box keeps the stored one; any other type is not checked.
	 */
	public void submit() {
		String nickName = edit_number_info.getText().toString().trim();
		String email = editemail_info.getText().toString().trim();
		String address = edit_address_info.getText().toString().trim();
		String phoneNumber = edit_photo_info.getText().toString().trim();
		String fullName = edit_name_info.getText().toString().trim();
		String pwd = edit_pwd_info.getText().toString().trim();
		if (userInfo.getType().equals("0")) {
			if (!GlobalApp.getInstance().isEmail(email)) {
				Toast.makeText(PersonalInfomationActivity.this, R.string.please_edit_email, Toast.LENGTH_SHORT).show();
				return;
			}
			if (TextUtils.isEmpty(pwd)) {
				Toast.makeText(PersonalInfomationActivity.this, R.string.please_edit_pwd, Toast.LENGTH_SHORT).show();
				return;
			}

			if (!GlobalApp.getInstance().isEmail(email)) {
				Toast.makeText(PersonalInfomationActivity.this, R.string.email_wrong_again, Toast.LENGTH_SHORT).show();
				return;
			}
			// For type "0" the typed password always replaces the stored one, since the check
			// above guarantees it is non-empty.
			userInfo.setPassword(pwd);
		}
		if (userInfo.getType().equals("1")) {
			if (pwd != null && (pwd.length() > 0)) {
				userInfo.setPassword(pwd);
			}

			if (!GlobalApp.getInstance().isEmail(email)) {
				Toast.makeText(PersonalInfomationActivity.this, R.string.please_edit_email, Toast.LENGTH_SHORT).show();
				return;
			}
		}

		// Name, address, nickname, email and phone are copied only after the checks above pass, so
		// a rejected form leaves them unchanged.
		userInfo.setFullName(fullName);
		userInfo.setAddress(address);
		userInfo.setNickname(nickName);
		userInfo.setUseEmail(email);
		userInfo.setPhoneNumber(phoneNumber);
		progressDialog1 = new ProgressDialog(PersonalInfomationActivity.this);
		progressDialog1.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog1.setMessage(getString(R.string.submit_now));
		// Not cancelable, so only the request callbacks can dismiss it.
		progressDialog1.setCancelable(false);
		progressDialog1.show();
		setPersonalInfomation(userInfo);
	}

	@Override
	protected void onResume() {
		Log.d("yyyyyyyyyyyyyyyyyyyyyy", "onresume 看看");
		// Reloads the profile on each return, for example from the picker or crop screen,
		// replacing any in-memory userInfo with the stored one.
		freshUI();
		super.onResume();
	}

	@Override
	protected void onStart() {
		Log.d("yyyyyyyyyyyyyyyyyyyyyy", " onstart看看");
		super.onStart();
	}

	/**
	 * Fills the read-only fields from the stored user and loads the avatar from the shared network
	 * URL.
	 */
	public void freshUI() {
		BitmapUtils utils = new BitmapUtils(this);
		BitmapDisplayConfig config = new BitmapDisplayConfig();
		config.setLoadingDrawable(getResources().getDrawable(R.drawable.myself_vip_photo));

		userInfo = dbUtil.getLoginUserInfo();
		if (userInfo != null) {
			email.setText(userInfo.getUseEmail());
			nickName.setText(userInfo.getNickname());
			fullName.setText(userInfo.getFullName());
			address.setText(userInfo.getAddress());
			phoneNumber.setText(userInfo.getPhoneNumber());
		}

		// A non-empty URL is loaded as a circular image with a placeholder while loading and on
		// failure; otherwise the default head photo is shown.
		String urlNet = GlobalApp.getInstance().headPhotoNet;
		dbUtil.getHeadPhotoURL();
		if (urlNet != null && urlNet.length() > 0) {

			ImageOptions imageOptions = new ImageOptions.Builder().setLoadingDrawableId(R.drawable.myself_vip_photo)
					.setFailureDrawableId(R.drawable.myself_vip_photo).setCircular(true).build();
			x.image().bind(img, urlNet, imageOptions);

		} else {
			img.setImageResource(R.drawable.new_login_headphoto);
		}
	}

	/* 请求识别码 */
	private static final int PICTURE_REQUEST_CODE = 444;
	/**
	 * Request code for the crop screen started by cropImg.
	 */
	private static final int RESULT_CAMERA_CROP_PATH_RESULT = 302;

	/**
	 * Handles two chained steps: a picker result is turned into a file and sent to the crop
	 * screen, and the crop result is shown and kept for upload.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results are ignored, leaving imgPath as it was.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case RESULT_CAMERA_CROP_PATH_RESULT: {
				// The crop screen writes to the fixed temp file, so decoding that file gives the
				// cropped image; imgPath changes only if it decodes, so the upload sends the
				// cropped file.
				if (getTempFile() != null) {
					Bitmap croppedBitmap = BitmapFactory.decodeFile(getTempFile().getAbsolutePath(), null);

					if (croppedBitmap != null) {
						headPortrait.setImageBitmap(croppedBitmap);
						imgPath = getTempFile().getAbsolutePath();

					}
				}
			}
				break;
			case PICTURE_REQUEST_CODE: {

				// A null Intent means nothing was returned and the step ends silently.
				if (data != null) {
					Bitmap bitmap = null;
					Uri fileUrl = data.getData();
					ContentResolver resolver = getContentResolver();
					// The DATA column holds the image's file path on storage.
					String[] CONTENT = { MediaStore.Images.Media.DATA };
					if (fileUrl != null) {
						Cursor cursor = null;
						try {
							// A Uri the resolver cannot query ends the case with a toast, and no
							// crop starts.
							cursor = resolver.query(fileUrl, CONTENT, null, null, null);
						} catch (Exception e) {
							Toast.makeText(this, "不是本地照片", Toast.LENGTH_SHORT).show();
							break;
						}
						if (Build.VERSION.SDK_INT > 18) {// API 19+: document URIs carry the image id after ':'
							String wholeID = fileUrl.getPath();

							if (!TextUtils.isEmpty(wholeID) && wholeID.contains(":")) {
								if (cursor != null) {
									cursor.close();
								}
								// The part after the colon is used as the media id, for example a
								// path ending in "image:42" gives "42", which is then looked up in
								// external images by _id.
								String id = wholeID.split(":")[1];
								cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, CONTENT, "_id=?",
										new String[] { id }, null);
							}
							// Provisional path from the Uri itself; it is replaced by the DATA
							// column whenever the cursor returns a row.
							imgPath = fileUrl.getPath();
						}
						// The cursor is closed on both branches whether or not it had a row.
						if (cursor != null && cursor.moveToFirst()) {
							int columnIndex = cursor.getColumnIndex(CONTENT[0]);
							imgPath = cursor.getString(columnIndex);
							cursor.close();
						} else if (cursor != null) {
							cursor.close();
						}

						if (!TextUtils.isEmpty(imgPath)) {
							// Decoded at reduced size only to confirm the file is an image and to
							// rotate it if needed.
							bitmap = genBitmap(imgPath);
						}

					}
					if (bitmap != null) {
						// 按照EXIF方向旋转图片，另存一份，不覆盖所选的原图
						int angle = getExifOrientation(imgPath);
						// An angle of 0 means the file can be cropped as is, so no copy is
						// written.
						if (angle != 0) {
							Matrix m = new Matrix();
							m.postRotate(angle);
							Bitmap photoViewBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
									bitmap.getHeight(), m, true);
							// The rotated copy goes to a fixed file on the storage root and
							// becomes the crop source, so the chosen original is never
							// overwritten.
							imgPath = getSDCardPath() + "/temp_rotate.png";
							saveBitmap(photoViewBitmap, imgPath);
						}

					}

					// Cropping starts whenever a path was found, even if decoding returned null.
					if (fileUrl != null && imgPath != null) {
						Uri linshiUri = Uri.fromFile(new File(imgPath));
						cropImg(linshiUri);
					}

				}
			}
				break;

			}
		}

	}

	/**
	 * Two-pass decode: the first pass reads only the size, the second decodes with a sample size
	 * from the larger ratio to mWH. For 1200x900, the ratios are 13 and 10, so inSampleSize is 13,
	 * which the decoder rounds down to a power of two, giving about 150x112; images under 90
	 * pixels give 0, treated as 1.
	 */
	private Bitmap genBitmap(String filePath) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, opt);
		// 获取图片的宽
		int imgWidth = opt.outWidth;
		// 获取图片的高
		int imgHeight = opt.outHeight;
		// 计算出宽和高相对于目标尺寸 mWH 的比例
		int widthRatio = imgWidth / mWH;
		int heightRatio = imgHeight / mWH;
		// 按较大的比例进行图片的压缩
		if (widthRatio >= heightRatio) {
			opt.inSampleSize = widthRatio;
		} else {
			opt.inSampleSize = heightRatio;
		}
		opt.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(filePath, opt);
		return bitmap;
	}

	/**
	 * Maps the EXIF orientation to a clockwise angle of 0, 90, 180 or 270; an unreadable file, a
	 * missing tag or a mirrored orientation all give 0.
	 */
	private int getExifOrientation(String filepath) {
		int degree = 0;
		ExifInterface exif = null;
		try {
			exif = new ExifInterface(filepath);
		} catch (IOException ex) {
		}
		if (exif != null) {
			int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
			if (ori != -1) {
				switch (ori) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;
				}
			}
		}
		return degree;
	}

	/**
	 * Replaces any existing file at the path with a PNG, where the quality argument has no effect;
	 * write errors are only printed.
	 */
	public void saveBitmap(Bitmap bm, String imgUrl) {
		File f = new File(imgUrl);
		if (f.exists()) {
			f.delete();
		}
		try {
			FileOutputStream out = new FileOutputStream(f);
			bm.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.flush();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Request code shared by both permission request sites and checked in
	 * onRequestPermissionsResult.
	 */
	private static final int MY_PERMISSIONS_REQUEST = 11;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == MY_PERMISSIONS_REQUEST) {
			// Only the first result is checked, which is WRITE_EXTERNAL_STORAGE because it comes
			// first in both request arrays.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission was granted
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, PICTURE_REQUEST_CODE);
			} else {
				// permission denied
				String text = getResources().getString(R.string.get_permission_by_settings);
				// On denial the dialog points the user to the app's settings page to grant access
				// by hand.
				showTipDialog(text);
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Yes opens this app's details screen through GlobalApp; no just closes the dialog.
	 */
	public void showTipDialog(String text) {
		new AlertDialog.Builder(PersonalInfomationActivity.this).setMessage(text)
				.setPositiveButton(R.string.setting_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						GlobalApp.openAppSelfDetails(PersonalInfomationActivity.this);
					}

				}).setNegativeButton(R.string.setting_no, null).create().show();
	}

	/**
	 * Starts the system crop action on the given file Uri with a 1:1 aspect ratio and 200x200
	 * output. return-data is false, so the result is written to the temp file through
	 * EXTRA_OUTPUT, and onActivityResult reads it under RESULT_CAMERA_CROP_PATH_RESULT.
	 */
	public void cropImg(Uri uri) {

		final File file = getTempFile();

		final Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("return-data", false);

		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection
		PersonalInfomationActivity.this.startActivityForResult(intent, RESULT_CAMERA_CROP_PATH_RESULT);
	}

	/**
	 * Always the same path, so the file read in onActivityResult is the one passed to the crop
	 * screen, and each crop overwrites the last.
	 */
	private File getTempFile() {
		File file = null;
		try {
			file = new File(getSDCardPath() + "/temp_crop.jpg");
		} catch (Exception e) {
			Log.d("harvic", e.getMessage());
		}
		return file;

	}

	// 获取内置SD卡路径
	public static String getSDCardPath() {
		// Runs cat on /proc/mounts and looks for a line naming both sdcard and .android_secure; it
		// takes the mount point, which is the second space-separated field, and strips
		// "/.android_secure". For example, "dev /mnt/sdcard/.android_secure vfat ro 0 0" gives
		// "/mnt/sdcard". If no line matches or any step throws, it falls back to the external
		// storage directory.
		String cmd = "cat /proc/mounts";
		Runtime run = Runtime.getRuntime();
		BufferedInputStream in = null;
		BufferedReader inBr = null;
		Process p = null;
		try {
			p = run.exec(cmd);
			in = new BufferedInputStream(p.getInputStream());
			inBr = new BufferedReader(new InputStreamReader(in));

			String lineStr;
			while ((lineStr = inBr.readLine()) != null) {
				// 获得命令执行后在控制台的输出信息
				if (lineStr.contains("sdcard") && lineStr.contains(".android_secure")) {
					String[] strArray = lineStr.split(" ");
					// Mount lines have at least five fields; shorter lines are skipped.
					if (strArray != null && strArray.length >= 5) {
						String result = strArray[1].replace("/.android_secure", "");
						return result;
					}
				}
				if (p.waitFor() != 0 && p.exitValue() == 1) {
					// p.exitValue()==0表示正常结束，1：非正常结束
				}
			}
			inBr.close();
			in.close();
		} catch (Exception e) {
			return Environment.getExternalStorageDirectory().getPath();
		} finally {
			if (p != null) {
				// Destroyed on every exit path, including the early return on a match.
				p.destroy();
			}
		}
		return Environment.getExternalStorageDirectory().getPath();

	}
}
