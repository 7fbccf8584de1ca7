/*
 * Tests the incoming-call receiver through Robolectric by broadcasting phone-state intents and
 * advancing the main looper's fake clock, then reading the latest toast's text view and image
 * resource. A reset before each test clears the receiver's shared static toast and timer. The test
 * finderRules calls ServiceAndLocationFinder directly, checking that "+91", "0" and bare ten-digit
 * forms give the same result, and that a landline lookup picks the longest matching STD code.
 */
package com.fennolor.mtracker;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IncommingCallReceiverTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void resetStatics()
	{
		// These fields are static, so they outlive a test and would carry one test's toast or
		// timer into the next.
		IncommingCallReceiver.toast = null;
		IncommingCallReceiver.timer = null;
	}

	@Test
	public void mobileCallShowsProviderAndCircleEverySecondFor20Seconds()
	{
		send(TelephonyManager.EXTRA_STATE_RINGING, "+919810012345");
		send(TelephonyManager.EXTRA_STATE_RINGING, null); // the second, numberless broadcast
		// Thirty seconds is longer than twenty showings, so the count of 20 shows that the
		// repeating stops on its own.
		seconds(30);
		assertEquals("Call from : Airtel\nDelhi", shownText());
		assertEquals(R.drawable.airtel, shownImage());
		assertEquals(20, ShadowToast.shownToastCount());
	}

	@Test
	public void landlineCallShowsCityWithLandlineImage()
	{
		send(TelephonyManager.EXTRA_STATE_RINGING, "01412345678");
		seconds(1);
		assertEquals("Landline Call from \nJaipur Landline", shownText());
		assertEquals(R.drawable.landline, shownImage());
	}

	@Test
	public void unknownOrEmptyNumberShowsNothing()
	{
		// The first two numbers match no mobile series and no STD code; "" and null cover empty
		// input.
		for (String number : new String[] {"9999912345", "5551234567", "", null})
			send(TelephonyManager.EXTRA_STATE_RINGING, number);
		seconds(30);
		assertEquals(0, ShadowToast.shownToastCount());
		// A null timer means no repeating was ever started.
		assertNull(IncommingCallReceiver.timer);
	}

	@Test
	public void answeringOrEndingTheCallStopsTheRepeating()
	{
		for (String state : new String[] {TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE})
		{
			ShadowToast.reset();
			send(TelephonyManager.EXTRA_STATE_RINGING, "9810012345");
			seconds(3);
			// The count is taken before the state change, so any showing after the change would
			// raise it and fail the assertion.
			int shown = ShadowToast.shownToastCount();
			send(state, null);
			seconds(30);
			assertEquals(state, shown, ShadowToast.shownToastCount());
			assertTrue(state, shadowOf(ShadowToast.getLatestToast()).isCancelled());
		}
	}

	@Test
	public void showInCallFalseShowsNothing()
	{
		// commit() writes the preference synchronously, so it is set before the broadcast is read.
		context.getSharedPreferences("MOBILETRACKER", Context.MODE_PRIVATE).edit()
				.putBoolean("SHOWINCALL", false).commit();
		send(TelephonyManager.EXTRA_STATE_RINGING, "9810012345");
		seconds(30);
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void finderRules()
	{
		for (String number : new String[] {"+919848012345", "09848012345", "9848012345"})
		{
			ServiceAndLocationFinder finder = new ServiceAndLocationFinder();
			assertTrue(number, finder.find(number));
			assertEquals("Idea", finder.networkProviderName);
			assertEquals("Andhra Pradesh", finder.trimmedLocation);
			assertEquals(R.drawable.idea, finder.getImage());
		}
		ServiceAndLocationFinder finder = new ServiceAndLocationFinder();
		assertFalse(finder.find("9999912345"));
		// The number "1334212345" starts with "1334" and no other listed code.
		assertTrue(finder.isLAndLineNumber("+911334212345"));
		assertEquals("Haridwar", finder.landLineLocation);
		assertTrue(finder.isLAndLineNumber("4423456789"));
		assertEquals("Chennai", finder.landLineLocation);
		// No STD code in the table is a prefix of this number.
		assertFalse(finder.isLAndLineNumber("1234567890"));
	}

	private void send(String state, String number)
	{
		Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		intent.putExtra(TelephonyManager.EXTRA_STATE, state);
		intent.putExtra("incoming_number", number);
		context.sendBroadcast(intent);
		// Runs the queued broadcast delivery now, so the receiver has acted before the test
		// continues.
		shadowOf(getMainLooper()).idle();
	}

	private void seconds(int seconds)
	{
		// Advances Robolectric's fake clock and runs every delayed task due in that window, so no
		// real time passes.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private String shownText()
	{
		return ((TextView) shownView().findViewById(R.id.textViewCallScreen)).getText().toString();
	}

	private int shownImage()
	{
		ImageView image = shownView().findViewById(R.id.imageViewCallScreen);
		// Gives the resource id the drawable was loaded from, so it can be compared with
		// R.drawable constants.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	private View shownView()
	{
		return ShadowToast.getLatestToast().getView();
	}
}
