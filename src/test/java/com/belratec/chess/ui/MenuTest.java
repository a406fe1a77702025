/*
 * Drives the menu's More Games button through an AppHost and checks both stages the user sees.
 * Right after the click, a ProgressDialog is showing and the activity's dialogOpen flag is set.
 * Once queued work has run, the wait dialog is gone, the flag is cleared and an AlertDialog shows
 * the failure message.
 */
package com.belratec.chess.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;

import com.belratec.chess.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The menu's More Games: a wait dialog, then the alert when the ad service fails.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest
{
	@Test
	public void moreGamesWaitsThenAlertsFailure() throws Exception
	{
		AppHost host = new AppHost();
		MenuActivity menu = (MenuActivity)host.front();
		menu.findViewById( R.id.menu_more_games ).performClick();
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue( wait instanceof ProgressDialog );
		assertTrue( wait.isShowing() );
		assertTrue( menu.dialogOpen );

		// At the click nothing has failed yet, because the wait dialog is still up; the failure
		// reaches the menu only when queued main-thread work runs here.
		host.run( 0 );
		assertFalse( wait.isShowing() );
		assertFalse( menu.dialogOpen );
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue( alert.isShowing() );
		assertEquals( "We were unable to load the More Games Screen at this time, please try again later.",
				shadowOf( alert ).getMessage().toString() );
	}
}
