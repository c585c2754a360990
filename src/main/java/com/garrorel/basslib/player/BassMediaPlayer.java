/*
 * Plays network audio streams through the BASS native library and reports each stage to a
 * PlaybackListener. The constructor applies network and buffer settings, initialises the default
 * output device, loads plugins and builds a buffer-polling runnable. play() sets the proxy and
 * starts a UrlStreamTask thread. That thread stops the previous stream, opens the URL, and, if it
 * is still the newest request, attaches the preamp and equalizer and schedules the poll. The poll
 * starts playback once the buffer is full enough. The shared lock keeps sessionId, streamHandle
 * and the poll consistent with stop().
 */
package com.garrorel.basslib.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.util.Log;

import audio.effects.EffectItem;
import audio.effects.Equalizer;
import audio.effects.Preamp;

import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS_FX;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

public class BassMediaPlayer
{
	private static boolean logEnabled = true;

	private final Object lock = new Object();

	/**
	 * Created with no Looper argument, so it posts to the thread that constructs the player;
	 * progressRunnable and its listener calls run there.
	 */
	private final Handler handler = new Handler();

	private final Context context;

	private PlaybackListener listener;

	private Equalizer equalizer;
	private Preamp preamp;
	private EffectItem config;
	private int streamHandle;

	/**
	 * Raised under the lock for each play request and passed as user data to the stream. For
	 * example, if play A takes 1 and play B takes 2, A's stream fails the check 1 != 2 and is
	 * freed.
	 */
	private int sessionId;

	private Runnable progressRunnable;

	/**
	 * Registered only after buffering completes, so tag changes are read back from the current
	 * streamHandle.
	 */
	private final BASS.SYNCPROC metadataSync = new BASS.SYNCPROC()
	{
		@Override
		public void SYNCPROC(int handle, int channel, int data, Object user)
		{
			updateMetadata();
		}
	};

	private final BASS.SYNCPROC endSync = new BASS.SYNCPROC()
	{
		@Override
		public void SYNCPROC(int handle, int channel, int data, Object user)
		{
			if(listener != null)
				listener.onEnded();
		}
	};

	private final BASS.DOWNLOADPROC downloadProc = new BASS.DOWNLOADPROC()
	{
		@Override
		public void DOWNLOADPROC(ByteBuffer buffer, int length, Object user)
		{
			if(buffer==null || length!=0 || ((Integer)user)!=sessionId) return; // only the HTTP/ICY headers of the current session
			try {
				// decodes the headers; the result is not used
				CharsetDecoder dec= Charset.forName("UTF-8").newDecoder();
				ByteBuffer buf=ByteBuffer.allocate(buffer.limit());
				buf.put(buffer);
				((Buffer) buf).position(0);
				dec.decode(buf).toString().split("\0");
			} catch(Exception e) {}
		}
	};

	public BassMediaPlayer(Context context, PlaybackListener listener, EffectItem config) {
		this.context = context;
		this.listener = listener;
		this.config = config;

		equalizer = new Equalizer();
		preamp = new Preamp();

		configureBass();
		initBass();
	}

	public static void log(String text)
	{
		if (logEnabled) {
			if(text != null)
				Log.w("BASSMediaPlayer", text);
		}
	}

	private void initBass()
	{
		log("initBass " + AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC) + " " + BASS.BASS_GetConfig(BASS.BASS_CONFIG_FLOAT));

