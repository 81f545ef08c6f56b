/*
 * Shows one remote voice message: who sent it, when, and a button that plays it. onCreate reads
 * the sender id, the voice name (passed as optId) and the time from the intent. Every onResume
 * fetches the sender from the app cache; if one is found, setupView fills in the avatar, name and
 * date and wires up the play button. Playback is stopped whenever the screen stops.
 */
package com.melnevan.tianshui;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.melnevan.tianshui.adapter.MessageVoicePlayClickListener;
import com.melnevan.tianshui.cache.FileCache;
import com.melnevan.tianshui.http.HomeClient;
import com.melnevan.tianshui.model.CacheUserInfo;
import com.melnevan.tianshui.ui.CircleTransformation;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.Utils;
import com.squareup.picasso.Picasso;

/**
 * 远程语音详细页
 */
public class RemoteAudioDetailActivity extends TopBannerActivity {
    @InjectView(R.id.img_user_avatar)
    ImageView imgAvartar;
    @InjectView(R.id.txt_name)
    TextView txtName;
    @InjectView(R.id.txt_date)
    TextView txtDate;
    @InjectView(R.id.rl_voice)
    RelativeLayout rlVoice;
    @InjectView(R.id.txt_second)
    TextView txtSecond;
    @InjectView(R.id.iv_voice)
    ImageView imgVoice;
    /**
     * Intent extras, read once in onCreate; each is null if the caller did not set it.
     */
    private String userId, voiceName, time;
    /**
     * Set only when the cache returns a non-null user; the device row click reads its registration
     * type.
     */
    private CacheUserInfo userInfo;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        setActivityView( R.layout.activity_remote_audio_detail, R.string.remote_audio );
        super.onCreate( savedInstanceState );
        // Binds the annotated fields to this activity's views; setupView needs them before it can
        // fill anything.
        ButterKnife.inject( this );
        userId = getIntent().getStringExtra( "userId" );
        voiceName = getIntent().getStringExtra( "optId" );
        time = getIntent().getStringExtra( "time" );
        initView();
    }

    private void initView()
    {
        showLeftButton();
        setLeftButtonImage( R.drawable.back );
        setLeftClick( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                finish();
            }
        } );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs on every resume, so the user info is reloaded each time the screen returns. The
        // progress popup is hidden in the callback whatever comes back, and a null response leaves
        // the view unfilled.
        showProgressPopup();
        SafeCloudApp.getmCache().getCacheUserInfo( activity, userId, 1,
                new FileCache.UserInfoListener<CacheUserInfo>() {
                    @Override
                    public void onResponse( CacheUserInfo response )
                    {
                        hideProgressPopup();
                        if ( response != null )
                        {
                            userInfo = response;
                            setupView();
                        }
                    }
                } );
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Calls the listener's static stop so playback started here does not continue after the
        // screen stops.
        MessageVoicePlayClickListener.stopPlay();
    }

    @Override
    public void onClick( View v )
    {
        super.onClick( v );
        switch ( v.getId() ) {
            case R.id.rl_device_name:
                // Opens the sender's device details, passing the user id as friendId and the
                // cached registration type as regType.
                startActivity( new Intent( activity, DeviceDetailActivity.class ).putExtra( "friendId", userId ).putExtra( "regType", userInfo.getIRegType() ) );
                break;
        }
    }

    private void setupView()
    {
        if ( userInfo != null )
        {
            // A new play listener for the voice name is attached each time the view is filled,
            // replacing the previous one.
            imgVoice.setOnClickListener( new MessageVoicePlayClickListener( voiceName, imgVoice, activity ) );
            // A missing or empty time shows a blank date; otherwise the time is formatted with the
            // pattern yyyy-MM-dd HH:mm.
            if ( TextUtils.isEmpty( time ) )
                txtDate.setText( "" );
            else
                txtDate.setText( Utils.getStringDate( "yyyy-MM-dd HH:mm", time ) );
            if ( !TextUtils.isEmpty( userInfo.getCAvatar() ) )
            {
                // The avatar is requested and drawn at 86 dp square, converted to pixels, then
                // centre-cropped and made circular. The default avatar is shown while it loads and
                // if it fails.
                Picasso.with( this ).load( HomeClient.getImageUrl() + Utils.addLitSuffix( userInfo.getCAvatar(), Utils.dp2px( this, 86 ), Utils.dp2px( this, 86 ) ) )
                        .resize( Utils.dp2px( this, 86 ), Utils.dp2px( this, 86 ) ).centerCrop().placeholder( R.drawable.avatar_default ).error( R.drawable.avatar_default ).transform( new CircleTransformation() ).into( imgAvartar );
            }
            else
            {
                Picasso.with( this ).load( R.drawable.avatar_default ).into( imgAvartar );
            }
            txtName.setText( userInfo.getCName() );
            txtSecond.setVisibility( View.GONE );
            // The device row becomes clickable only once user info exists, and onClick needs that
            // info to read the registration type.
            findViewById( R.id.rl_device_name ).setClickable( true );
        }
    }

    /**
     * Queues a download of the file at the image base URL plus cHelpContent, saved under the same
     * relative name in the public external directory melnevan/safecloud/photo_cache.
     */
    private void startVoiceDownLoad( String cHelpContent )
    {
        DownloadManager downloadManager = ( DownloadManager ) getSystemService( DOWNLOAD_SERVICE );// 通过Activity间接访问系统服务
        String voiceUrl = HomeClient.getImageUrl() + cHelpContent;
        DownloadManager.Request request = new DownloadManager.Request( Uri.parse( voiceUrl ) ); // 设置目标文件下载地址
        request.setDestinationInExternalPublicDir( "melnevan/safecloud/photo_cache", cHelpContent );
        downloadManager.enqueue( request );// 将下载请求加入下载队列
    }

}
