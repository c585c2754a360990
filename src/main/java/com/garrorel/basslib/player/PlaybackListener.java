/*
 * Callbacks through which BassMediaPlayer reports initialisation, buffering, progress, track info,
 * playback state, release and errors.
 */
package com.garrorel.basslib.player;

public interface PlaybackListener {
	void onInitialized();
	void onReleased();
	void onTrackInfo(String artist, String title);
	void onBuffering();
	void onStarted();
	void onStopped();
	void onEnded();
	void onProgress(long progress);
	void onError(int errorCode);
}
