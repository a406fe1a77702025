/*
 * Runs the main menu, whose buttons open player setup, the board, or the ad service's More Apps
 * page behind a wait dialog. On each resume the ad session restarts, and Continue shows only when
 * GameSettings reports a saved game. The static helpers are called from outside with the activity
 * and close the wait dialog.
 */
package com.belratec.chess.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.belratec.chess.R;
import com.belvetia.chess.free.GameSettings;
import com.belvetia.chess.free.ProductKeys;
import com.chartboost.sdk.Chartboost;

/**
 * Main menu: new game, continue a saved game, More Games from the ad service.
 */
public class MenuActivity extends Activity
{
	boolean dialogOpen = false;
	boolean interstitialClosed = false;
	private ProgressDialog waitDialog = null;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.menu );

		findViewById( R.id.menu_new_game ).setOnClickListener( v -> startActivity( new Intent( this, PlayerConfigActivity.class ) ) );
		findViewById( R.id.menu_continue ).setOnClickListener( v -> startActivity( new Intent( this, GameBoardActivity.class ) ) );
		findViewById( R.id.menu_more_games ).setOnClickListener( v -> {
			// dialogOpen and waitDialog stay set until showMoreGamesError clears them.
			dialogOpen = true;
			waitDialog = ProgressDialog.show( this, null, getString( R.string.loading ) );
			Chartboost.a().showMoreApps();
		} );
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// This runs on every resume, so coming back from the board or the promo starts a new
		// session with a new MenuAdListener.
		Chartboost.a().startSession( this, ProductKeys.appId( true ), ProductKeys.appSignature( true ), new MenuAdListener( this ) );

		boolean saved = GameSettings.getInstance( this ).getGameSaved();
		findViewById( R.id.menu_continue ).setVisibility( saved ? View.VISIBLE : View.GONE );
	}

	/** Closes the More Games wait dialog. */
	static void showMoreGamesError( MenuActivity activity )
	{
		// The null check means a second call, or a call with no open dialog, leaves the dialog
		// alone.
		if( activity.waitDialog != null )
		{
			activity.waitDialog.dismiss();
			activity.waitDialog = null;
		}
		activity.dialogOpen = false;
	}

	/** An offer on the More Apps page was clicked. */
	static void onMoreGamesClicked( MenuActivity activity )
	{
		showMoreGamesError( activity );
	}
}
