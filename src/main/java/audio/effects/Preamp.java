/*
 * Applies a volume boost to one BASS channel through a BASS_FX volume effect at priority 2,
 * remembering the gain so initChannel and setEnabled reapply it. Disabling removes the effect
 * through release.
 */
package audio.effects;

import com.garrorel.basslib.player.BassMediaPlayer;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS_FX;

public class Preamp {
	private float gain = 0;
	private int channel;
    private int volumeFx;
	private boolean enabled = true;

	public void release() {
		if (volumeFx != 0 && channel != 0) {
			if (!BASS.BASS_ChannelRemoveFX(channel, volumeFx)) {
				BassMediaPlayer.log("preamp release BASS_ChannelRemoveFX failed "
						+ BASS.BASS_ErrorGetCode());
			}
			volumeFx = 0;
		}
	}

	public void setGain(float gain) {
		BassMediaPlayer.log("updatePreAmp " + gain);

		this.gain = gain;
		if (enabled) {
			// Created only when no effect handle is held.
			if (volumeFx == 0) {
				volumeFx = BASS.BASS_ChannelSetFX(channel,
						BASS_FX.BASS_FX_BFX_VOLUME, 2);
			}

			BASS_FX.BASS_BFX_VOLUME volume = new BASS_FX.BASS_BFX_VOLUME();
			volume.lChannel = 0;
			// Linear scale 1 + 1.5 * gain: gain 0 keeps level 1.0, gain 2 gives 4.0 and gain -0.5
			// gives 0.25.
			volume.fVolume = 1 + 3 * gain / 2;

			if (!BASS.BASS_FXSetParameters(volumeFx, volume)) {
				BassMediaPlayer.log("updatePreAmp BASS_FXSetParameters failed "
						+ BASS.BASS_ErrorGetCode());
			}
		} else {
			release();
		}
	}

	public void initChannel(int newChannel) {
		BassMediaPlayer.log("initPreamp");
		channel = newChannel;
		setGain(gain);
	}

	public void setEnabled(boolean enabled) {
		BassMediaPlayer.log("setUsePreamp " + enabled);
		this.enabled = enabled;
		setGain(gain);
	}
}
