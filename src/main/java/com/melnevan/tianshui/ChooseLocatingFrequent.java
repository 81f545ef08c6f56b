/*
 * Lets the user switch a device between two locating modes, shown as two selectable rows. On each
 * resume the device's current interval is fetched by id and the matching row is marked. A tap on
 * the other row asks for confirmation, then requests an SMS text from the server, sends it from
 * the phone to the number passed in as cTel, reports the new mode back to the server and closes
 * the screen. The interval field, set by the status reply, decides which taps start a switch at
 * all.
 */
package com.melnevan.tianshui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.model.DeviceStatus;
import com.melnevan.tianshui.model.SmsContent;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.L;

public class ChooseLocatingFrequent extends TopBannerActivity {

  @InjectView(R.id.rl_safe_mode)
  RelativeLayout rlSafeMode;
  @InjectView(R.id.rl_save_mode)
  RelativeLayout rlSaveMode;
  /**
   * Device id from the intent extra "id"; it is sent under the key "id" to the status and update
   * calls but under "deviceId" to getSMSCode.
   */
  String id;
  /**
   * Stays 0 until the status reply arrives, so before that both rows react to taps (0 differs from
   * both 60 and 900).
   */
  int interval ;
  /**
   * Number the mode-change SMS is sent to, read from the intent extra "cTel"; it is null if the
   * extra is absent.
   */
  String cTel;
  private final static String SENT = "sms_sent";
  private final static String DELIVERED = "sms_delivered";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The layout and title are handed to the base activity before its onCreate runs.
    setActivityView(R.layout.activity_choose_locating_frequent, R.string.title_activity_choose_locating_frequent);
    super.onCreate(savedInstanceState);
    id = this.getIntent().getStringExtra("id");
    cTel = this.getIntent().getStringExtra("cTel");
    // Must run before initView, which sets click listeners on the injected rows; without it they
    // would still be null.
    ButterKnife.inject(this);
    initView();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Issued on every resume, so coming back to this screen refreshes the selection from the
    // server.
    executeRequest("device/findDeviceStatus.action", new ApiParams().with("id",id), 0, new Response.Listener<APIResult>() {

      @Override
      public void onResponse(APIResult apiResult) {
        // State 2 is the success case, whose result field holds the DeviceStatus JSON.
        if (apiResult.state == 2) {
          DeviceStatus result = JSON.parseObject(apiResult.result, DeviceStatus.class);
          interval = result.getInterval();
          // Example: an interval of 900 marks the save-mode row; 60, or any other value such as
          // 300, marks the safe-mode row.
          if(interval != 900)
          {
            rlSafeMode.setSelected(true);
          }else{
            rlSaveMode.setSelected(true);
          }
        } else if (apiResult.state == 1) {
          // A failure is only shown in place when requestTime is later than getMyLoginTime();
          // otherwise the message is toasted and the screen closes.
          if (requestTime > getMyLoginTime()) {
            // Code 100 shows the relogin notice instead of the server message.
            if (apiResult.code == 100) {
              showInfoPopup(getString(R.string.your_need_to_relogin), null);
              // The 2000 ms delay leaves the notice visible before the stored login is cleared,
              // the login screen is opened and this screen is finished.
              new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                  MainActivity.clearLoginInfo();
                  Intent intent = new Intent(getApplication(), LoginActivity.class);
                  startActivity(intent);
                  finish();
                }
              }, 2000);

            } else {
              showInfoPopup(apiResult.message, null);
            }
          } else {
            SafeCloudApp.toast(apiResult.message);
            finish();
          }
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError volleyError) {
        // Without a status there is nothing to show, so a network error closes the screen after
        // logging and a toast.
        L.handleException(volleyError);
        SafeCloudApp.toast(R.string.network_failed);
        finish();
      }
    });
  }

  /**
   * Wires the back button and the two row handlers; both rows follow the same confirm, SMS and
   * update sequence with different values.
   */
  private void initView() {
    showLeftButton();
    setLeftButtonImage(R.drawable.back);
    setLeftClick(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });
    rlSafeMode.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Tapping the safe row does nothing when the interval is already 60; with 900, 300 or the
        // initial 0 the switch proceeds.
        if(interval != 60)
        {
          // The text message is only tried when the phone has a radio type and a ready SIM;
          // otherwise the user is told SMS cannot be sent.
          if(((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() != TelephonyManager.PHONE_TYPE_NONE &&
                  ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSimState() == TelephonyManager.SIM_STATE_READY ){
            // The mode only changes after the confirm button of this two-button popup is pressed.
            showInfoTwoBtnPopup(getString(R.string.pls_confirm_switch_to_safe_mode),
                    getString(R.string.locating_frequent_setting), new View.OnClickListener() {
                      @Override
                      public void onClick(View v) {
                        // The rows are marked as soon as the user confirms, before the server
                        // answers.
                        rlSafeMode.setSelected(true);
                        rlSaveMode.setSelected(false);
                        hideInfoTwoBtnPopup();
                        // The progress popup is hidden at the start of both the success and the
                        // error listener.
                        showProgressPopup();

                        // Asks for the SMS text for type "2" and time "60" for this device.
                        executeRequest("model/getSMSCode.action", new ApiParams()
                                .with("type", "2")
                                .with("time", "60")
                                .with("deviceId", id), 0,
                                new Response.Listener<APIResult>() {

                                  @Override
                                  public void onResponse(APIResult apiResult) {
                                    hideProgressPopup();
                                    // A null result shows the data_null popup and leaves the
                                    // screen open.
                                    if(apiResult == null)
                                    {
                                      showInfoPopup(getString(R.string.data_null),null );
                                    }else{
                                      // For state 0 the message popup's button handler closes the
                                      // screen.
                                      if(apiResult.state == 0)
                                      {
                                        showInfoPopup(apiResult.message,null,new View.OnClickListener() {
                                          @Override
                                          public void onClick(View view) {
                                            finish();

                                          }
                                        },false);
                                      }else if(apiResult.state == 2){
                                        // The result is parsed as SmsContent and its getSMS() text
                                        // becomes the message body.
                                        SmsContent temp = JSONObject.parseObject(apiResult.result, SmsContent.class);
                                        String smsContent = temp.getSMS();
                                        SmsManager smsManager = SmsManager.getDefault();

                                        // Sent as a single text from the default SmsManager with
                                        // no sent or delivery intents, so no outcome of the send
                                        // is reported here.
                                        smsManager.sendTextMessage(cTel, null, smsContent, null, null);

                                        // Reports the same type and time to the server, keyed by
                                        // "id"; the listener finishes the screen whatever the
                                        // reply contains.
                                        executeRequest("model/updateModel.action", new ApiParams()
                                                .with("type", "2")
                                                .with("time", "60")
                                                .with("id", id), 0,
                                                new Response.Listener<APIResult>() {

                                                  @Override
                                                  public void onResponse(APIResult apiResult) {
                                                    finish();
                                                  }
                                                });


                                      } else if (apiResult.state == 1) {
                                        // Mirrors the status-reply handling, except that a reply
                                        // not newer than the login shows nothing and leaves the
                                        // screen open.
                                        if (requestTime > getMyLoginTime()) {
                                          if (apiResult.code == 100) {
                                            showInfoPopup(getString(R.string.your_need_to_relogin), null);
                                            new Handler().postDelayed(new Runnable() {
                                              @Override
                                              public void run() {
                                                MainActivity.clearLoginInfo();
                                                Intent intent = new Intent(getApplication(),
                                                        LoginActivity.class);
                                                startActivity(intent);
                                                finish();
                                              }
                                            }, 2000);

                                          } else {
                                            showInfoPopup(apiResult.message, null);
                                          }
                                        }
                                      } else {
                                        // Any other state just shows the server message.
                                        showInfoPopup(apiResult.message, null);
                                      }
                                    }
                                  }
                                }, new Response.ErrorListener() {
                          @Override
                          public void onErrorResponse(VolleyError volleyError) {
                            // On a network failure the screen stays open, so the user can tap the
                            // row again.
                            L.handleException(volleyError);
                            hideProgressPopup();
                            SafeCloudApp.toast(R.string.network_failed);
                          }
                        });
                      }
                    }
            );
          }else{
            showInfoPopup(getString(R.string.your_device_cant_send_sms),null);
          }
        }
      }
    });
    // The save row mirrors the safe row, with 900 in place of 60 both in its guard and in the
    // request values.
    rlSaveMode.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Example: an interval of 900 ignores the tap, while 60 or the initial 0 leads to the
        // confirmation popup.
        if(interval != 900)
        {
          if(((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() != TelephonyManager.PHONE_TYPE_NONE &&
                  ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSimState() == TelephonyManager.SIM_STATE_READY ){
            showInfoTwoBtnPopup(getString(R.string.pls_confirm_switch_to_safe_mode),
                    getString(R.string.locating_frequent_setting), new View.OnClickListener() {
                      @Override
                      public void onClick(View v) {
                        // The selection is the reverse of the safe-row handler.
                        rlSafeMode.setSelected(false);
                        rlSaveMode.setSelected(true);
                        hideInfoTwoBtnPopup();
                        showProgressPopup();

                        // Same SMS-code request as the safe row but with time "900".
                        executeRequest("model/getSMSCode.action", new ApiParams()
                                .with("type", "2")
                                .with("time", "900")
                                .with("deviceId",id), 0,
                                new Response.Listener<APIResult>() {

                                  @Override
                                  public void onResponse(APIResult apiResult) {
                                    hideProgressPopup();
                                    if(apiResult == null)
                                    {
                                      showInfoPopup(getString(R.string.data_null),null );
                                    }else{
                                      if(apiResult.state == 0)
                                      {
                                        showInfoPopup(apiResult.message,null,new View.OnClickListener() {
                                          @Override
                                          public void onClick(View view) {
                                            finish();

                                          }
                                        },false);
                                      }else if(apiResult.state == 2){
                                        SmsContent temp = JSONObject.parseObject(apiResult.result, SmsContent.class);
                                        String smsContent = temp.getSMS();
                                        SmsManager smsManager = SmsManager.getDefault();
                                        // The SMS goes to cTel before the server is told of the
                                        // new mode, and the update runs right after the send call
                                        // returns.
                                        smsManager.sendTextMessage(cTel, null, smsContent, null, null);
                                        executeRequest("model/updateModel.action", new ApiParams()
                                                .with("type", "2")
                                                .with("time", "900")
                                                .with("id", id), 0,
                                                new Response.Listener<APIResult>() {

                                                  @Override
                                                  public void onResponse(APIResult apiResult) {
                                                    finish();
                                                  }
                                                });
                                      } else if (apiResult.state == 1) {
                                        if (requestTime > getMyLoginTime()) {
                                          if (apiResult.code == 100) {
                                            showInfoPopup(getString(R.string.your_need_to_relogin), null);
                                            new Handler().postDelayed(new Runnable() {
                                              @Override
                                              public void run() {
                                                MainActivity.clearLoginInfo();
                                                Intent intent = new Intent(getApplication(),
                                                        LoginActivity.class);
                                                startActivity(intent);
                                                finish();
                                              }
                                            }, 2000);

                                          } else {
                                            showInfoPopup(apiResult.message, null);
                                          }
                                        }
                                      } else {
                                        showInfoPopup(apiResult.message, null);
                                      }
                                    }
                                  }
                                }, new Response.ErrorListener() {
                          @Override
                          public void onErrorResponse(VolleyError volleyError) {
                            // As with the safe row, the failure is logged and toasted and the
                            // screen stays open.
                            L.handleException(volleyError);
                            hideProgressPopup();
                            SafeCloudApp.toast(R.string.network_failed);
                          }
                        });
                      }
                    }
            );
          }else{
            showInfoPopup(getString(R.string.your_device_cant_send_sms),null);
          }
        }
      }
    });
  }
}
