/*
 * Builds a send intent typed as an RFC 822 message and starts it through a chooser from the held
 * activity, so the user picks the mail app.
 */
package com.pelvotia.gamelib;

import android.app.Activity;
import android.content.Intent;

/**
 * Lets the user pick a mail app for a message.
 */
public class EmailSender
{
	private final Activity mActivity;

	public EmailSender(Activity activity)
	{
		mActivity = activity;
	}

	public void send(String to, String subject, String message)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		// A null or empty recipient leaves EXTRA_EMAIL unset, and the address is left for the user
		// to fill in.
		if (to != null && !to.equals(""))
		{
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, message);
		mActivity.startActivity(Intent.createChooser(intent, null));
	}
}
