/*
 * Presents a toast naming the caller's operator and location during ringing and withdraws it when
 * the call is answered or finishes. onReceive runs for every phone-state broadcast, builds a fresh
 * view and, on ringing, consults ServiceAndLocationFinder with the incoming number for text and an
 * image. The toast and a timer that keeps re-showing it are kept statically, so the next off-hook
 * or idle broadcast can cancel them.
 */
package com.fennolor.truelocator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.fennolor.mtracker.ServiceAndLocationFinder;

public class IncommingCallReceiver extends BroadcastReceiver 
{
	/**
	 * Static so the toast and timer created while ringing can be cancelled by a later broadcast.
	 */
	public static Toast toast;
	static CountDownTimer timer;
	static boolean ring = false;
	
	public void onReceive(Context context, Intent intent)
	{
		// Enabled by default; only a stored false for SHOWINCALL returns early, and then no
		// earlier toast is cancelled.
		SharedPreferences sp=context.getSharedPreferences("MOBILETRACKER", Context.MODE_PRIVATE);
		boolean val = sp.getBoolean("SHOWINCALL", true);
		Log.i("CALLTRACE","Incoming Call Reveiver Executed");
		if(val==false){return;}
		try 
		{
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			LinearLayout callScreenView = (LinearLayout) inflater.inflate(
					R.layout.call_screen, null);
			TextView t=callScreenView.findViewById(R.id.textViewCallScreen);
			t.setGravity(Gravity.CENTER_HORIZONTAL);
			ImageView image=callScreenView.findViewById(R.id.imageViewCallScreen);
			t.setTextColor(Color.BLUE);
			t.setTextSize(15f);

			// Null when the intent lacks the state extra; the first equals below then throws, and
			// the catch logs it.
			String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);	
			String location="";
			String providerName="";
			boolean flag=false;
			boolean ready=false;
			Toast next = new Toast(context);
			next.setView(callScreenView);
			next.setGravity(Gravity.BOTTOM, 0, 50);

			if(state.equals(TelephonyManager.EXTRA_STATE_RINGING)) 
			{

				String incomingNumber = intent.getExtras()
						.getString("incoming_number");

				ServiceAndLocationFinder finder=new ServiceAndLocationFinder();
				// A mobile match sets both flags and leads to the provider text; a landline match
				// sets ready alone and leads to the landline text.
				if(finder.find(incomingNumber)==true){
					location=finder.trimmedLocation;
					image.setImageResource(finder.getImage());
					providerName=finder.networkProviderName;
					flag=true;
					ready=true;
				}
				else
				{if(finder.isLAndLineNumber(incomingNumber))
				{
					location=finder.landLineLocation+" Landline";
					image.setImageResource(R.drawable.landline);

					ready=true;
				}
				}

				if (flag) {
					t.setText("Call from : "+providerName+"\n"+location);
				} else if (ready) {
					t.setText("Landline Call from \n"+location);
				}
				if(flag==false && ready==false)
				{
					t.setText("Landline Call from \n Unknown Location");
				}

				// Unmatched numbers leave here, so that text is never shown and any earlier static
				// toast and timer remain.
				if(ready==false && flag==false)
					return;

				// Re-show the toast every second for 20 seconds so it stays visible while ringing
				toast = next;
				// 20000 ms split into 1000 ms ticks gives around twenty show calls, after which
				// onFinish cancels the toast.
				timer = new CountDownTimer(20000, 1000) 
				{
					public void onTick(long millisUntilFinished)
					{
						toast.show();
					}
					public void onFinish() 
					{
						toast.cancel();
					}
				}.start();
			}
			if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) 
			{
				toast.cancel();
				// toast and timer are assigned only in the ringing branch; before any ring they are null and the
				// catch logs the exception.
				timer.cancel();
			}

			if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) 
			{
				toast.cancel();
				timer.cancel();
			}
		} 
		catch (Exception e)
		{
			Log.i("CALLTRACE", "Exception Incoming Call receiver "+ e.getMessage());
		}
	}

	// Drops a leading "+" with two-digit country code, otherwise the first character
	String remove(String str){
		// With "+441234", k becomes 3 and "1234" is returned; with "01234", k stays 1 and "1234"
		// is returned. An empty string throws at charAt(0).
		int len = str.length();
		String newSt = "";
		int k =1;
		if(str.charAt(0) == '+')
			k = 3;
		for(int i=k;i<len;i++){
			newSt += str.charAt(i);
		}
		return newSt;
	}
}
