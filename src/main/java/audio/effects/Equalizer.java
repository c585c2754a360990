/*
 * Applies a ten-band peaking equalizer and a compressor to one BASS channel through BASS_FX
 * effects, with the compressor at priority 0 and the equalizer at priority 1. Band gains live in
 * bandGains and are re-sent whenever initChannel binds a new channel or a toggle changes, so gains
 * set before a channel exists take effect later. setBandGains creates the equalizer effect on
 * first use and then calls setBandGain for each band, which offsets gains by a threshold-based
 * amount while the compressor is on. release removes both effects from the current channel.
 */
package audio.effects;

import com.garrorel.basslib.player.BassMediaPlayer;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS_FX;

public class Equalizer {
	public static final int[] BAND_FREQUENCIES = { 32, 64, 125, 250, 500,
			1000, 2000, 4000, 8000, 16000 };
	public static final int BAND_COUNT = BAND_FREQUENCIES.length;

	private int channel;

	private int eqFx;
	private int compressorFx;

	private float[] bandGains;

	/**
	 * Both default to on, so initChannel attaches both effects.
	 */
	private boolean useCompressor = true, useEqualizer = true;
	private BASS_FX.BASS_BFX_COMPRESSOR2 compressorParams;

	public Equalizer() {
		bandGains = new float[BAND_COUNT];
	}

	private void updateCompressor() {
		// The compressor is created once per handle; a repeat call while it exists and is wanted
		// does nothing.
		if (useCompressor && compressorFx == 0) {
			compressorFx = BASS.BASS_ChannelSetFX(channel,
					BASS_FX.BASS_FX_BFX_COMPRESSOR2, 0);
			compressorParams = new BASS_FX.BASS_BFX_COMPRESSOR2();
			BASS.BASS_FXGetParameters(compressorFx, compressorParams);
			compressorParams.fThreshold = -0.1f;
			compressorParams.fAttack = 0.01f;
			compressorParams.fRelease = 10.0f;
			compressorParams.fRatio = 5;
			compressorParams.fGain = 0;

			if (!BASS.BASS_FXSetParameters(compressorFx, compressorParams)) {
				BassMediaPlayer.log("updateCompressor BASS_FXSetParameters failed "
						+ BASS.BASS_ErrorGetCode());
			}
		} else if (!useCompressor && compressorFx != 0) {
			if (!BASS.BASS_ChannelRemoveFX(channel, compressorFx)) {
				BassMediaPlayer.log("updateCompressor BASS_ChannelRemoveFX failed "
						+ BASS.BASS_ErrorGetCode());
			}
			compressorFx = 0;
		}
	}

	public void release() {
		if (compressorFx != 0 && channel != 0) {
			BASS.BASS_FXReset(eqFx);
			if (!BASS.BASS_ChannelRemoveFX(channel, compressorFx)) {
				BassMediaPlayer.log("updateCompressor BASS_ChannelRemoveFX failed "
						+ BASS.BASS_ErrorGetCode());
			}
			compressorFx = 0;
		}
		if (eqFx != 0 && channel != 0) {
			if (!BASS.BASS_ChannelRemoveFX(channel, eqFx)) {
				BassMediaPlayer.log("updateEQ BASS_ChannelRemoveFX failed "
						+ BASS.BASS_ErrorGetCode());
			}
			eqFx = 0;
		}
	}

	public void initChannel(int newChannel) {
		BassMediaPlayer.log("init EQ");

		channel = newChannel;
		updateCompressor();
		setBandGains(bandGains);
	}

	public void setBandGain(int band, float gain) {
		// Stored first, so the value survives even when the effect read below fails, and the next
		// setBandGains reapplies it.
		bandGains[band] = gain;
		if (useEqualizer) {
			BASS_FX.BASS_BFX_PEAKEQ eq = new BASS_FX.BASS_BFX_PEAKEQ();
			eq.lBand = band;
			eq.fCenter = BAND_FREQUENCIES[band];
			if (BASS.BASS_FXGetParameters(eqFx, eq)) {
				// With the settings in updateCompressor, threshold -0.1 and ratio 5 give -0.1 *
				// (0.2 - 1) = 0.08, so a requested gain of 3.0 becomes 3.08.
				if (useCompressor) {
					// offset the band gain by the compressor's threshold reduction
					eq.fGain = gain + compressorParams.fThreshold
							* (1.0f / compressorParams.fRatio - 1.0f);
				} else {
					eq.fGain = gain;
				}
				if (!BASS.BASS_FXSetParameters(eqFx, eq)) {
					BassMediaPlayer.log("updateEQBand BASS_FXSetParameters failed "
							+ BASS.BASS_ErrorGetCode());
				}
			} else {
				BassMediaPlayer.log("updateEQBand BASS_FXGetParameters failed "
						+ BASS.BASS_ErrorGetCode());
			}
		}
	}

	public void setUseCompressor(boolean value) {
		BassMediaPlayer.log("setUseCompressor " + value);
		useCompressor = value;
		updateCompressor();
		setBandGains(bandGains);
	}

	public void setBandGains(float[] values) {
		if (useEqualizer) {
			// All ten bands share one effect handle and are told apart by lBand; center
			// frequencies and width are set only when the effect is first created.
			if (eqFx == 0) {
				BASS_FX.BASS_BFX_PEAKEQ eq = new BASS_FX.BASS_BFX_PEAKEQ();
				eqFx = BASS.BASS_ChannelSetFX(channel,
						BASS_FX.BASS_FX_BFX_PEAKEQ, 1);
				eq.fQ = 0;
				eq.fBandwidth = 0.5f;
				eq.lChannel = BASS_FX.BASS_BFX_CHANALL;
				for (int i = 0; i < BAND_COUNT; i++) {
					eq.lBand = i;
					eq.fCenter = BAND_FREQUENCIES[i];

					if (!BASS.BASS_FXSetParameters(eqFx, eq)) {
						BassMediaPlayer.log("updateEQ BASS_FXSetParameters failed "
								+ BASS.BASS_ErrorGetCode());
					}
				}
			}
			// values must hold at least BAND_COUNT entries.
			for (int i = 0; i < BAND_COUNT; i++) {
				setBandGain(i, values[i]);
			}
		} else {
			if (eqFx != 0) {
				if (!BASS.BASS_ChannelRemoveFX(channel, eqFx)) {
					BassMediaPlayer.log("updateEQ BASS_ChannelRemoveFX failed "
							+ BASS.BASS_ErrorGetCode());
				}
				eqFx = 0;
			}
		}
	}

	public void setUseEqualizer(boolean value) {
		BassMediaPlayer.log("setUseEqualizer " + value);
		useEqualizer = value;
		setBandGains(bandGains);
	}
}
