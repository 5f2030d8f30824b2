/*
 * Replaces AudioTrack's write of 16-bit sample arrays with one that records the written range for
 * tests to inspect.
 */
package com.jaldeno.ut;

import android.media.AudioTrack;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The device's speaker for the host: takes the 16-bit samples that the app writes to an
 * AudioTrack (Robolectric's own shadow takes only bytes and floats) and keeps the last ones.
 */
@Implements(AudioTrack.class)
public class ShadowSpeaker extends ShadowAudioTrack {
	/**
	 * The array is static, so it holds the latest write of any track.
	 */
	static short[] lastWritten;

	@Implementation
	protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
		// Only the range from offset to offset+size is copied; for example, offset 0 and size 320
		// keep 320 samples.
		lastWritten = Arrays.copyOfRange(data, offset, offset + size);
		return size;
	}
}