		// default output device with the configured sample rate
		if (!BASS.BASS_Init(-1, config.defaultValue, 0)) {
			log("Can't initialize device "+ BASS.BASS_ErrorGetCode());
			if(listener != null)
				listener.onError(BASS.BASS_ErrorGetCode());
		} else {
			loadPlugins();

			log("BASS_FX_GetVersion "+BASS_FX.BASS_FX_GetVersion());

			progressRunnable = new Runnable() {
				@Override
				public void run() {
					// Under the lock, so stop() and a new stream never come between its steps.
					synchronized (lock) {
						long len=BASS.BASS_StreamGetFilePosition(streamHandle, BASS.BASS_FILEPOS_END);
						long buf=BASS.BASS_StreamGetFilePosition(streamHandle, BASS.BASS_FILEPOS_BUFFER);
						// For example, 80000 of 100000 bytes buffered gives 80, which starts
						// playback, while 60000 gives 60 and the poll continues.
						long progress=buf*100/len;
						if (progress > 75 || BASS.BASS_StreamGetFilePosition(streamHandle, BASS.BASS_FILEPOS_CONNECTED)==0) { // over 75% full (or end of download)
							BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_META, 0, metadataSync, 0); // Shoutcast
							BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_OGG_CHANGE, 0, metadataSync, 0); // Icecast/OGG tags
							BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_END, 0, endSync, 0);
							BASS.BASS_ChannelPlay(streamHandle, false); // start playing
							updateMetadata();
							if(listener != null)
								listener.onStarted();
						} else {
							if(listener != null)
								listener.onProgress(progress);
							// Reposts itself until the threshold is met; stop() and release()
							// remove the pending post.
							handler.postDelayed(this, 50); // check every 50ms
						}
					}
				}
			};

			if(listener != null)
				listener.onInitialized();
		}
	}

	private void initEffects()
	{
		preamp.initChannel(streamHandle);
		equalizer.initChannel(streamHandle);
		// A value of 0 keeps playback buffering enabled on the new channel.
		BASS.BASS_ChannelSetAttribute(streamHandle, BASS.BASS_ATTRIB_NOBUFFER, 0f);
	}

	/** Updates the metadata on streams. */
	private void updateMetadata()
	{
		BASS.BASS_CHANNELINFO info=new BASS.BASS_CHANNELINFO();
		BASS.BASS_ChannelGetInfo(streamHandle, info);

		String[] oggTags;
		String icyData=(String)BASS.BASS_ChannelGetTags(streamHandle, BASS.BASS_TAG_META); // get ICY tags
		if(icyData!=null) {
			int titleStart=icyData.indexOf("StreamTitle='");
			if(titleStart>=0) {
				// 13 is the length of "StreamTitle='". "StreamTitle='A - B';" yields "A - B",
				// which splits at the first " - " into artist A and title B. Without " - ", the
				// whole text becomes the artist and the title is empty.
				int titleEnd=icyData.indexOf("';", titleStart+13);
				if(titleEnd==-1) titleEnd=icyData.length();
				String streamTitle = icyData.substring(titleStart + 13, titleEnd);
				String artist = streamTitle;
				String title = "";
				if (streamTitle.indexOf(" - ", 0) != -1) {
					title = streamTitle.substring(streamTitle.indexOf(" - ", 0) + 3, streamTitle.length());
					artist = streamTitle.substring(0, streamTitle.indexOf(" - ", 0));
				}
				if(listener != null)
					listener.onTrackInfo(artist, title);
			}
		} else {
			// OGG comments are consulted only when the stream has no ICY tags.
			oggTags=(String[])BASS.BASS_ChannelGetTags(streamHandle, BASS.BASS_TAG_OGG);
			if(oggTags!=null) {
				String artist = null;
				String title = null;
				for(String vc : oggTags) {
					// Keys are matched case-insensitively; if a key repeats, the last one wins.
					if(vc.regionMatches(true,0,"artist=",0,7))
						artist = vc.substring(7);
					else if(vc.regionMatches(true,0,"title=",0,6))
						title=vc.substring(6);
				}
				if(title != null) {
					if(artist != null) {
						if(listener != null)
							listener.onTrackInfo(artist, title);
					} else {
						// When only a title exists, it is passed in the artist slot with an empty
						// title.
						if(listener != null)
							listener.onTrackInfo(title, "");
					}
				}
			} else {
				if(listener != null)
					listener.onTrackInfo("", "");
			}
		}
	}

	private void loadPlugins()
	{
		String[] plugins=new File(context.getApplicationInfo().nativeLibraryDir).list();
		String pluginsdir=context.getApplicationInfo().nativeLibraryDir+"/";
		// Every file in the native library directory is tried as a plugin, and the load result is
		// not checked.
		for(String s : plugins) {
			log("load plugin " + s);
			BASS.BASS_PluginLoad(pluginsdir+s,0);
		}
	}

	public void release()
	{
		log("release");

		// The poll is removed before BASS_Free so it cannot query a stream after the device is
		// gone.
		handler.removeCallbacks(progressRunnable);
		BASS.BASS_Free();
		BASS.BASS_PluginFree(0);

		if(listener != null)
			listener.onReleased();
	}

	public void setVolume(float value)
	{
		BASS.BASS_SetVolume(value );
	}

	public void setEqualizerGain(int position, float value) {
		// Position -1 addresses the preamp. Other positions scale the value by 15, so 0.5 becomes
		// a band gain of 7.5.
		if(position == -1)
			preamp.setGain(value);
		else
			equalizer.setBandGain(position, value * 15f);
	}

	public void setListener(PlaybackListener listener) {
		this.listener = listener;
	}

	public void play(String url, String proxy)
	{
		log(url);

		// This is a global BASS setting, so it applies to every URL stream opened after it.
		BASS.BASS_SetConfigPtr(BASS.BASS_CONFIG_NET_PROXY, proxy);
		new Thread(new UrlStreamTask(url)).start();
	}

	public void configureBass()
	{
		// Called before BASS_Init in the constructor. It maps EffectItem fields: name to the user
		// agent, maxValue to the network buffer, minValue to the device buffer and delay to the
		// playback buffer.
		BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_PLAYLIST, 1);
		BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_PREBUF,0);
		BASS.BASS_SetConfigPtr(BASS.BASS_CONFIG_NET_AGENT, config.name);
		BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_BUFFER, config.maxValue);
		BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_TIMEOUT, 10000);
		BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_READTIMEOUT, 10000);
		BASS.BASS_SetConfig(BASS.BASS_CONFIG_DEV_BUFFER, config.minValue);
		BASS.BASS_SetConfig(BASS.BASS_CONFIG_BUFFER, config.delay);
		BASS.BASS_SetConfig(BASS.BASS_CONFIG_DEV_PERIOD, 20);

		BASS.BASS_SetConfig(BASS.BASS_CONFIG_UPDATETHREADS, 2);
		// This must agree with UrlStreamTask, which adds BASS_SAMPLE_FLOAT to the stream under the
		// same flag.
		if (config.enabled) {
			BASS.BASS_SetConfig(BASS.BASS_CONFIG_FLOATDSP, 1);
			BASS.BASS_SetConfig(BASS.BASS_CONFIG_FLOAT, 1);
		} else {
			BASS.BASS_SetConfig(BASS.BASS_CONFIG_FLOATDSP, 0);
			BASS.BASS_SetConfig(BASS.BASS_CONFIG_FLOAT, 0);
		}
	}

	public Preamp getPreamp() {
		return preamp;
	}

	public Equalizer getEqualizer() {
		return equalizer;
	}

	public void stop() {
		// Under the lock, so a worker thread never sets up effects or the buffer poll meanwhile.
		synchronized (lock) {
			// The pending poll for the old stream is removed before that stream and its effects
			// are freed.
			handler.removeCallbacks(progressRunnable);
			equalizer.release();
			preamp.release();
			BASS.BASS_StreamFree(streamHandle);
			if(listener != null)
				listener.onStopped();
		}
	}

	private class UrlStreamTask implements Runnable
	{
		String url;

		private UrlStreamTask(String url) {
			this.url = url;
		}

		@Override
		public void run()
		{
			int session;
			synchronized (lock) {
				// The local copy identifies this request after the blocking stream open returns.
				session = ++sessionId;
			}

			// Frees the previous stream before the new one is opened; stop() takes the lock
			// itself.
			stop();

			if(listener != null)
				listener.onBuffering();

			int streamCreated;
			// Opening the URL happens on this worker thread, so the handler's thread is not held
			// up while connecting.
			if (config.enabled) {
				streamCreated = BASS.BASS_StreamCreateURL(url, 0, BASS.BASS_STREAM_BLOCK | BASS.BASS_STREAM_STATUS | BASS.BASS_STREAM_AUTOFREE | BASS.BASS_SAMPLE_FLOAT, downloadProc, session); // open URL
			} else {
				streamCreated = BASS.BASS_StreamCreateURL(url, 0, BASS.BASS_STREAM_BLOCK | BASS.BASS_STREAM_STATUS | BASS.BASS_STREAM_AUTOFREE, downloadProc, session); // open URL
			}


			synchronized (lock) {
				// a newer play request has started meanwhile
				if (session != sessionId) {
					if (streamCreated != 0)
						BASS.BASS_StreamFree(streamCreated);
					return;
				}
				streamHandle = streamCreated;

				// A zero handle means creation failed, and BASS supplies the error code.
				if (streamHandle == 0) {
					log("Can't play the stream");
					if(listener != null)
						listener.onError(BASS.BASS_ErrorGetCode());
				} else {
					initEffects();
					// The first buffer check runs 50ms later on the handler's thread.
					handler.postDelayed(progressRunnable, 50);
				}
			}
		}
	}
}
