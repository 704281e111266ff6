/*
 * Fake phone-and-device pair for Robolectric: Mic and Track shadow AudioRecord and AudioTrack and
 * forward to the static current Device that play() sets. Track's writes feed hear, which records
 * each symbol and queues replies, and Mic's reads call speak, which drains that queue into the
 * read buffer. play() must run before the activity opens audio, since both shadows read current.
 */
package com.melsalio.weimi;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Parcel;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helper that plays a phone's audio with the Withme device in its headset jack. The device
 * hears the symbols on the headset's right channel (AudioTrack's short writes, which Robolectric
 * drops) and speaks on the microphone: with a serial it answers validation, echoes commands and
 * says it is alive at every read; without one it is silent, like a plain headset. The phone's
 * minimum record buffer is 3584 bytes; Robolectric's (22050) makes the SDK's stereo track size no
 * whole number of frames.
 */
public class Device {
	/**
	 * volatile because the shadows run on the SDK's audio threads while tests set it from the test
	 * thread.
	 */
	private static volatile Device current;

	/** Symbols heard on the headset out, in order. */
	public final List<Short> heard = new CopyOnWriteArrayList<Short>();
	/**
	 * Concurrent because say runs on the test thread and poll on the reading thread.
	 */
	private final ConcurrentLinkedQueue<Short> speech = new ConcurrentLinkedQueue<Short>();
	/** The serial answered to validation; negative: not a Withme device, silent. */
	public volatile int serial = -1;
	/** Whether commands are echoed. */
	public volatile boolean echo = true;
	/** A silent device neither answers nor says it is alive. */
	public volatile boolean silent;
	/** The microphone is denied: the recorder does not initialize. */
	public volatile boolean denied;
	/** An error code the next microphone read returns. */
	public volatile int readError;
	/** Microphone reads so far. */
	public volatile int reads;
	/** The thread priority the headset is written at, and whether the track was released. */
	public volatile int writePriority;
	public volatile boolean released;

	public static Device play() {
		current = new Device();
		return current;
	}

	/** Queues symbols for the microphone, one a sample. */
	public void say(int value, int count) {
		for (int i = 0; i < count; i++) {
			speech.add((short) value);
		}
	}

	public int heardCount(int symbol) {
		int n = 0;
		for (short s : heard) {
			// Casting the int argument to short lets int literals above 0x7FFF match the stored
			// shorts.
			n += s == (short) symbol ? 1 : 0;
		}
		return n;
	}

	private void hear(short symbol) {
		heard.add(symbol);
		// Every symbol is recorded, even by a device that will not reply.
		if (serial < 0 || silent) {
			return;
		}
		// 0x8000 is answered with 0x9000 ORed with the serial, e.g. serial 0xABC answers 0x9ABC;
		// other words with the top bit set are echoed when echo is on, and words without it get no
		// reply.
		if ((symbol & 0xffff) == 0x8000) {
			say(0x9000 | serial, 1);
		} else if (echo && (symbol & 0x8000) != 0) {
			say(symbol, 1);
		}
	}

	private int speak(short[] buffer, int offset, int size) {
		// A set error is returned once and cleared, so only the next read fails.
		int error = readError;
		readError = 0;
		if (error < 0) {
			return error;
		}
		for (int i = 0; i < size; i++) {
			Short symbol = speech.poll();
			// Missing speech reads as zero samples.
			buffer[offset + i] = symbol != null ? symbol : 0;
		}
		// A present device puts 0xA000 into a read whose first sample is empty; reads that start
		// with speech carry no alive word.
		if (serial >= 0 && !silent && buffer[offset] == 0) {
			buffer[offset] = (short) 0xA000;
		}
		reads++;
		return size;
	}

	/** The phone's microphone, where the device speaks. */
	@Implements(AudioRecord.class)
	public static class Mic {
		@Implementation
		protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
			return 3584;
		}

		@Implementation
		protected int native_setup(Object record, Object attributes, int[] sampleRate, int channelMask,
				int channelIndexMask, int format, int bufferSize, int[] session, Parcel source, long nativeRecord,
				int maxSharedAudioHistoryMs, int halInputFlags) {
			return current.denied ? AudioRecord.ERROR : AudioRecord.SUCCESS;
		}

		@Implementation
		protected int native_start(int syncEvent, int sessionId) {
			return AudioRecord.SUCCESS;
		}

		@Implementation
		protected int native_read_in_short_array(short[] buffer, int offset, int size, boolean blocking) {
			return current.speak(buffer, offset, size);
		}
	}

	/** AudioTrack with its short writes heard by the device (Robolectric drops them). */
	@Implements(AudioTrack.class)
	public static class Track extends ShadowAudioTrack {
		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			Device device = current;
			if (device != null) {
				// The priority of the writing thread is kept for the test's check.
				device.writePriority = Process.getThreadPriority(Process.myTid());
			}
			// Track data is interleaved stereo, so odd indexes from offset+1 are the right
			// channel; zero samples count as silence and are not heard.
			for (int i = offset + 1; device != null && i < offset + size; i += 2) {
				if (data[i] != 0) {
					device.hear(data[i]);
				}
			}
			return size;
		}

		@Implementation
		protected void native_release() {
			current.released = true;
		}
	}
}
