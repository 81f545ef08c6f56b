/*
 * Collects details for registering a device to an elder, a child or a pet, chosen by the regType
 * extra, and submits them to the server. onCreate binds views and reads the extras, initView shows
 * the matching form section and the top-bar save action, and setListener wires clicks and text
 * watchers. Pickers feed values back through onDateSet, the blood-type popup and onActivityResult;
 * a chosen avatar is cropped, shown and uploaded, leaving its storage key in tRcode.
 * attemptSaveDevice then builds parameters from the fields plus mAd and tRcode and handles the
 * reply. The gender, isCreating, tRcode and mAd fields are shared across these callbacks.
 */
package com.melnevan.tianshui;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.ui.CircleTransformation;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.L;
import com.melnevan.tianshui.utils.Utils;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import org.json.JSONObject;

public class RegistDeviceActivity extends TopBannerActivity {

	@InjectView(R.id.img_friend_avatar)
	ImageView imgAvatar;
	/*帐号信息*/
	@InjectView(R.id.edt_nick_name)//昵称
	EditText edtNickName;
	/*添加老人*/
	@InjectView(R.id.ll_add_elder)
	LinearLayout llAddElder;
	@InjectView(R.id.edt_elder_name)//姓名
	EditText edtElderName;

	@InjectView(R.id.radio_elder_gender)//性别
	RadioGroup rgElderGender;
	@InjectView(R.id.radio_elder_male)
	RadioButton rbElderMale;
	@InjectView(R.id.radio_elder_female)
	RadioButton rbElderFemale;

	@InjectView(R.id.txt_elder_birthday)
	TextView txtElderBirthday;

	@InjectView(R.id.txt_elder_blood_type)
	TextView txtElderBloodType;

	@InjectView(R.id.edt_elder_medical_history)
	EditText edtElderMedicalHistory;
	
	/*添加儿童*/
	@InjectView(R.id.ll_add_child)
	LinearLayout llAddChild;
	@InjectView(R.id.edt_child_name)
	EditText edtChildName;

	@InjectView(R.id.radio_child_gender)//性别
	RadioGroup rgChildGender;
	@InjectView(R.id.radio_child_male)
	RadioButton rbChildMale;
	@InjectView(R.id.radio_child_female)
	RadioButton rbChildFemale;

	@InjectView(R.id.txt_child_birthday)
	TextView txtChildBirthday;

	@InjectView(R.id.txt_child_blood_type)
	TextView txtChildBloodType;
	
	/*添加宠物*/
	@InjectView(R.id.ll_add_pet)
	LinearLayout llAddPet;
	@InjectView(R.id.radio_pet_gender)//性别
	RadioGroup rgPetGender;
	@InjectView(R.id.radio_pet_male)
	RadioButton rbPetMale;
	@InjectView(R.id.radio_pet_female)
	RadioButton rbPetFemale;
	
	/*紧急联系人信息*/
	@InjectView(R.id.edt_contact_name)
	EditText edtContactName;
	@InjectView(R.id.edt_contact_num)
	EditText edtContactNum;
	@InjectView(R.id.edt_second_contact_name)
	EditText edtSecContactName;
	@InjectView(R.id.edt_second_contact_num)
	EditText edtSecContactNum;
	/*地址信息*/
	@InjectView(R.id.txt_province_city)
	TextView txtProviceCity;
	@InjectView(R.id.edt_detail_addr)
	EditText edtDetailAddr;
	/*设备信息*/
	@InjectView(R.id.txt_serial_num)
	TextView txtSerialNum;
	
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; they form a separate
	 * set from the registration types below even though the values overlap.
	 */
	private static final int GET_IMAGE = 0;
	private static final int SELECT_AREA_CODE = 1;
	private static final int IMAGE_CROP = 2;
	/**
	 * Registration types, read from the regType extra into mType and sent back to the server as
	 * the regType parameter. ADD_CAR has no form section here, so isSaveable always reports it as
	 * saveable.
	 */
	private static final int ADD_ELDER = 1;
	private static final int ADD_CHILD = 2;
	private static final int ADD_PET = 3;
	private static final int ADD_CAR = 4;
	
