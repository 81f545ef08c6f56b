/*
 * Plays a help item's voice clip when its icon is tapped, or queues a download of the clip when no
 * local copy exists yet. onClick turns the help content into a local file path, then does one of
 * three things: it stops the clip that is playing, plays the file through playVoice, or enqueues a
 * DownloadManager request. The MediaPlayer, the isPlaying flag and currentPlayListener are static,
 * so all instances share one player, and a tap on any icon stops whichever clip is playing.
 * playVoice sends audio to the speaker or the earpiece according to the chat options, and it
 * starts the icon animation once playback begins.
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
import com.melnevan.tianshui.model.HelpDetail;
import com.melnevan.tianshui.utils.Utils;
import com.easemob.chat.EMChatManager;

import java.io.File;

public class MicroPowerVoicePlayClickListener implements View.OnClickListener {

	/**
	 * Shared by every listener instance. playVoice replaces it, and the completion and failure
	 * paths release it and set it back to null.
	 */
	private static MediaPlayer mediaPlayer = null;

	public static boolean isPlaying = false;
	/**
	 * Points at the listener that last started playback, so stopPlay and onClick can stop the clip
	 * through another row's listener.
	 */
	public static MicroPowerVoicePlayClickListener currentPlayListener = null;
	private AnimationDrawable voiceAnimation = null;

	HelpDetail message;
	ImageView voiceIconView;

	private boolean isDownLoading = false;// 防止多次点击造成多次下载请求

	Activity activity;

	String voiceUrl;

	public MicroPowerVoicePlayClickListener(HelpDetail message, ImageView v, Activity activity) {
		this.message = message;
		// The help content serves as the clip's key: it becomes the suffix of the download URL
		// and, through Utils.getVoiceLocalUrl, the local file path.
		voiceUrl = message.getCHelpContent();
		this.voiceIconView = v;
		this.activity = activity;
	}

	/**
	 * 停止当前语音播放
	 */
	public static void stopPlay() {
		if (currentPlayListener != null) {
			currentPlayListener.stopPlayVoice();
		}
	}

	public void stopPlayVoice() {
		// The animation exists only after showAnimation has run, so a listener that never played
		// skips the icon reset.
		if (voiceAnimation != null) {
			voiceAnimation.stop();
			voiceIconView.setImageResource(R.drawable.chatfrom_voice_playing);
		}
		// stop play voice
		if (mediaPlayer != null && isPlaying) {
			mediaPlayer.stop();
			mediaPlayer.release();
		}
		((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
		isPlaying = false;
	}

	public void playVoice(String filePath) {
		// A missing file returns here with nothing played and the audio mode untouched.
		if (!(new File(filePath).exists())) {

			return;
		}

		final AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// Saved so the catch block can restore the mode and the speakerphone state if preparing or
		// starting fails.
		final int previousMode = audioManager.getMode();
		final boolean previousSpeakerOn = audioManager.isSpeakerphoneOn();
		mediaPlayer = new MediaPlayer();

		if (EMChatManager.getInstance().getChatOptions().getUseSpeaker()) {
			audioManager.setMode(AudioManager.MODE_NORMAL);
			audioManager.setSpeakerphoneOn(true);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
		} else {
			audioManager.setSpeakerphoneOn(false);// 关闭扬声器
			// 把声音设定成Earpiece（听筒）出来，设定为正在通话中
			audioManager.setMode(AudioManager.MODE_IN_CALL);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
		}

		try {

			mediaPlayer.setDataSource(filePath);
			mediaPlayer.prepare();
			// The player is nulled before stopPlayVoice runs, so that method skips its
			// stop-and-release branch and the finished player is released only once. stopPlayVoice
			// still resets the icon, the audio mode and the flag.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					mediaPlayer.release();
					mediaPlayer = null;
					stopPlayVoice(); // stop animation
				}

			});
			// Reached only after prepare() succeeds. Any exception releases the player and restores
			// the audio mode, leaving isPlaying false and no animation.
			isPlaying = true;
			currentPlayListener = this;
			mediaPlayer.start();
			showAnimation();
		} catch (Exception e) {
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
			isPlaying = false;
			audioManager.setMode(previousMode);
			audioManager.setSpeakerphoneOn(previousSpeakerOn);
		}

	}

	private void showAnimation() {
		// play voice, and start animation
		voiceIconView.setImageResource(R.anim.voice_from_icon);
		voiceAnimation = (AnimationDrawable) voiceIconView.getDrawable();
		voiceAnimation.start();
	}

	@Override
	public void onClick(View v) {
		activity.getResources().getString(R.string.Is_download_voice_click_later);
		// isPlaying is static, so tapping any listener while a clip plays stops that clip instead
		// of starting this one.
		if (isPlaying) {
			currentPlayListener.stopPlayVoice();
		} else {
			File file = new File(Utils.getVoiceLocalUrl(voiceUrl));
			if (file.exists() && file.isFile()) {
				playVoice(Utils.getVoiceLocalUrl(voiceUrl));
				// Clearing the flag lets a later tap request the download again if the local file
				// is gone by then.
				isDownLoading = false;
			} else {
				SafeCloudApp.toast(R.string.is_downloading);
				// The toast shows on every tap while the file is absent, but only the first tap on
				// this listener queues a download.
				if (!isDownLoading) {
					isDownLoading = true;
					startVoiceDownLoad(voiceUrl);
				}

			}
		}
	}

	private void startVoiceDownLoad(String cHelpContent) {
		DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		// The source is the image server base URL with the help content appended. The destination
		// is the same local path onClick checks, so the first tap after the download completes
		// finds the file.
		String loadUrl = HomeClient.getImageUrl() + cHelpContent;
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(loadUrl));
		request.setDestinationUri(Uri.fromFile(new File(Utils.getVoiceLocalUrl(cHelpContent))));
		downloadManager.enqueue(request);
	}
}
