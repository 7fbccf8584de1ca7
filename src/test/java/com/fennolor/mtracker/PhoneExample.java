/*
 * Runs the app under Robolectric and prints what an incoming call would show. The number and an
 * optional follow-up state are read from system properties. It sends a ringing broadcast, advances
 * the clock, and reports the latest toast's text, its image resource name and how many times it
 * was shown. If a follow-up state is given, it sends that state and counts the showings that
 * follow.
 */
package com.fennolor.mtracker;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, not a test: plays the phone's part. It boots the app in Robolectric, sends it the
 * phone-state broadcasts of an incoming call and prints what the user would see.
 * mvn -q test -Dtest=PhoneExample -Dnumber=+919810012345 [-Dthen=OFFHOOK|IDLE]
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneExample
{
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void ring()
	{
		String then = System.getProperty("then");
		// With no number property, an empty number is sent.
		send(TelephonyManager.EXTRA_STATE_RINGING, System.getProperty("number", ""));
		// This wait also delivers the broadcast, because send() does not idle the looper. The
		// short wait when "then" is set leaves the call still ringing when the state changes.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(then == null ? 25 : 3));
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null)
		{
			System.out.println("No toast shown.");
			return;
		}
		TextView text = toast.getView().findViewById(R.id.textViewCallScreen);
		ImageView image = toast.getView().findViewById(R.id.imageViewCallScreen);
		int imageId = shadowOf(image.getDrawable()).getCreatedFromResId();
		System.out.println("Toast: " + text.getText());
		System.out.println("Image: " + context.getResources().getResourceEntryName(imageId));
		System.out.println("Shown: " + ShadowToast.shownToastCount() + " times");
		if (then != null)
		{
			int shown = ShadowToast.shownToastCount();
			send(then, null);
			shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(25));
			// The difference counts only showings after the state change.
			System.out.println("Shown after " + then + ": " + (ShadowToast.shownToastCount() - shown) + " times");
		}
	}

	private void send(String state, String number)
	{
		Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		intent.putExtra(TelephonyManager.EXTRA_STATE, state);
		intent.putExtra("incoming_number", number);
		context.sendBroadcast(intent);
	}
}
