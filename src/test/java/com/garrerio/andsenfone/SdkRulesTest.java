/*
 * Unit tests of SDK rules on the Withme singleton: how decoded words reach registered event and
 * data handlers, and how the touch detector turns a stream of readings into stage callbacks. Each
 * handler records its name plus the word in hex into calls, so every test checks the order and
 * number of deliveries in one list.
 */
package com.garrerio.andsenfone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the measurement rests on: dispatch of device symbols and the touch detector. */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {
	private final Withme withme = Withme.getInstance();
	private final List<String> calls = new ArrayList<String>();

	/**
	 * The returned result tells the dispatcher what to do next; the tests use CONTINUE, REMOVE and
	 * 0.
	 */
	private AndSenfoneBase.SFDataCallback handler(final String name, final int result) {
		return new AndSenfoneBase.SFDataCallback() {
			@Override
			public int handle(short data) {
				// Masking with 0xffff prints the word as unsigned hex, e.g. (short) 0xB1FF gives
				// b1ff instead of a sign-extended value.
				calls.add(name + Integer.toHexString(data & 0xffff));
				return result;
			}
		};
	}

	@Test
	public void eventsGoToMatchingHandlersInOrderUntilOneDoesNotContinue() {
		withme.registerEventHandler(handler("a", AndSenfoneBase.SFDataCallback.CONTINUE), (short) 0xB100, (short) 0xFF00);
		withme.registerEventHandler(handler("b", AndSenfoneBase.SFDataCallback.REMOVE), (short) 0xB1FF, (short) 0xFFFF);
		withme.registerEventHandler(handler("c", 0), (short) 0xB100, (short) 0xFF00);
		// reserved event words are refused
		withme.registerEventHandler(handler("r", 0), (short) 0x8012, (short) 0xFFFF);
		// First 0xB1FF: a continues, then b matches exactly and, returning REMOVE, ends this word
		// and leaves. Second 0xB1FF: a, then c, whose 0 ends it. The 0 word and the refused 0x8012
		// reach nobody.
		AndSenfoneBase.sfDecodeBuffer(new short[] { (short) 0xB1FF, 0, (short) 0xB1FF, (short) 0x8012 });
		assertEquals(Arrays.asList("ab1ff", "bb1ff", "ab1ff", "cb1ff"), calls);
	}

	@Test
	public void dataGoesToItsChannelUntilTheHandlerRemovesItself() {
		assertTrue(withme.registerDataHandler(handler("d", AndSenfoneBase.SFDataCallback.REMOVE), (short) 2));
		assertTrue(withme.registerDataHandler(handler("e", AndSenfoneBase.SFDataCallback.CONTINUE), (short) 3));
		// Channel 8 is refused, while channels 2 and 3 are accepted.
		assertFalse(withme.registerDataHandler(handler("x", 0), (short) 8));
		// The channel is the top hex digit: 0x2123 goes to d, which removes itself, so 0x2124 is
		// dropped; 0x1001 has no handler; e keeps both channel-3 words.
		AndSenfoneBase.sfDecodeBuffer(new short[] { 0x2123, 0x3456, 0x2124, 0x1001, 0x3457 });
		assertEquals(Arrays.asList("d2123", "e3456", "e3457"), calls);
	}

	@Test
	public void riseIsNoTouchAndDipFromAboveTheValidLevelGivesNoValue() {
		final List<String> stages = new ArrayList<String>();
		withme.addCallback(Withme.OnTestingStageChanged, new Withme.WithmeCallback() {
			@Override
			public void callback(Bundle data) {
				stages.add(data.getInt(Withme.TestingStageKey) + ":" + data.getFloat(Withme.NewTestingValueKey));
			}
		});
		feed(1900, 300);
		feed(2600, 300);
		feed(2600, 300);
		// A rise from 1900 to 2600 that stays there is no touch, so no stage fires.
		assertEquals(Arrays.<String>asList(), stages);
		// the mean stays above 1532, so the touch never reaches stage 2
		feed(1200, 400);
		feed(2600, 300);
		// The dip gives stage 1, and the return ends it at stage 4 with value 0, skipping stages 2
		// and 3.
		assertEquals(Arrays.asList("1:0.0", "4:0.0"), stages);
	}

	private void feed(float value, int count) {
		for (int i = 0; i < count; i++) {
			withme.processTestingData(value);
		}
		// Stage callbacks arrive through the main looper, so it is idled after each batch before
		// stages is read.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
