/*
 * Checks the e-mail that tell a friend and androidSendEmail hand to a chooser the game starts:
 * subject, text and recipients. sentMail unwraps the chooser and fails the test unless it is
 * ACTION_CHOOSER around ACTION_SEND.
 */
package com.pelvotia.gamelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

/** Job 8: tell a friend on Google Play, and e-mail. */
public class TellAFriendTest extends GameTestBase
{
	/** The mail that the chooser started by the game offers. */
	static Intent sentMail(GameActivity game)
	{
		Intent chooser = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the mail as its EXTRA_INTENT extra.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		return mail;
	}

	@Test
	public void tellAFriendMailsTheGooglePlayLink()
	{
		// The game_title value ends up as the id in the Google Play link below.
		setting("game_title", "com.example.game");
		startGame().bfgTaF();
		idle();

		Intent mail = sentMail(game);
		assertEquals("Check out Game Library for Android", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("I am playing Game Library on Android. Get it here: "
				+ "https://play.google.com/store/apps/details?id=com.example.game", mail.getStringExtra(Intent.EXTRA_TEXT));
		// Tell a friend sets no recipient; only androidSendEmail fills EXTRA_EMAIL.
		assertFalse(mail.hasExtra(Intent.EXTRA_EMAIL));
		assertTrue(logs("bfglib").contains("showTaF"));
	}

	@Test
	public void emailGoesToTheGivenAddress()
	{
		startGame().androidSendEmail("friend@example.com", "Hi", "Play with me");
		idle();

		Intent mail = sentMail(game);
		// The one address becomes a one-element EXTRA_EMAIL array.
		assertArrayEquals(new String[] { "friend@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Play with me", mail.getStringExtra(Intent.EXTRA_TEXT));
	}
}
