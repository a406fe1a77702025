/*
 * Runnable that refreshes the activity's game clocks when run, skipping the call while no clock
 * exists.
 */
package com.belratec.chess.ui;

final class ClockTickTask implements Runnable
{
	final GameBoardActivity activity;
	
	ClockTickTask( GameBoardActivity act )
	{
		this.activity = act;
	}
	
	@Override
	public void run() 
	{
		if( activity.gameClock != null )
	 	{
			activity.gameClock.refreshClocks();
		}
	}
}
