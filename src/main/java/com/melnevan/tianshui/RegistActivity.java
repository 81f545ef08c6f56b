/*
 * Runs the account sign-up screen. A worker thread posts a tick to the main-thread handler about
 * once a second for the activity's whole life, but a tick only counts down while count is above
 * zero; count is set to 60 when a verification code is sent. An SMS receiver copies incoming
 * message text into the code field. Volunteer tags are fetched on resume and shown as a toggleable
 * list while the volunteer switch is on, and the selected tag ids go into the register request. A
 * successful registration stores the login and initializes the cache before the main screen opens.
 */
package com.melnevan.tianshui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSONArray;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melnevan.tianshui.adapter.VolunteerListViewAdapter;
import com.melnevan.tianshui.cache.CacheInitializer;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.model.VolunteerTag;
import com.melnevan.tianshui.ui.ListViewInScrollView;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.L;
import com.melnevan.tianshui.utils.PrefsUtils;
import com.melnevan.tianshui.utils.SmsReceiver;
import com.melnevan.tianshui.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class RegistActivity extends TopBannerActivity implements Handler.Callback {

	/**
	 * Agreement box; registration is refused until it is checked, and a RESULT_OK for request code
	 * IS_AGREE checks it.
	 */
	private CheckBox readcheckbox;
	private Button btn_register;
	private EditText edt_user_phone, edt_user_verify, edt_user_name, edt_pwd, edt_pwd2, edt_userId;
	private TextView txt_count_down, readtextview;
	/**
	 * Seconds left before a new code may be requested; 0 means the countdown text accepts taps
	 * again. It is written only by countdown and handleMessage, both on the main thread.
	 */
	private int count;
	/**
	 * Phone number of the latest action: getVerifyCode stores it trimmed, the register click
	 * stores it untrimmed, and the register success path saves the current value as the login
	 * name.
	 */
	private String userphone;
	private static final int IS_AGREE = 1;
	private ListViewInScrollView lstVolunteer;
	private ToggleButton tgIsVolunteer;
	VolunteerListViewAdapter adapter;
	/**
	 * Tags from the server. Each tag's default flag (1 selected, anything else not) is both the
	 * list state and the selection sent on register. When tags arrive, the whole list object is
	 * replaced rather than filled.
	 */
	private List<VolunteerTag> mVolunteerTags = new ArrayList<>();
	private RelativeLayout rlUserId;
	private SmsReceiver smsReceiver;
	private LinearLayout llMp;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		setActivityView( R.layout.activity_regist, R.string.title_activity_regist );
		super.onCreate( savedInstanceState );
		initView();
		/*
		 * 开启一个线程，在子线程中处理计数器操作
		 */
		Thread t = new Thread( new MyThread() );
		// Ticks keep coming until onDestroy sets running to false, whether or not a countdown is
		// active.
		t.start();
		// Listens for incoming SMS broadcasts. The receiver is unregistered in onDestroy, so it
		// lives exactly as long as the activity.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction( "android.provider.Telephony.SMS_RECEIVED" );
		smsReceiver = new SmsReceiver();
		smsReceiver.setOnReceivedMessageListener( new SmsReceiver.MessageListener() {
			@Override
			public void OnReceived( String message ) {
				// Overwrites whatever the user typed in the code field with the text the receiver
				// hands over.
				edt_user_verify.setText( message );
			}
		} );
		registerReceiver( smsReceiver, intentFilter );
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetches only while no tags are held, so returning to the screen after a successful load
		// neither reloads the tags nor resets the user's selection.
		if ( mVolunteerTags == null || mVolunteerTags.isEmpty() ) {
			getVolunteerTags();
		}
	}

	/**
	 * Loads the volunteer tag list. States 1 and 0 only show the server message, and 0 also hides
	 * the progress popup. Any other state is taken as success: the result array replaces
	 * mVolunteerTags, and setVolunteer rebuilds the list for the switch's current position.
	 */
	private void getVolunteerTags() {
		ApiParams apiParams = new ApiParams().with( "ak", "" );

		executeRequest( "traitType/findTraitTypeList.action", apiParams, 0, new Response.Listener<APIResult>() {
			@Override
			public void onResponse( APIResult response ) {
				if ( response == null ) {
					SafeCloudApp.toast( R.string.data_null );
				} else {
					if ( response.state == 1 ) {
						showInfoPopup( response.message, null );
					} else if ( response.state == 0 ) {
						hideProgressPopup();
						showInfoPopup( response.message, null );
					} else {
						SafeCloudApp.toast( response.message );
						mVolunteerTags = JSONArray.parseArray( response.result, VolunteerTag.class );
						// A fresh adapter is needed because the list object was just replaced; the
						// old adapter would still hold the previous list.
						setVolunteer( tgIsVolunteer.isChecked() );
					}
				}
			}

		}
		);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The flag is volatile so the worker thread sees the change, and its loop ends after its
		// current sleep.
		running = false;
		// Drops ticks already queued so they are not handled after the activity is destroyed.
		handler.removeCallbacksAndMessages( null );
		unregisterReceiver( smsReceiver );
	}

	private void initView() {
		showLeftButton();
		setLeftButtonImage( R.drawable.back );
		setLeftClick( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				finish();
			}
		} );
		findViewById( R.id.btn_register ).setOnClickListener( this );
		edt_user_phone = ( EditText ) findViewById( R.id.edt_user_phone );
		txt_count_down = ( TextView ) findViewById( R.id.count_down );
		edt_user_verify = ( EditText ) findViewById( R.id.edt_user_verify );
		edt_user_name = ( EditText ) findViewById( R.id.edt_user_name );
		edt_pwd = ( EditText ) findViewById( R.id.edt_pwd );
		edt_pwd2 = ( EditText ) findViewById( R.id.edt_pwd2 );
		edt_userId = ( EditText ) findViewById( R.id.edt_user_id );
		btn_register = ( Button ) findViewById( R.id.btn_register );
		readcheckbox = ( CheckBox ) findViewById( R.id.tiaokuancheckbox );
		readtextview = ( TextView ) findViewById( R.id.fuwutiaokuan );
		lstVolunteer = ( ListViewInScrollView ) findViewById( R.id.lst_volunteer );
		tgIsVolunteer = ( ToggleButton ) findViewById( R.id.toggle_volunteer );
		rlUserId = ( RelativeLayout ) findViewById( R.id.rl_user_id );
		llMp = ( LinearLayout ) findViewById( R.id.ll_mp );

		// Both password fields accept only the characters in the set Utils.getABC123 returns; any
		// other typed or pasted characters are filtered out.
		edt_pwd.setKeyListener( DigitsKeyListener.getInstance( Utils.getABC123() ) );
		edt_pwd2.setKeyListener( DigitsKeyListener.getInstance( Utils.getABC123() ) );
		lstVolunteer.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
				// Toggles the selection: a flag of 1 becomes 0 and any other value becomes 1, then
				// the list is redrawn to show it.
				if ( mVolunteerTags.get( position ).getIDefaultFlag() == 1 )
				{
					mVolunteerTags.get( position ).setIDefaultFlag( 0 );
				}
				else
				{
					mVolunteerTags.get( position ).setIDefaultFlag( 1 );
				}
				lstVolunteer.notifyDataSetChanged();
			}
		} );
		readtextview.setOnClickListener( this );
		btn_register.setOnClickListener( this );
		txt_count_down.setOnClickListener( this );
		findViewById( R.id.txt_volunteer ).setOnClickListener( this );
		findViewById( R.id.img_volunteer ).setOnClickListener( this );
		// The switch is checked before its listener is attached, so setVolunteer is not called
		// here. The ID row and list keep their layout visibility until the tag request calls
		// setVolunteer.
		tgIsVolunteer.setChecked( true );
		tgIsVolunteer.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
				setVolunteer( isChecked );
			}
		} );
		llMp.setVisibility( View.VISIBLE );
	}

	/**
	 * Shows or hides the ID row and the tag list. Hiding keeps the tags and their flags, so
	 * turning the switch back on restores the earlier selection in a new adapter.
	 */
	private void setVolunteer( boolean isChecked ) {
		if ( isChecked )
		{
			rlUserId.setVisibility( View.VISIBLE );
			lstVolunteer.setVisibility( View.VISIBLE );
			adapter = new VolunteerListViewAdapter( this, mVolunteerTags );
			lstVolunteer.setAdapter( adapter );
		}
		else
		{
			rlUserId.setVisibility( View.GONE );
			lstVolunteer.setVisibility( View.GONE );
		}
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );
		switch ( requestCode ) {
			// Result of the agreement screen under request code IS_AGREE. Only RESULT_OK ticks the
			// box; any other result leaves it unchanged.
			case IS_AGREE:
				if ( resultCode == RESULT_OK )
				{
					readcheckbox.setChecked( true );
				}
				break;

			default:
				break;
		}
	}

	@Override
	public void onClick( View v ) {
		super.onClick( v );
		int viewid = v.getId();
		switch ( viewid ) {
			case R.id.count_down:
				// Taps during the countdown are ignored; count reaches 0 again only after 60
				// ticks.
				if ( count == 0 ) {
					getVerifyCode();
				}
				break;
			case R.id.btn_register:
				// Disabled first so a second tap cannot submit twice. Every rejecting branch
				// below, and every response path in doFirstRegister, turns it back on.
				btn_register.setClickable( false );
				userphone = edt_user_phone.getText().toString();
				String strEdtUserVerify = edt_user_verify.getText().toString();
				String strEdtPwd = edt_pwd.getText().toString();
				String strEdtPwd2 = edt_pwd2.getText().toString();
				String strUserName = edt_user_name.getText().toString();
				StringBuilder traitType = new StringBuilder();
				// Checks run in this order, stop at the first failure and mostly focus the field
				// at fault: phone, code, name, both passwords present, both at least 4 characters,
				// agreement, then equality. For example, "abc" and "abcd" fail on length before
				// the mismatch is checked.
				if ( TextUtils.isEmpty( userphone ) || !Utils.isCellPhone( userphone ) )
				{
					edt_user_phone.requestFocus();
					showInfoPopup( getString( R.string.pls_input_cell_phone_num ), null );
					btn_register.setClickable( true );
					return;
				}
				else if ( TextUtils.isEmpty( strEdtUserVerify ) )
				{
					edt_user_verify.requestFocus();
					showInfoPopup( getString( R.string.input_verify ), null );
					btn_register.setClickable( true );
					return;
				}
				else if ( TextUtils.isEmpty( strUserName ) )
				{
					edt_user_name.requestFocus();
					showInfoPopup( getString( R.string.pls_input_name ), null );
					btn_register.setClickable( true );
					return;
				}
				else if ( TextUtils.isEmpty( strEdtPwd ) )
				{
					edt_pwd.requestFocus();
					showInfoPopup( getString( R.string.input_pwd ), null );
					btn_register.setClickable( true );
					return;
				}
				else if ( TextUtils.isEmpty( strEdtPwd2 ) )
				{
					edt_pwd2.requestFocus();
					showInfoPopup( getString( R.string.input_pwd_again ), null );
					btn_register.setClickable( true );
					return;
				}
				else if ( strEdtPwd.length() < 4 )
				{
					edt_pwd.requestFocus();
					showInfoPopup( getString( R.string.pwd_should_not_less_than_4_letters ), null );
					btn_register.setClickable( true );
					return;
				}
				else if ( strEdtPwd2.length() < 4 )
				{
					edt_pwd2.requestFocus();
					showInfoPopup( getString( R.string.pwd_should_not_less_than_4_letters ), null );
					btn_register.setClickable( true );
					return;
				}
				else if ( !readcheckbox.isChecked() )
				{
					showInfoPopup( getString( R.string.pls_read_and_confirm_protocol ), null );
					btn_register.setClickable( true );
					return;
				}
				else if ( !strEdtPwd.equals( strEdtPwd2 ) )
				{
					edt_pwd2.requestFocus();
					showInfoPopup( getString( R.string.pwd_not_match ), null );
					btn_register.setClickable( true );
					return;
				}
				if ( tgIsVolunteer.isChecked() )
				{
					// The ID number is optional, but if given it must be exactly 18 characters: an
					// empty field passes, while 17 or 19 characters are rejected.
					if ( edt_userId.getText().toString().length() != 18 && edt_userId.getText().toString().length() > 0 )
					{
						edt_userId.requestFocus();
						showInfoPopup( getString( R.string.pls_input_correct_id ), null );
						btn_register.setClickable( true );
						return;
					}

					// Here the tags are only checked for at least one selection; doFirstRegister
					// builds the list it sends again on its own.
					for ( VolunteerTag item : mVolunteerTags )
					{
						if ( item.getIDefaultFlag() == 1 )
						{
							traitType.append( "," );
							traitType.append( item.getId() );
						}
					}
					// With no flag set to 1 the builder stays empty, so a volunteer must pick at
					// least one tag.
					if ( traitType.toString().length() == 0 )
					{
						showInfoPopup( getString( R.string.pls_choose_volunteer_tag ), null );
						btn_register.setClickable( true );
						return;
					}
				}
				// Reached only when every check passed; the button stays disabled until the
				// request answers.
				doFirstRegister( userphone, strEdtUserVerify, strEdtPwd, strUserName );
				break;
			case R.id.fuwutiaokuan:
				startActivity( new Intent( this, ProtocolWebActivity.class ) );
				break;
			case R.id.img_volunteer:
			case R.id.txt_volunteer:
				showLeftInfoPopup( getString( R.string.what_is_volunteer ), getString( R.string.volunteer ) );
				break;
			case R.id.banner_left_button:
				finish();
				break;
		}
	}

	/**
	 * Built with the activity as callback on the constructing thread's looper, so handleMessage
	 * runs on the main thread even though the ticks come from the worker.
	 */
	final Handler handler = new Handler( this );
	private volatile boolean running = true;

	@Override
	public boolean handleMessage( Message msg ) {
		// A what of 1 is the worker's tick. Above zero it decrements and shows the remaining
		// seconds: count 60 becomes 59, shown with the second label. At zero it shows the request
		// label again on every tick. Returning false lets the Handler's own handleMessage run as
		// well.
		switch ( msg.what ) {
			case 1:
				if ( count > 0 ) {
					count--;
					txt_count_down.setText( count + getString( R.string.second ) );
				} else {
					txt_count_down.setText( R.string.get_verify_code );
				}
				break;

			default:
				break;
		}
		return false;
	}

	/**
	 * Starts a countdown by setting count and showing the bare number; the next tick, within a
	 * second, replaces it with the labelled text.
	 */
	private void countdown( TextView txt, int time ) {
		count = time;
		txt.setText( "" + time );
	}

	/**
	 * Requests an SMS code for the trimmed phone number. The countdown text is unclickable while
	 * the request is pending and becomes clickable again in every outcome. States 0 and 2 start a
	 * 60 second countdown, state 1 only shows the message, and other states do nothing more.
	 */
	private void getVerifyCode() {
		txt_count_down.setClickable( false );
		userphone = edt_user_phone.getText().toString().trim();
		if ( TextUtils.isEmpty( userphone ) || !Utils.isCellPhone( userphone ) )
		{
			edt_user_phone.requestFocus();
			showInfoPopup( getString( R.string.pls_input_phone_num ), null );
			txt_count_down.setClickable( true );
			return;
		}
		ApiParams param = new ApiParams();
		param.put( "account", userphone );
		param.put( "accountType", "1" );
		param.put( "verifyType", "1" );
		executeRequest( "verify/getVerifyCode.action", param, 0, new Response.Listener<APIResult>() {
					@Override
					public void onResponse( APIResult response ) {
						txt_count_down.setClickable( true );
						if ( response == null ) {
							SafeCloudApp.toast( R.string.data_null );
						} else {
							if ( response.state == 0 || response.state == 2 ) {
								countdown( txt_count_down, 60 );
								SafeCloudApp.toast( response.message );
							} else if ( response.state == 1 )
								SafeCloudApp.toast( response.message );
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse( VolleyError error ) {
						L.handleException( error );
						SafeCloudApp.toast( R.string.network_failed );
						txt_count_down.setClickable( true );
					}
				} );
	}

	/**
	 * Sends the registration. Volunteer fields and the device ID are added only when they apply.
	 * The button is re-enabled on every outcome except success, where it waits for cache
	 * initialization to finish.
	 */
	public void doFirstRegister( String userphone, String verify, String pwd, String username ) {
		ApiParams param = new ApiParams();
		param.put( "registerName", userphone );
		param.put( "verifyCode", verify );
		param.put( "password", pwd );
		param.put( "registerType", "1" );
		param.put( "userName", username );
		if ( tgIsVolunteer.isChecked() )
		{
			StringBuilder traitType = new StringBuilder();
			for ( VolunteerTag item : mVolunteerTags )
			{
				if ( item.getIDefaultFlag() == 1 )
				{
					// Each selected id gets a leading comma, and the first comma is removed below:
					// ids 3 and 7 give ",3,7" and then "3,7".
					traitType.append( "," );
					traitType.append( item.getId() );
				}
			}
			if ( traitType.length() > 0 )
			{
				traitType.deleteCharAt( 0 );
				param.put( "traitType", traitType.toString() );
			}
			// An empty ID field is sent as the not_fill_yet text instead of being left out.
			param.put( "idCode", TextUtils.isEmpty( edt_userId.getText().toString() ) ? getString( R.string.not_fill_yet ) : edt_userId.getText().toString() );
		}
		TelephonyManager tm = ( TelephonyManager ) getSystemService( Context.TELEPHONY_SERVICE );
		// The device ID is sent only when the telephony service exists and returns a non-empty
		// value.
		if ( tm != null && !TextUtils.isEmpty( tm.getDeviceId() ) )
		{
			param.put( "IMEI", tm.getDeviceId() );
		}
		executeRequest( "account/register.action", param, 0,
				new Response.Listener<APIResult>() {
					@Override
					public void onResponse( APIResult response ) {
						if ( response == null ) {
							btn_register.setClickable( true );
							SafeCloudApp.toast( R.string.data_null );
						} else {
							if ( response.state == 1 )
							{
								btn_register.setClickable( true );

								showInfoPopup( response.message, null );
							}
							else if ( response.state == 0 )
							{
								btn_register.setClickable( true );
								hideProgressPopup();
								showInfoPopup( response.message, null );
							}
							else if ( response.state == 2 )
							{
								// State 2 is the success path. The login name, password, login
								// info and time are stored, and the dynamic prefs are keyed by the
								// new account id before the cache is initialized.
								SafeCloudApp.toast( response.message );
								//用户登陆信息保存至缓存
								TopBannerActivity.setIsVisitor( false );
								PrefsUtils.setLoginedName( userphone );
								PrefsUtils.setLoginedPwd( pwd );
								SafeCloudApp.setMyLoginInfo( response.result );
								SafeCloudApp.setMyLoginTime( System.currentTimeMillis() );
								PrefsUtils.setDynamicPrefs( SafeCloudApp.getMyLoginInfo().getId() );
								SafeCloudApp.toast( R.string.initializing );
								// The main screen opens only after the cache reports success. On
								// failure the user stays here and sees the returned message, or a
								// network error if it is empty.
								SafeCloudApp.getmCache().init( new CacheInitializer.InitialListener<String>() {
									@Override
									public void onInitialSucceed( String response ) {
										btn_register.setClickable( true );
										L.i( "mainFrom", "5" );
										startActivity( new Intent( RegistActivity.this, MainActivity.class ) );
										finish();
									}

									@Override
									public void onInitialFailed( String response ) {
										btn_register.setClickable( true );
										showInfoPopup( TextUtils.isEmpty( response ) ? getString( R.string.network_failed ) : response, null );
									}
								} );
								// Returns without re-enabling the button; the cache callbacks do
								// that.
								return;
							}
							else
							{
								// Any other state only re-enables the button and shows no message.
								btn_register.setClickable( true );
							}
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse( VolleyError error ) {
						L.handleException( error );
						SafeCloudApp.toast( R.string.network_failed );
						btn_register.setClickable( true );
					}
				} );

	}

	/**
	 * Posts a what 1 message to handler about once a second while running is true. Any exception,
	 * such as an interrupt during the sleep, is ignored and the loop continues.
	 */
	public class MyThread implements Runnable {
		@Override
		public void run() {
			while ( running ) {
				try {

					Message msg = new Message();
					msg.what = 1;

					handler.sendMessage( msg );
					Thread.sleep( 1000 );
				} catch ( Exception e ) {
				}
			}
		}
	}
}
