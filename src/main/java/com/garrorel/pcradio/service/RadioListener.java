/*
 * Callbacks through which RadioHelper's receiver passes RadioService's playback, station,
 * song-info and buffering broadcasts on to an implementer.
 */
package com.garrorel.pcradio.service;

public interface RadioListener {
    void onPlaybackStarted(int channelId, String radioTitle);

    void onSongInfoChanged(int channelId, String radioTitle, String songInfo);

    /**
     * When called from RadioHelper, playing is always false.
     */
    void onStationChanged(int channelId, String radioTitle, boolean playing);

    void onBufferingChanged(long buffering);

    void onPlaybackStateChanged(boolean playback, int channelId, String radioTitle, String songInfo);

    void onPlaybackStopped(int channelId, String radioTitle);
}
