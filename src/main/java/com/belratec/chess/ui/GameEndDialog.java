/*
 * Reads the integer result code from the starting intent, maps it to a sentence that names the
 * winner using the player names from GameSettings, and closes when OK is tapped.
 */
package com.belratec.chess.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.belratec.chess.R;
import com.belvetia.chess.free.GameSettings;

/**
 * Dialog over the board that names the result of a finished game: the extra "GameResult" holds
 * the codes of BoardSurface.setStatusMessage.
 */
public class GameEndDialog extends Activity
{
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.game_end );

		// A missing extra gives 0, which falls through to the default text.
		int result = getIntent().getIntExtra( "GameResult", 0 );
		GameSettings settings = GameSettings.getInstance( this );
		String playerOne = settings.getPlayerOneName( true );
		String playerTwo = settings.getPlayerTwoName( true );
		// code 3: white has mated, code 2: black has; color 1 is white
		String white = settings.getPlayerOneColor() == 1 ? playerOne : playerTwo;
		String black = settings.getPlayerOneColor() == 1 ? playerTwo : playerOne;

		String text;
		switch( result )
		{
			case 1: text = "Draw by Stalemate"; break;
			case 2: text = "Checkmate! " + black + " wins"; break;
			case 3: text = "Checkmate! " + white + " wins"; break;
			case 4: text = "Draw by 50 Moves"; break;
			case 5: text = "Draw by Repetition"; break;
			// The clock codes name players by number, not by color: code 6 names player two and
			// code 7 player one, whatever colors they play.
			case 6: text = "Out of Time! " + playerTwo + " wins"; break;
			case 7: text = "Out of Time! " + playerOne + " wins"; break;
			default: text = "Game over"; break;
		}
		( (TextView)findViewById( R.id.game_result ) ).setText( text );
		findViewById( R.id.game_end_ok ).setOnClickListener( v -> finish() );
	}
}
