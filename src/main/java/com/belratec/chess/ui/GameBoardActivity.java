/*
 * Wires the board surface into its root layout and buttons. On every resume it posts a
 * ClockTickTask to the main thread, and on every pause it saves the game, so each leave-and-return
 * pair goes through both.
 */
package com.belratec.chess.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.RelativeLayout;

import com.belratec.chess.R;

/**
 * Hosts the board surface, with Undo and New game below the board. Leaving the screen saves the
 * game; coming back runs the clocks again.
 */
public class GameBoardActivity extends Activity
{
	BoardSurface gameClock = null;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.game_board );

		gameClock = findViewById( R.id.board_surface );
		gameClock.setLayout( (RelativeLayout)findViewById( R.id.gameboard_root ) );

		findViewById( R.id.undo_button ).setOnClickListener( v -> gameClock.undoMove() );
		// While the computer thinks, New game does nothing, as taps on the board do.
		findViewById( R.id.new_game_button ).setOnClickListener( v -> {
			// Taking the surface's lock makes the engineThinking check and startNewGame one step
			// with respect to other code that holds that lock.
			synchronized( gameClock )
			{
				if( !gameClock.engineThinking )
				{
					gameClock.startNewGame();
				}
			}
		} );
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		new Handler().post( new ClockTickTask( this ) );
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		gameClock.saveGame();
	}
}
