/*
 * Shows one help request loaded by its id and lets the user act on it. The id comes from the "id"
 * intent extra in onCreate. On every resume the details are fetched from the server, stored in
 * helpDetail and drawn by setupView. setupView picks the title, the right-hand button, the
 * complaint link, the comment and star area and the answer button. It decides from whether the
 * current user created the request, whether they are its recipient, and the state and
 * appraisal-state strings. The answer button sends an accept request, adds the requester as a chat
 * contact and opens a chat, logging in to the chat server first if needed, then closes this
 * screen.
 */
package com.melnevan.tianshui;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.Request;
import com.android.volley.Response;
import com.melnevan.tianshui.adapter.MicroPowerVoicePlayClickListener;
import com.melnevan.tianshui.cache.FileCache;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.http.HomeClient;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.model.AcceptHelp;
import com.melnevan.tianshui.model.CacheUserInfo;
import com.melnevan.tianshui.model.HelpDetail;
import com.melnevan.tianshui.ui.CircleTransformation;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.Utils;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chatuidemo.domain.User;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;
import java.util.Map;

public class MicroPowerHelpDetailActivity extends TopBannerActivity {
    @InjectView(R.id.img_avatar)
    ImageView imgAvartar;
    @InjectView(R.id.txt_name)
    TextView txtName;
    @InjectView(R.id.txt_date)
    TextView txtDate;
    @InjectView(R.id.txt_tag)
    TextView txtTag;
    @InjectView(R.id.rl_voice)
    RelativeLayout rlVoice;
    @InjectView(R.id.txt_second)
    TextView txtSecond;
    @InjectView(R.id.iv_voice)
    ImageView imgVoice;
    @InjectView(R.id.txt_content)
    TextView txtContent;
    @InjectView(R.id.rl_comment)
    RelativeLayout rlComment;
    @InjectView(R.id.txt_comment)
    TextView txtComment;
    @InjectView(R.id.txt_comment_title)
    TextView txtCommentTitle;
    @InjectView(R.id.txt_start_comment)
    TextView txtStartComment;
    @InjectView(R.id.txt_answer)
    TextView txtAnswer;

    @InjectView(R.id.ll_stars)
    LinearLayout llStars;
    @InjectView(R.id.imgStar1)
    ImageView star1;
    @InjectView(R.id.imgStar2)
    ImageView star2;
    @InjectView(R.id.imgStar3)
    ImageView star3;
    @InjectView(R.id.imgStar4)
    ImageView star4;
    @InjectView(R.id.imgStar5)
    ImageView star5;

    @InjectView(R.id.txt_complain)
    TextView txtComplain;
    /**
     * Stays null until the first detail response parses. The start-comment and answer handlers
     * check it, so taps before loading do nothing. The other handlers are only attached inside
     * setupView once it is set.
     */
    HelpDetail helpDetail;
    /**
     * Request id from the launching intent, sent as helpId by the detail request in onResume.
     */
    private String id;

