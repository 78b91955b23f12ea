// Stand-in for the device's AMR-NB encoder and media player, which Robolectric lacks: install()
// registers them with Robolectric for the example and the tests. It is no real AMR encoder.
package com.bralavio.ssjsdklib;

import android.media.MediaFormat;
import android.media.MediaPlayer;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.ByteBuffer;

public class DeviceStandIn {
	/** 160 samples of 16-bit PCM: 20 ms at 8 kHz. */
	static final int PCM_FRAME = 320;
	/** An AMR-NB 12.2 kbit/s frame: its header byte, then 31 bytes. */
	static final int AMR_FRAME = 32;

	/** Robolectric looks a codec made by name up by that name. */
	static final String ENCODER = "stand-in.amrnb.encoder";

	/** The last MediaPlayer the app created. */
	public static MediaPlayer player;

	public static void install() {
		MediaFormat format = new MediaFormat();
		format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AMR_NB);
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(ENCODER).setIsEncoder(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true).build())
				.build());
		ShadowMediaCodec.addEncoder(ENCODER,
				new ShadowMediaCodec.CodecConfig(PCM_FRAME, AMR_FRAME, new ShadowMediaCodec.CodecConfig.Codec() {
					@Override
					public void process(ByteBuffer in, ByteBuffer out) {
						encode(in, out);
					}
				}));
		// A device player plays what it is given: one second of it, ready at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
	}

	/** One 32-byte frame a 320-byte PCM frame: 0x3C, then the high byte of every fifth sample. */
	private static void encode(ByteBuffer in, ByteBuffer out) {
		while (in.remaining() >= PCM_FRAME) {
			byte[] pcm = new byte[PCM_FRAME];
			in.get(pcm);
			out.put((byte) 0x3C);
			for (int i = 0; i < AMR_FRAME - 1; i++)
				out.put(pcm[i * 10 + 1]);
		}
	}
}
