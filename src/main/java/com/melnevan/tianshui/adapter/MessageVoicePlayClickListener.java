/*
 * Plays a chat voice clip when its icon is tapped. onClick either stops whatever clip is playing,
 * plays the local copy, or shows a toast and queues a download when no local copy exists.
 * playVoice starts the player and the icon animation, and stopPlayVoice undoes both and puts the
 * audio mode back to normal. The MediaPlayer, isPlaying and currentPlayListener are static, so all
 * instances share one player, and a tap on any icon stops a clip started from another. Speaker or
 * earpiece output follows the chat options at the moment playVoice runs.
 */
package com.melnevan.tianshui.adapter;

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
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.Utils;
import com.easemob.chat.EMChatManager;

import java.io.File;

public class MessageVoicePlayClickListener implements View.OnClickListener{
	String voiceUrl;
	/**
	 * Shared by all instances. playVoice replaces it on each call, and only the completion and
	 * error paths set it back to null.
	 */
	private static MediaPlayer mediaPlayer = null;
	ImageView voiceIconView;

	private AnimationDrawable voiceAnimation = null;
	TopBannerActivity activity;

	/**
	 * Set just before start() and cleared by stopPlayVoice. onClick reads it to choose between
	 * stopping and playing.
	 */
	public static boolean isPlaying = false;
	public static MessageVoicePlayClickListener currentPlayListener = null;
	/**
	 * Kept per instance, so repeated taps on the same icon while its file is missing enqueue only
	 * one download. It is cleared only when the file is found and played.
	 */
	private boolean isDownLoading = false;

	public MessageVoicePlayClickListener(String id, ImageView v, TopBannerActivity activity) {
		voiceUrl = id;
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
			voiceIconView.setImageResource(R.drawable.chatfrom_voice_playing);
		}
		// Checking isPlaying skips stop and release when no clip was started.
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
		// With the speaker option on, output goes to the loudspeaker on the ring stream. Otherwise
		// in-call mode and the voice-call stream route it to the earpiece.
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
					// The player is released and nulled before stopPlayVoice runs. That call then
					// sees a null player and only resets the icon, the flag and the audio mode.
					mediaPlayer.release();
					mediaPlayer = null;
					stopPlayVoice(); // stop animation
				}

			});
			// State is set before start() so that a tap during playback reaches this instance's
			// stopPlayVoice.
			isPlaying = true;
			currentPlayListener = this;
			mediaPlayer.start();
			showAnimation();

		} catch (Exception e) {
			// A failure in setDataSource, prepare or start releases the player. stopPlayVoice then
			// restores normal audio mode.
			mediaPlayer.release();
			mediaPlayer = null;
			stopPlayVoice();
		}
	}
	// show the voice playing animation
	private void showAnimation() {
		voiceIconView.setImageResource(R.anim.voice_from_icon);
		// The cast holds only because the resource set just above is an animation list. Any other
		// drawable would make it throw.
		voiceAnimation = (AnimationDrawable) voiceIconView.getDrawable();
		voiceAnimation.start();
	}

	@Override
	public void onClick(View v) {
		activity.getResources().getString(R.string.Is_download_voice_click_later);
		if (isPlaying) {
			// A tap while any clip plays only stops it, even when it is this icon's own clip, so a
			// second tap is needed to start playback.
			currentPlayListener.stopPlayVoice();
		} else { // not in playing state
			// The same getVoiceLocalUrl path is the download target in startVoiceDownLoad, so a
			// finished download is played on the next tap.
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
		// The request URL is HomeClient's audio base with the file name appended.
		String voiceUrl = HomeClient.getAudioUrl() + fileName;

		DownloadManager.Request request = new DownloadManager.Request(
				Uri.parse(voiceUrl));

		// The same file as getVoiceLocalUrl; a named public folder is refused from Android 10 on.
		request.setDestinationUri(Uri.fromFile(new File(Utils.getVoiceLocalUrl(fileName))));
		downloadManager.enqueue(request);
	}
}
