/*
 * Runnable that opens the game board activity from the player configuration activity when it runs.
 */
package com.belratec.chess.ui;

import android.content.Intent;

final class StartGameTask implements Runnable
{
	final PlayerConfigActivity activity;
	
	StartGameTask( PlayerConfigActivity act )
	{
		this.activity = act;
	}
	
	@Override
	public void run()
	{
		Intent intent = new Intent( activity, GameBoardActivity.class );
		
		activity.startActivity(intent);
	}
}