    /**
     * Star view ids in display order, so index i is star i+1. For example, a score of 3 lights
     * indices 0 to 2 and leaves 3 and 4 idle.
     */
    private int[] starArray = new int[]{R.id.imgStar1, R.id.imgStar2, R.id.imgStar3, R.id.imgStar4, R.id.imgStar5};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout and title resource are handed to the base class before its onCreate runs.
        // Keep this call ahead of super.onCreate.
        setActivityView(R.layout.activity_micro_power_help_detail,
                R.string.help_detail);
        super.onCreate(savedInstanceState);
        // Injection needs the content view in place, and initView needs the injected fields. So it
        // sits after super.onCreate and before initView.
        ButterKnife.inject(this);
        id = getIntent().getStringExtra("id");
        initView();
    }

    private void initView() {
        showLeftButton();
        setLeftButtonImage(R.drawable.back);
        setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops any voice clip that is playing before leaving, so playback does not go on
                // after the screen closes.
                MicroPowerVoicePlayClickListener.stopPlay();
                finish();
            }
        });

        txtStartComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (helpDetail != null) {
                    // Opens the evaluation screen for this request, passing its id as helpId.
                    startActivity(new Intent(activity, MicroPowerEvaluation.class).putExtra("helpId", helpDetail.getId()));
                }
            }
        });
        txtAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (helpDetail != null) {
                    showProgressPopup();
                    // NO_CACHE makes each accept request go to the server rather than being served
                    // from a stored reply.
                    executeRequest("microPower/acceptHelp.action",
                            new ApiParams().with("helpId", helpDetail.getId()), CacheType.NO_CACHE,
                            new Response.Listener<APIResult>() {
                                @Override
                                public void onResponse(APIResult response) {
                                    hideProgressPopup();
                                    // A null response shows a data_null toast. States 1 and 0 only
                                    // show the server's message. Any other state is treated as
                                    // success.
                                    if (response == null) {
                                        SafeCloudApp.toast(R.string.data_null);
                                    } else if (response.state == 1) {
                                        SafeCloudApp.toast(response.message);
                                    } else if (response.state == 0) {
                                        hideProgressPopup();
                                        SafeCloudApp.toast(response.message);
                                    } else {
                                        SafeCloudApp.toast(response.message);
                                        // The result string is parsed into an AcceptHelp. If that
                                        // yields null, no contact or chat is set up, but the
                                        // screen still finishes below.
                                        final AcceptHelp acceptHelp = JSONObject.parseObject(response.result, AcceptHelp.class);
                                        if (acceptHelp != null) {
                                            // Builds a contact from the requester's chat id,
                                            // avatar and name. It is stored in the app's shared
                                            // contact map under that chat id, replacing any entry
                                            // already held for the same id, so the chat screen can
                                            // show the requester.
                                            User user = new User();
                                            user.setUsername(acceptHelp.getEasemobId());
                                            user.setAvatar(acceptHelp.getCAvatar());
                                            user.setNick(acceptHelp.getCName());
                                            Map<String, User> list = SafeCloudApp.getInstance().getContactList();
                                            list.put(acceptHelp.getEasemobId(), user);
                                            if (EMChatManager.getInstance().isConnected()) {
                                                // Already connected to the chat server, so the
                                                // one-to-one chat opens at once. It uses chatType 1
                                                // and the requester's chat id as userId.
                                                startActivity(new Intent(activity,
                                                        EaseChatGroupAppActivity.class)
                                                        .putExtra("chatType", 1)
                                                        .putExtra("userId",acceptHelp.getEasemobId()));
                                            } else {

                                                // Logging in needs both the stored user name and
                                                // password. Without either, an info popup is shown
                                                // and the return skips the finish() below, leaving
                                                // this screen open.
                                                if (TextUtils.isEmpty(SafeCloudApp.getInstance().getUserName())
                                                        || TextUtils.isEmpty(SafeCloudApp.getInstance().getPassword())) {
                                                    showInfoPopup(getString(R.string.dont_have_hx_id), null);
                                                    return;
                                                }
                                                // 调用sdk登陆方法登陆聊天服务器
                                                EMChatManager.getInstance().login(SafeCloudApp.getInstance().getUserName(), SafeCloudApp.getInstance().getPassword(), new EMCallBack() {
                                                    @Override
                                                    public void onSuccess() {

                                                        // A failed nickname update is only logged; the chat
                                                        // still opens after a successful login.
                                                        boolean updatenick = EMChatManager.getInstance().updateCurrentUserNick(
                                                                SafeCloudApp.currentUserNick.trim());
                                                        if (!updatenick) {
                                                            Log.e("LoginActivity", "update current user nick fail");
                                                        }
                                                        runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                startActivity(new Intent(activity,
                                                                        EaseChatGroupAppActivity.class)
                                                                        .putExtra("chatType", 1)
                                                                        .putExtra("userId",acceptHelp.getEasemobId()));
                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public void onProgress(int progress, String status) {

                                                    }

                                                    @Override
                                                    public void onError(final int code, final String message) {

                                                        // On login failure the progress popup is hidden and
                                                        // a toast shows the failure text followed by the
                                                        // server's message.
                                                        runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                hideProgressPopup();
                                                                Toast.makeText(getApplicationContext(),
                                                                        getString(R.string.Login_failed) + message,
                                                                        Toast.LENGTH_SHORT).show();
                                                            }
                                                        });
                                                    }
                                                });
                                            }

                                        }
                                        // Reached for every success state: when the chat opened
                                        // directly, when login was only started and has not
                                        // finished yet, and when parsing gave null. Only the
                                        // missing-credentials branch returns before it.
                                        finish();
                                    }
                                }
                            });
                }
            }
        });
    }

    private void playVoice() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not just at creation, so coming back from the evaluation or
        // complaint screens redraws with fresh data. FORCE_REFRESH asks for fresh server data
        // instead of cached data.
        executeRequest("microPower/findHelpDetailsById.action", new ApiParams()
                        .with("helpId", id),
                CacheType.FORCE_REFRESH, new Response.Listener<APIResult>() {
                    @Override
                    public void onResponse(APIResult response) {
                        hideProgressPopup();
                        // Same outcome rules as the accept request: null, state 1 and state 0 only
                        // toast; any other state carries the details.
                        if (response == null) {
                            SafeCloudApp.toast(R.string.data_null);
                        } else if (response.state == 1) {
                            SafeCloudApp.toast(response.message);
                        } else if (response.state == 0) {
                            hideProgressPopup();
                            SafeCloudApp.toast(response.message);
                        } else {
                            SafeCloudApp.toast(response.message);
                            // Each successful response replaces helpDetail before the redraw. If
                            // parsing gives null, setupView does nothing and the views keep what
                            // they showed before.
                            helpDetail = JSONObject.parseObject(
                                    response.result,
                                    HelpDetail.class);
                            setupView();
                        }
                    }


                }
        );
    }

    /**
     * Redraws the whole screen from helpDetail. Because it runs after every resume, the code first
     * resets the buttons it may show and then turns on only what the current role and state allow.
     * Nothing happens while helpDetail is null.
     */
    private void setupView() {
        if (helpDetail != null) {
            showRightText();
            // The right-hand text button depends on whether the request's author is already a
            // friend: friends get a detail link, others get an add-friend action.
            if (Utils.isFriend(helpDetail.getUserId())) {
                setRightText(R.string.frend_detail);
                setRightClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MicroPowerVoicePlayClickListener.stopPlay();
                        // Opens the author's detail screen, passing the author's user id as
                        // friendId.
                        startActivity(new Intent(activity, AppDetailActivity.class).putExtra("friendId", helpDetail.getUserId()));
                    }
                });
            } else {
                setRightText(R.string.add_friend);
                setRightClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MicroPowerVoicePlayClickListener.stopPlay();
                        showProgressPopup();
                        // Fetches the author's user info through the app's cache. Only the first
                        // entry is passed on, as JSON, to the confirm screen with type
                        // "confirmInfo". A null or empty list just hides the progress popup and
                        // opens nothing.
                        SafeCloudApp.getmCache().refreshCacheUserInfo(helpDetail.getUserId(),
                                new FileCache.UserInfoListener<List<CacheUserInfo>>() {
                                    @Override
                                    public void onResponse(List<CacheUserInfo> response) {
                                        hideProgressPopup();
                                        if (response != null && response.size() > 0) {
                                            Intent intent = new Intent(activity,
                                                    FriendConfirmActivity.class);
                                            intent.putExtra("userInfo", JSON.toJSONString(response.get(0)));
                                            intent.putExtra("type", "confirmInfo");
                                            startActivity(intent);
                                        }
                                    }
                                });
                    }
                });
            }
            // Both action buttons are hidden first. The branches below re-show only the one that
            // applies, so a state seen on an earlier resume does not leave a stale button showing.
            txtStartComment.setVisibility(View.GONE);
            txtAnswer.setVisibility(View.GONE);

            // The voice listener gets the detail and this image view, so tapping the icon plays
            // this request's clip.
            imgVoice.setOnClickListener(new MicroPowerVoicePlayClickListener(helpDetail, imgVoice, activity));

            // The help time is shown in the "yyyy-MM-dd HH:mm" pattern.
            txtDate.setText(Utils.getStringDate("yyyy-MM-dd HH:mm", helpDetail.getHelpTime()));

            txtContent.setText(helpDetail.getCHelpContent());
            // With an avatar path, the URL is the image base plus the path with a size suffix for
            // 70dp by 70dp converted to pixels. The image is cropped to a circle, with the default
            // avatar shown while loading and on error. Without a path, the default drawable is
            // loaded with no circle crop.
            if (!TextUtils.isEmpty(helpDetail.getCAvatar()))
                Picasso.with(this)
                        .load(HomeClient.getImageUrl()
                                + Utils.addLitSuffix(helpDetail.getCAvatar(), Utils.dp2px(this, 70), Utils.dp2px(this, 70)))
                        .placeholder(R.drawable.avatar_default)
                        .error(R.drawable.avatar_default)
                        .transform(new CircleTransformation()).into(imgAvartar);
            else
                Picasso.with(this).load(R.drawable.avatar_default).into(imgAvartar);

            txtName.setText(helpDetail.getCName());
            txtTag.setText(helpDetail.getCTraitName());

            // Content type 2 means voice. The voice bar is shown, the text is hidden, and the
            // length is followed by a double-quote mark, so 15 shows as 15". In this case
            // getCHelpContent holds the audio path, used for both the local file and the download
            // URL. Any other type shows the text instead.
            if (helpDetail.getIHelpContentType() == 2) {
                rlVoice.setVisibility(View.VISIBLE);
                txtSecond.setText(helpDetail.getIVoiceTime() + "\"");
                txtContent.setVisibility(View.GONE);
                File image = new File(Utils.getVoiceLocalUrl(helpDetail.getCHelpContent()));
                // A download starts only when the local copy is missing, so a clip already on disk
                // is not fetched again.
                if (!image.exists()) {
                    startVoiceDownLoad(helpDetail.getCHelpContent());
                }

            } else {
                rlVoice.setVisibility(View.GONE);
                txtContent.setVisibility(View.VISIBLE);
            }
            // This branch is for the current user's own request. In state "1" it shows the
            // complaint link and the comment area. State "2" and all other states leave these
            // views as they were set above.
            if (helpDetail.getICreater().equals(getMyInfo().getId())) {
                setTitle(R.string.help_me_detail);
                if (helpDetail.getState().equals("1")) {

                    if (TextUtils.isEmpty(helpDetail.getCComplaint())) {
                        // INVISIBLE rather than GONE keeps the complaint link's space in the
                        // layout while hiding it.
                        txtComplain.setVisibility(View.INVISIBLE);
                    } else {
                        txtComplain.setVisibility(View.VISIBLE);
                        txtComplain.setText(R.string.check_complain);
                        txtComplain.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(new Intent(activity, MicroPowerCheckComplainActivity.class).putExtra("content", helpDetail.getCComplaint()));
                            }
                        });
                    }
                    // Appraisal state "1" means a comment exists. The comment text, its title and
                    // the stars are shown, and the start-comment button stays hidden. Otherwise
                    // the start-comment button is offered and the comment area is hidden.
                    if (helpDetail.getAppraisalState().equals("1")) {
                        txtStartComment.setVisibility(View.GONE);
                        rlComment.setVisibility(View.VISIBLE);
                        llStars.setVisibility(View.VISIBLE);

                        txtComment.setVisibility(View.VISIBLE);
                        txtCommentTitle.setVisibility(View.VISIBLE);
                        txtCommentTitle.setText(R.string.has_commented_him);
                        txtComment.setText(helpDetail.getCComment());
                        // Star i is lit when i is below the score. For example, a score of 0
                        // leaves all five idle, and any score of 5 or more lights all five.
                        for (int i = 0; i < starArray.length; i++) {
                            if (i < helpDetail.getIScore()) {
                                ((ImageView) findViewById(starArray[i])).setImageResource(R.drawable.star_selected);
                            } else {
                                ((ImageView) findViewById(starArray[i])).setImageResource(R.drawable.star_idle);
                            }
                        }
                    } else {
                        txtStartComment.setVisibility(View.VISIBLE);
                        rlComment.setVisibility(View.GONE);
                    }
                } else if (helpDetail.getState().equals("2")) {


                }
            } else {
                // This branch is for someone else's request. Whether the current user is its
                // recipient controls the complaint link and which comment view is shown.
                setTitle(R.string.help_ta_detail);


                // A null recipient is checked first, so a request with nobody assigned counts as
                // not mine. The recipient can file a complaint when none exists, or view the
                // existing one.
                if (helpDetail.getCRecipient() != null && helpDetail.getCRecipient().equals(getMyInfo().getId())) {

                    if (TextUtils.isEmpty(helpDetail.getCComplaint())) {
                        txtComplain.setVisibility(View.VISIBLE);
                        txtComplain.setText(R.string.i_wana_complain);
                        txtComplain.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opens the complaint form for this request, passing its id as
                                // helpId.
                                startActivity(new Intent(activity, MicroPowerComplainActivity.class).putExtra("helpId", helpDetail.getId()));
                            }
                        });
                    } else {
                        txtComplain.setVisibility(View.VISIBLE);
                        txtComplain.setText(R.string.check_complain);
                        txtComplain.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(new Intent(activity, MicroPowerCheckComplainActivity.class).putExtra("content", helpDetail.getCComplaint()));
                            }
                        });
                    }

                } else {
                    txtComplain.setVisibility(View.GONE);
                }
                txtStartComment.setVisibility(View.GONE);
                // State "1": for the recipient, the comment area shows either the comment and
                // stars or a title saying no comment was left. For anyone else, a disabled
                // "already answered" label appears.
                if (helpDetail.getState().equals("1")) {
                    if (helpDetail.getCRecipient() != null && helpDetail.getCRecipient().equals(getMyInfo().getId())) {

                        if (helpDetail.getAppraisalState().equals("1")) {
                            rlComment.setVisibility(View.VISIBLE);
                            txtComment.setVisibility(View.VISIBLE);
                            txtCommentTitle.setVisibility(View.VISIBLE);

                            llStars.setVisibility(View.VISIBLE);
                            txtCommentTitle.setText(R.string.comment_to_me);
                            txtComment.setText(helpDetail.getCComment());
                            for (int i = 0; i < starArray.length; i++) {
                                if (i < helpDetail.getIScore()) {
                                    ((ImageView) findViewById(starArray[i])).setImageResource(R.drawable.star_selected);
                                } else {
                                    ((ImageView) findViewById(starArray[i])).setImageResource(R.drawable.star_idle);
                                }
                            }
                        } else {
                            rlComment.setVisibility(View.VISIBLE);
                            // Without a comment, only the title stays visible; the stars and
                            // comment text are hidden.
                            llStars.setVisibility(View.GONE);
                            txtComment.setVisibility(View.GONE);
                            txtCommentTitle.setVisibility(View.VISIBLE);
                            txtCommentTitle.setText(R.string.not_comment_to_me);
                        }
                    } else {
                        // These later settings override the complaint visibility set above for
                        // this case.
                        txtComplain.setVisibility(View.INVISIBLE);
                        rlComment.setVisibility(View.GONE);
                        txtAnswer.setVisibility(View.VISIBLE);
                        txtAnswer.setEnabled(false);
                        txtAnswer.setText(R.string.has_been_answer);
                    }
                } else if (helpDetail.getState().equals("2")) {
                    // State "2" is the only case that shows the answer button enabled. A tap on it
                    // runs the accept flow set up in initView. The complaint link is made
                    // INVISIBLE here even if the recipient branch above had shown it.
                    txtComplain.setVisibility(View.INVISIBLE);
                    rlComment.setVisibility(View.GONE);
                    txtAnswer.setVisibility(View.VISIBLE);
                    txtAnswer.setEnabled(true);
                    txtAnswer.setText(R.string.go_help);
                } else {
                    // Any state other than "1" or "2" shows the answer button disabled with the
                    // invalid label.
                    txtComplain.setVisibility(View.INVISIBLE);
                    rlComment.setVisibility(View.GONE);
                    txtAnswer.setVisibility(View.VISIBLE);
                    txtAnswer.setEnabled(false);
                    txtAnswer.setText(R.string.invalid);
                }
            }

        }

    }

    private static final String VOICE_TAG = "JHDAZMMZVZYTFBWOPUWYJOFYWMKIHADH";

    /**
     * Hands the download to the system DownloadManager and returns at once without tracking
     * completion. The source URL is the image base plus the content path. The destination is the
     * same local path that setupView checks, so once the file is written later loads skip the
     * download.
     */
    private void startVoiceDownLoad(String cHelpContent) {
        DownloadManager mDownloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        String voiceUrl = HomeClient.getImageUrl() + cHelpContent;
        DownloadManager.Request mRequest = new DownloadManager.Request(Uri.parse(voiceUrl));
        mRequest.setDestinationUri(Uri.fromFile(new File(Utils.getVoiceLocalUrl(cHelpContent))));
        mDownloadManager.enqueue(mRequest);
    }
}
