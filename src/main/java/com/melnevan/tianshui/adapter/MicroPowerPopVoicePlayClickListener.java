/*
 * Plays a voice clip when its icon is tapped, or shows a toast and downloads the clip first when
 * no local copy exists. It uses the pop_voice drawables for both the idle frame and the animation.
 * The player, isPlaying and currentPlayListener are static, so all instances share one clip at a
 * time, and a tap on any icon stops it. playVoice routes audio by the chat speaker option and
 * starts playback and the animation, and stopPlayVoice reverses both and restores normal audio
 * mode. On a playback error, playVoice resets the player, flag and audio mode itself without
 * calling stopPlayVoice.
 */
package com.melnevan.tianshui.adapter;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.melnevan.tianshui.R;
import com.melnevan.tianshui.SafeCloudApp;
import com.melnevan.tianshui.http.HomeClient;
import com.melnevan.tianshui.utils.Utils;
import com.easemob.chat.EMChatManager;

import java.io.File;

public class MicroPowerPopVoicePlayClickListener implements View.OnClickListener{
    String voiceUrl;
    /**
     * Shared across instances. Each playVoice call replaces it, and completion or an error sets it
     * back to null.
     */
    private static MediaPlayer mediaPlayer = null;
    ImageView voiceIconView;

    private AnimationDrawable voiceAnimation = null;
    Activity activity;

    /**
     * True only between the start of playback and stopPlayVoice. onClick uses it to choose between
     * stopping and playing.
     */
    public static boolean isPlaying = false;
    public static MicroPowerPopVoicePlayClickListener currentPlayListener = null;
    /**
     * Kept per instance so that repeated taps while the file is missing enqueue a single download.
     * It is cleared only once the file is found and played.
     */
    private boolean isDownLoading = false;

    public MicroPowerPopVoicePlayClickListener(String message, ImageView v, Activity activity) {
        voiceUrl = message;
        voiceIconView = v;
        this.activity = activity;
    }

    public static void stopPlay() {
        if (currentPlayListener != null) {
            currentPlayListener.stopPlayVoice();
        }
    }
    public void stopPlayVoice() {
        // stop play voice
        if(voiceAnimation != null) {
            voiceAnimation.stop();
            voiceIconView.setImageResource(R.drawable.pop_voice_playing_4);
        }
        // Checking isPlaying skips stop and release when nothing was started.
        if (mediaPlayer != null && isPlaying) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);

        isPlaying = false;

    }

    public void playVoice(String filePath) {
        if (!(new File(filePath).exists())) {
            return;
        }
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        mediaPlayer = new MediaPlayer();
        // The speaker option selects the loudspeaker with the ring stream. Otherwise in-call mode
        // and the voice-call stream send output to the earpiece.
        if(EMChatManager.getInstance().getChatOptions().getUseSpeaker()){
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
        }else{
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        }

        try {
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Releasing and nulling first means the stopPlayVoice call below sees no
                    // player and only resets the icon, the flag and the audio mode.
                    mediaPlayer.release();
                    mediaPlayer = null;
                    stopPlayVoice(); // stop animation
                }

            });
            // Set before start() so that a tap during playback reaches this instance's
            // stopPlayVoice.
            isPlaying = true;
            currentPlayListener = this;
            mediaPlayer.start();
            showAnimation();

        } catch (Exception e) {
            // The error path clears the player, isPlaying and the audio mode here. It skips
            // stopPlayVoice, so no icon reset happens on this path.
            e.printStackTrace();
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            isPlaying = false;
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }
    // show the voice playing animation
    private void showAnimation() {
        voiceIconView.setImageResource(R.anim.pop_voice_from_icon);
        // The cast relies on the resource just set being an animation list.
        voiceAnimation = (AnimationDrawable) voiceIconView.getDrawable();
        voiceAnimation.start();
    }

    @Override
    public void onClick(View v) {
        activity.getResources().getString(R.string.Is_download_voice_click_later);
        if (isPlaying) {
            // Any tap during playback only stops the current clip, so starting one takes a further
            // tap.
            currentPlayListener.stopPlayVoice();
        } else { // not in playing state
            // This path is also the download destination, so a completed download plays on the
            // next tap.
            File file = new File(Utils.getVoiceLocalUrl(voiceUrl));
            if (file.exists() && file.isFile()) {
                playVoice(Utils.getVoiceLocalUrl(voiceUrl));
                isDownLoading = false;
            } else {
                SafeCloudApp.toast(R.string.is_downloading);
                if (!isDownLoading) {
                    isDownLoading = true;
                    startVoiceDownLoad(voiceUrl);
                }

            }

        }
    }

    private void startVoiceDownLoad(String fileName) {
        DownloadManager downloadManager = (DownloadManager) activity
                .getSystemService(Context.DOWNLOAD_SERVICE);
        // The download URL is HomeClient's image base plus the file name, unlike the audio base
        // used by the chat voice listener.
        String voiceUrl = HomeClient.getImageUrl() + fileName;

        DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse(voiceUrl));

        // Writing to the getVoiceLocalUrl path is what lets onClick find the file once the
        // download finishes.
        request.setDestinationUri(Uri.fromFile(new File(Utils.getVoiceLocalUrl(fileName))));
        downloadManager.enqueue(request);
    }
}
