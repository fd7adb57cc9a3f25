package com.pelvotia.gamelib;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * A PCM sound of the engine: an AudioTrack of the given format and buffer size, which the engine
 * feeds; looping is the engine's.
 */
public class GGESound
{
	final AudioTrack mAudioTrack;

	public GGESound(int nSampleRate, int nChannels, int nBitsPerSample, int nBufferSize, boolean bLoops)
	{
		// Any channel count other than 2 plays as mono, and any bit depth other than 8 as 16-bit;
		// for example, 6 channels play as mono.
		int channelConfig = (nChannels == 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
		int encoding = (nBitsPerSample == 8) ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, nSampleRate, channelConfig, encoding,
				nBufferSize, AudioTrack.MODE_STREAM);
	}
}