	/**
	 * Defaults to ADD_ELDER both here and when the extra is missing.
	 */
	int mType = ADD_ELDER;
	String mSerialNum;
	private PopupWindow mPopupBloodType;
	//性别：0表示女，1表示男
	private int gender = 1;
	/**
	 * Set while a save is in flight so the top-bar click cannot start a second request. Every
	 * early return in attemptSaveDevice and both response callbacks reset it to false.
	 */
	private boolean isCreating = false;
	/**
	 * The birthday TextView that opened the date picker; onDateSet writes into it, so it must be
	 * set before the dialog is shown.
	 */
	private View mCurrentBirthdayView;
	private String tRcode;  //七牛图片key
	private String mAd;  //地区code
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setActivityView(R.layout.activity_regist_device, R.string.title_activity_regist_device);
		super.onCreate(savedInstanceState);
		// Must run before initView, which reads the injected fields at once and would fail on
		// nulls otherwise.
		ButterKnife.inject(this);
		mType = getIntent().getIntExtra("regType", ADD_ELDER);
		mSerialNum = getIntent().getStringExtra("serialNum");
		initView();
	}
	
	private void initView(){
		// The save action starts grey and disabled; modifyWatcher enables it once isSaveable
		// reports the required name is filled.
		showRightText();
		setRightText(R.string.save, R.color.text_grey);
        setRightClickable(false);
		setRightClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 设备注册
            	if(!isCreating){
                	attemptSaveDevice();
            	}
            }
        });
		showLeftButton();
		setLeftButtonImage(R.drawable.back);
		setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
		// The first contact defaults to the name and telephone from getMyInfo(), and both stay
		// editable before saving.
		edtContactName.setText(getMyInfo().getCName());
		edtContactNum.setText(getMyInfo().getCTel());
		txtSerialNum.setText(mSerialNum);
		// Only the matching section is made visible and its male button pre-checked, which agrees
		// with gender starting at 1. ADD_CAR or any other type shows no section and keeps the
		// title given to setActivityView.
		switch (mType) {
		case ADD_ELDER:
			setTitle(R.string.add_elder);
			llAddElder.setVisibility(View.VISIBLE);
			rbElderMale.setChecked(true);
			break;
		case ADD_CHILD:
			setTitle(R.string.add_child);
			llAddChild.setVisibility(View.VISIBLE);
			rbChildMale.setChecked(true);
			break;
		case ADD_PET:
			setTitle(R.string.add_pet);
			llAddPet.setVisibility(View.VISIBLE);
			rbPetMale.setChecked(true);
			break;
		default:
			break;
		}
		// Runs after the male buttons are checked, so that initial check triggers none of the
		// colour changes below.
		setListener();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
	}
	
	private void setListener(){
		imgAvatar.setOnClickListener(this);
		txtChildBirthday.setOnClickListener(this);
		txtChildBloodType.setOnClickListener(this);
		txtElderBirthday.setOnClickListener(this);
		txtElderBloodType.setOnClickListener(this);
		txtProviceCity.setOnClickListener(this);
		// All three groups write the same gender field, and only the visible section can be used,
		// so gender follows that section's choice. The chosen label turns black and the other
		// grey.
		rgChildGender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == rbChildMale.getId()) {
					gender = 1;
					rbChildFemale.setTextColor(getResources().getColor(
							R.color.text_grey));
					rbChildMale.setTextColor((getResources()
							.getColor(R.color.text_black)));
				} else if (checkedId == rbChildFemale.getId()) {
					gender = 0;
					rbChildMale.setTextColor(getResources().getColor(
							R.color.text_grey));
					rbChildFemale
							.setTextColor((getResources()
									.getColor(R.color.text_black)));
				}
			}
		});
		rgElderGender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == rbElderMale.getId()) {
					gender = 1;
					rbElderFemale.setTextColor(getResources().getColor(
							R.color.text_grey));
					rbElderMale.setTextColor((getResources()
							.getColor(R.color.text_black)));
				} else if (checkedId == rbElderFemale.getId()) {
					gender = 0;
					rbElderMale.setTextColor(getResources().getColor(
							R.color.text_grey));
					rbElderFemale
							.setTextColor((getResources()
									.getColor(R.color.text_black)));
				}
			}
		});
		rgPetGender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == rbPetMale.getId()) {
					gender = 1;
					rbPetFemale.setTextColor(getResources().getColor(
							R.color.text_grey));
					rbPetMale.setTextColor((getResources()
							.getColor(R.color.text_black)));
				} else if (checkedId == rbPetFemale.getId()) {
					gender = 0;
					rbPetMale.setTextColor(getResources().getColor(
							R.color.text_grey));
					rbPetFemale
							.setTextColor((getResources()
									.getColor(R.color.text_black)));
				}
			}
		});
		// Only these three fields drive the save button; other fields can change without
		// rechecking isSaveable.
		edtNickName.addTextChangedListener(modifyWatcher);
		edtElderName.addTextChangedListener(modifyWatcher);
		edtChildName.addTextChangedListener(modifyWatcher);
		
	}
	
	/**
	 * Rechecks on every keystroke, so clearing the required field disables the save action again.
	 */
	TextWatcher modifyWatcher = new TextWatcher(){
		@Override 
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override 
		public void onTextChanged(CharSequence s, int start, int before, int count) { 
			if(isSaveable()){
				setRightText(R.string.save, R.color.bg_white);
				setRightClickable(true);
			}else{
				setRightText(R.string.save, R.color.text_grey);
				setRightClickable(false);
			}
		}
		
		@Override
		public void afterTextChanged(Editable s) {}
	};
	
	/**
	 * Mirrors the required-field checks in attemptSaveDevice: a pet needs a nickname, and an elder
	 * or child a name. Input is trimmed, so text of spaces alone counts as empty.
	 */
	private boolean isSaveable(){
		if(mType == ADD_PET){
			return !TextUtils.isEmpty(edtNickName.getText().toString().trim());
		}else if(mType == ADD_ELDER){
			return !TextUtils.isEmpty(edtElderName.getText().toString().trim());
		}else if(mType == ADD_CHILD){
			return !TextUtils.isEmpty(edtChildName.getText().toString().trim());
		}else{
			return true;
		}
	}
	
	@Override
	public void onClick(View v) {
		// The base class handles the click first; the switch then handles this activity's own
		// views.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.txt_elder_birthday:
		case R.id.txt_child_birthday:
			// isAdded stops the same dialog fragment from being shown twice when taps come
			// quickly. Years run from 1904 up to the current year read from the device clock.
			if (!datePickerDialog.isAdded()) {
				mCurrentBirthdayView = v;
				SimpleDateFormat df = new SimpleDateFormat("yyyy");
				String year = df.format(new Date());
				datePickerDialog.setYearRange(1904, Integer.parseInt(year));
				datePickerDialog.show(getSupportFragmentManager(), "datepicker");
			}
			break;
		case R.id.txt_elder_blood_type:
		case R.id.txt_child_blood_type:
			// The tapped TextView is passed on and receives the chosen blood type.
			showPopBloodType(v);
			break;
		case R.id.txt_province_city:
			Intent intent= new Intent(RegistDeviceActivity.this,AddrSpinActivity.class);
			// The current text goes to the area picker under cAdMc when an area was already
			// chosen.
			if(!TextUtils.isEmpty(txtProviceCity.getText().toString())){
				intent.putExtra("cAdMc", txtProviceCity.getText().toString());
			}
			startActivityForResult(intent, SELECT_AREA_CODE);
			break;
		case R.id.img_friend_avatar:
			Intent getImageIntent = new Intent(this,ImageGalleryActivity.class);
			startActivityForResult(getImageIntent, GET_IMAGE);
			break;
		default:
			break;
		}
	}
	
	/**
	 * The content view is inflated anew on each call while the PopupWindow is created once and
	 * reused, so every listener dismisses the current popup through mPopupBloodType.
	 */
	private void showPopBloodType(View bloodtype) {
		View view = View.inflate(this, R.layout.popup_menu_bloodtype, null);
		TextView txt_none = (TextView) view.findViewById(R.id.none_specified);
		TextView txt_a = (TextView) view.findViewById(R.id.blood_a);
		TextView txt_b = (TextView) view.findViewById(R.id.blood_b);
		TextView txt_ab = (TextView) view.findViewById(R.id.blood_ab);
		TextView txt_o = (TextView) view.findViewById(R.id.blood_o);
		Button bt_cancle = (Button) view.findViewById(R.id.bt_cancle);
		View.OnClickListener intervalModeListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.none_specified:
					((TextView) bloodtype).setText(R.string.none_specified);
					mPopupBloodType.dismiss();
					break;
				case R.id.blood_a:
					((TextView) bloodtype).setText(R.string.blood_a);
					mPopupBloodType.dismiss();
					break;
				case R.id.blood_b:
					((TextView) bloodtype).setText(R.string.blood_b);
					mPopupBloodType.dismiss();
					break;
				case R.id.blood_ab:
					((TextView) bloodtype).setText(R.string.blood_ab);
					mPopupBloodType.dismiss();
					break;
				case R.id.blood_o:
					((TextView) bloodtype).setText(R.string.blood_o);
					mPopupBloodType.dismiss();
					break;
				case R.id.bt_cancle:
					mPopupBloodType.dismiss();
					break;
				default:
					break;
				}
			}
		};
		txt_none.setOnClickListener(intervalModeListener);
		txt_a.setOnClickListener(intervalModeListener);
		txt_b.setOnClickListener(intervalModeListener);
		txt_ab.setOnClickListener(intervalModeListener);
		txt_o.setOnClickListener(intervalModeListener);
		bt_cancle.setOnClickListener(intervalModeListener);
		// With the window sized MATCH_PARENT, taps on the inflated root that no option handles
		// close the popup and leave the field unchanged.
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				 mPopupBloodType.dismiss();
			}
		});
		if (mPopupBloodType == null) {
			mPopupBloodType = new PopupWindow(this);
			mPopupBloodType.setAnimationStyle(R.style.BottomInBottomOut);
			mPopupBloodType.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
			mPopupBloodType.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
			// A background drawable is set so that, together with setFocusable and
			// setOutsideTouchable, outside touches and the back key dismiss the popup.
			mPopupBloodType.setBackgroundDrawable(new BitmapDrawable());
			mPopupBloodType.setFocusable(true);
			mPopupBloodType.setOutsideTouchable(true);
		}
		mPopupBloodType.setContentView(view);
		// Shown at the bottom of root_content, which must exist in this activity's view.
		mPopupBloodType.showAtLocation(findViewById(R.id.root_content),
				Gravity.BOTTOM, 0, 0);
		mPopupBloodType.update();
	}
	
	@Override
	public void onDateSet(DatePickerDialog datePickerDialog, int year,
			int month, int day) {
		super.onDateSet(datePickerDialog, year, month, day);
		// month arrives zero-based, so January (0) becomes 01. The day at 00:00:01 is compared
		// with the current time, and a day still ahead of now is refused with a popup.
		String Date = String.format("%04d-%02d-%02d", year, month + 1, day);
		Date date = new Date();
		if(date.getTime() < Utils.getDate(Date + " 00:00:01").getTime()){
			showInfoPopup(getString(R.string.pls_select_date_before_today), null);
			return;
		}
        // The field text is rebuilt from a Calendar set to 01:01:01 of the chosen day and
        // formatted as yyyy-MM-dd into the view that opened the picker.
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.set(year, month, day, 1, 1, 1);
		Date dt = mCalendar.getTime();
	    ((TextView) mCurrentBirthdayView ).setText(Utils.getStringDate("yyyy-MM-dd", dt));
	}
	
	/**
	 * Builds one parameter set: regType and sn always, then each optional contact, avatar and
	 * address value only when it is non-empty, with the type-specific fields in between. A missing
	 * required name ends the method with a popup before any request; otherwise the save action
	 * stays disabled until the reply.
	 */
	private void attemptSaveDevice(){
		isCreating = true;
		ApiParams params = new ApiParams();
		params.put("regType", "" + mType);
		params.put("sn", mSerialNum);
		if(!TextUtils.isEmpty(edtContactName.getText().toString().trim())){
			params.put("firstConName", edtContactName.getText().toString().trim());
		}
		if(!TextUtils.isEmpty(edtContactNum.getText().toString().trim())){
			params.put("firstConTel", edtContactNum.getText().toString().trim());
		}
		if(!TextUtils.isEmpty(edtSecContactName.getText().toString().trim())){
			params.put("secondConName", edtSecContactName.getText().toString().trim());
		}
		if(!TextUtils.isEmpty(edtSecContactNum.getText().toString().trim())){
			params.put("secondConTel", edtSecContactNum.getText().toString().trim());
		}
		// tRcode is set only after the avatar upload completes, so a save made before that sends
		// no avatar.
		if(!TextUtils.isEmpty(tRcode)){
			params.put("avatar", tRcode);
		}
		if(mType == ADD_PET){
			//guaGender  0/1(女/男)
			if(TextUtils.isEmpty(edtNickName.getText().toString().trim())){
				showInfoPopup(getString(R.string.pls_input_pet_nickname), null);
				isCreating = false;
				return;
			}
			//昵称
			params.put("nickname", edtNickName.getText().toString().trim());
			// gender is sent only when one of the buttons is checked; initView checks male, so
			// this sends 1 unless the female button was chosen later.
			if(rbPetMale.isChecked() || rbPetFemale.isChecked()){
				params.put("guaGender", "" + gender);
			}
		}else if(mType == ADD_ELDER){
			//name 姓名，nickname  昵称，birthday 生日，bloodType  血型，guaGender  0/1(女/男),
			//,  medicalHistory 健康状况，firstConName 第一联系人姓名,firstConTel 第一联系人电话,
			//,secondConName 第二联系人姓名,secondConTel 第二联系人电话
			if(!TextUtils.isEmpty(edtNickName.getText().toString().trim())){
				params.put("nickname", edtNickName.getText().toString().trim());
			}
			if(TextUtils.isEmpty(edtElderName.getText().toString().trim())){
				showInfoPopup(getString(R.string.pls_input_elder_name), null);
				isCreating = false;
				return;
			}
			//被监护者名字
			params.put("name", edtElderName.getText().toString().trim());
			if(!TextUtils.isEmpty(txtElderBirthday.getText().toString().trim())){
				params.put("birthday", txtElderBirthday.getText().toString().trim());
			}
			if(!TextUtils.isEmpty(txtElderBloodType.getText().toString().trim())){
				params.put("bloodType", txtElderBloodType.getText().toString().trim());
			}
			if(rbElderMale.isChecked() || rbElderFemale.isChecked()){
				params.put("guaGender", "" + gender);
			}
			if(!TextUtils.isEmpty(edtElderMedicalHistory.getText().toString().trim())){
				params.put("medicalHistory", edtElderMedicalHistory.getText().toString().trim());
			}
		}else if(mType == ADD_CHILD){
			//name 姓名，nickname  昵称，birthday 生日，bloodType  血型，guaGender  0/1(女/男),
			//bloodType  血型
			if(!TextUtils.isEmpty(edtNickName.getText().toString().trim())){
				params.put("nickname", edtNickName.getText().toString().trim());
			}
			if(TextUtils.isEmpty(edtChildName.getText().toString().trim())){
				showInfoPopup(getString(R.string.pls_input_child_name), null);
				isCreating = false;
				return;
			}
			//被监护者名字
			params.put("name", edtChildName.getText().toString().trim());
			if(!TextUtils.isEmpty(txtChildBirthday.getText().toString().trim())){
				params.put("birthday", txtChildBirthday.getText().toString().trim());
			}
			if(rbChildMale.isChecked() || rbChildFemale.isChecked()){
				params.put("guaGender", "" + gender);
			}
			if(!TextUtils.isEmpty(txtChildBloodType.getText().toString().trim())){
				params.put("bloodType", txtChildBloodType.getText().toString().trim());
			}
		}
		// mAd is sent only while the area text is non-empty; onActivityResult sets both together.
		if(!TextUtils.isEmpty(txtProviceCity.getText().toString().trim())){
			if(!TextUtils.isEmpty(mAd)){
				params.put("ad", mAd);
			}
		}
		if(!TextUtils.isEmpty(edtDetailAddr.getText().toString().toString().trim())){
			params.put("addr", edtDetailAddr.getText().toString().toString());
		}
		setRightClickable(false);
		// In the reply, state 1 is handled only when requestTime is later than getMyLoginTime():
		// code 100 sends the user back to login and other codes show the message. States 0 and 2
		// both count as success.
		executeRequest("device/registerDevice.action",params, GET_IMAGE, new Response.Listener<APIResult>() {
			@Override
			public void onResponse(APIResult response) {
				setRightClickable(true);
				isCreating = false;
				if (response == null) {
					showInfoPopup(getString(R.string.data_null), null);
				}else{
					switch(response.state){
					case 1:
						// A state-1 reply with requestTime not later than getMyLoginTime() is
						// dropped silently and the form stays open.
						if(requestTime > getMyLoginTime()){
							if(response.code == 100){
								showInfoPopup(getString(R.string.your_need_to_relogin), null);
								// The popup stays up for 2000 ms before login data is cleared, the
								// login screen opened and this screen closed.
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										MainActivity.clearLoginInfo();
						    		    Intent intent = new Intent(getApplication(), LoginActivity.class);
						            	startActivity(intent);
						            	finish();
									}
									
								}, 2000);
							}else{
								showInfoPopup(response.message, null);
							}
						}
						break;
					case 0:
					case 2:
						// The server message is toasted, the friend list opened and this screen
						// closed.
						SafeCloudApp.toast(response.message);
						Intent intent = new Intent(RegistDeviceActivity.this,FriendListActivity.class);
						startActivity(intent);
						finish();
						break;
					default:
						showInfoPopup(getString(R.string.data_null), null);
						break;
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A network failure re-enables saving and clears isCreating so the same form can
				// be submitted again.
				L.handleException(error);
				SafeCloudApp.toast(R.string.network_failed);
				setRightClickable(true);
				isCreating = false;
			}
		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case GET_IMAGE:
			// -1 is Activity.RESULT_OK. The gallery's "uri" and "degree" go to the crop screen, and
			// the crop result arrives as IMAGE_CROP.
			if(resultCode ==-1 && data != null){
				String cameraPic = data.getExtras().getString("uri");
				Intent imageCropIntent = new Intent(activity,ImageCropActivity.class);
				imageCropIntent.putExtra("uri", cameraPic);
				imageCropIntent.putExtra("degree", data.getExtras().getInt("degree"));
				startActivityForResult(imageCropIntent, IMAGE_CROP);
			}
			break;
		case SELECT_AREA_CODE:
			if (resultCode == -1 && data != null) {
				Bundle bundle = data.getExtras();
				String area = bundle.getString("Area");
				// keep trailing empty parts so that the index checks below stay in range
				String[] areaId = bundle.getString("areaid").split(",", -1);
				// Takes the most specific non-empty part, checking index 2, then 1, then 0. For
				// "11,1101," the third part is empty, so mAd becomes "1101". The extra must hold
				// at least three parts.
				if(TextUtils.isEmpty(areaId[2])){
					if(TextUtils.isEmpty(areaId[1])){
						mAd = areaId[0];
					}else{
						mAd = areaId[1];
					}
				}else{
					mAd = areaId[2];
				}
				txtProviceCity.setText(area);
			}
			break;
		case IMAGE_CROP:
			if(resultCode ==-1 && data != null){
				// The crop screen returns a file path under uri. It is shown at once as a 60 dp
				// circular avatar, with the default image as placeholder and on error, then
				// uploaded.
				String filePath = data.getExtras().getString("uri");
				//显示头像
				Picasso.with(this)
				.load(Uri.fromFile(new File(filePath)))
				.resize(Utils.dp2px(activity, 60), Utils.dp2px(activity, 60))
				.transform(new CircleTransformation())
				.placeholder(R.drawable.avatar_default)
				.error(R.drawable.avatar_default)
				.noFade()
				.into(imgAvatar);
				//上传头像到七牛
				uploadImg(filePath);
			}
			break;
		}
	}
	
	/**
	 * Works in two steps: it asks the server for an upload token, then uploads the file under a
	 * new key. A failure at either step leaves tRcode unchanged.
	 */
	private void uploadImg(final String filePath){
		L.d("filePath", filePath);
		ApiParams params = new ApiParams();
		executeFileOSRequest("qnUpload/getToken.action",params, new Response.Listener<APIResult>() {
			@Override
			public void onResponse(APIResult response) {
				if(response == null){
					showInfoPopup(getString(R.string.data_null), null);
					return;
				}
				// Unlike the save reply, state 0 here is an error shown as a popup, and any state
				// other than 0 or 1 carries the token in result.
				switch(response.state){
				case 0: //后台错误信息
					showInfoPopup(response.message, null);
					break;
				case 1: //异常信息
					// State 1 with a code other than 100, or with requestTime not later than
					// getMyLoginTime(), is ignored.
					if(requestTime > getMyLoginTime()){
						switch(response.code){
						case 100:
							showInfoPopup(getString(R.string.your_need_to_relogin), null);
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									MainActivity.clearLoginInfo();
					    		    Intent intent = new Intent(getApplication(), LoginActivity.class);
					            	startActivity(intent);
					            	finish();
								}
								
							}, 2000);
							break;
						}
					}
					break;
				default: //得到token
					String token = response.result;
					Date dt = new Date(System.currentTimeMillis());
					Random random = new Random();
					// The key is a timestamp prefix followed by eight zero-padded random digits;
					// for example, nextInt returning 42 gives 00000042.
					String key = Utils.getStringDate("yyyy-MM-dd-hh-mm-ss-", dt) + String.format("%08d", random.nextInt(99999999));
					UploadManager uploadManager = new UploadManager();
					// When the upload succeeds the server is asked to make a gray version of the
					// image. The key is then stored in tRcode for the "avatar" parameter.
					uploadManager.put(filePath, key, token,new UpCompletionHandler() {
		                @Override
		                public void complete(String key, ResponseInfo info, JSONObject response) {
		                	// A null or failed ResponseInfo ends here, so no gray request is sent
		                	// and tRcode keeps its earlier value.
		                	if(info == null || !info.isOK()){
		                		return;
		                	}
		                	//灰白化
		                	executeFileOSRequest("qnUpload/toGrayImage.action",new ApiParams().with("key",key),null);
		                	//保存key
		                	tRcode = key;
		                }
		            }, null);
					break;
				}
			}
		});
	}
}
