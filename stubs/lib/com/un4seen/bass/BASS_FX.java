/*
 * Stand-in for the native BASS_FX effects library, written for this project from its callers
 * (BassMediaPlayer, Equalizer, Preamp). There is no audio device and no decoding: nothing is
 * processed. The effect parameters are kept by BASS (BASS_FXSetParameters / BASS_FXGetParameters).
 * Constant values are this stand-in's own.
 */
package com.un4seen.bass;

public class BASS_FX {
	// Effect types for BASS.BASS_ChannelSetFX
	public static final int BASS_FX_BFX_VOLUME = 0x10001;
	public static final int BASS_FX_BFX_PEAKEQ = 0x10002;
	public static final int BASS_FX_BFX_COMPRESSOR2 = 0x10003;

	// lChannel value: all channels
	public static final int BASS_BFX_CHANALL = -1;

	public static int BASS_FX_GetVersion() {
		return 0x01000000;
	}

	public static class BASS_BFX_PEAKEQ {
		public int lBand;
		public float fBandwidth;
		public float fQ;
		public float fCenter;
		public float fGain;
		public int lChannel;
	}

	public static class BASS_BFX_COMPRESSOR2 {
		public float fGain;
		public float fThreshold;
		public float fRatio;
		public float fAttack;
		public float fRelease;
		public int lChannel;
	}

	public static class BASS_BFX_VOLUME {
		public int lChannel;
		public float fVolume;
	}
}
