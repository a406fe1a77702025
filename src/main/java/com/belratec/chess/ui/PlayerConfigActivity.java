/*
 * Fills the setup form from GameSettings. When Start is tapped it writes every field back, clears
 * the saved-game flag and posts a StartGameTask to the main thread. The radio groups store 0 or 1,
 * the seek bar stores a fraction, and three spinners hold the integers of fixed resource arrays.
 * choices must run before chosen, because chosen casts the selected item to the Integer that the
 * adapter built in choices holds.
 */
package com.belratec.chess.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.belratec.chess.R;
import com.belvetia.chess.free.GameSettings;

/**
 * Player setup: shows and stores every GameSettings choice that the board reads, then starts a
 * new game.
 */
public class PlayerConfigActivity extends Activity
{
	private GameSettings settings;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.player_config );
		settings = GameSettings.getInstance( this );

		// Game mode 0 means against the computer; any other stored value selects two players.
		check( R.id.config_mode, settings.getGameMode() == 0 ? R.id.config_vs_computer : R.id.config_two_players );
		text( R.id.config_player_one_name ).setText( settings.getPlayerOneName( false ) );
		text( R.id.config_player_two_name ).setText( settings.getPlayerTwoName( false ) );
		// Color 1 is white; any other value selects black.
		check( R.id.config_color, settings.getPlayerOneColor() == 1 ? R.id.config_white : R.id.config_black );
		// The difficulty is stored as a fraction of the bar's maximum: with a maximum of 10, a
		// stored 0.5 shows as progress 5, and progress 5 is stored back as 5 / 10 = 0.5.
		bar().setProgress( Math.round( settings.getDifficultyLevel() * bar().getMax() ) );
		choices( R.id.config_think_time, R.array.think_times, settings.getThinkTime() );
		box( R.id.config_move_clock ).setChecked( settings.getMoveClock() );
		choices( R.id.config_initial_time, R.array.initial_times, settings.getInitialTime() );
		choices( R.id.config_increment, R.array.increments, settings.getTimeAddition() );
		box( R.id.config_rotate_board ).setChecked( settings.getRotateBoard() );
		box( R.id.config_sound ).setChecked( settings.getSoundEnabled() );

		findViewById( R.id.config_start ).setOnClickListener( v -> {
			RadioGroup mode = findViewById( R.id.config_mode );
			RadioGroup color = findViewById( R.id.config_color );
			// Only the two-players button gives mode 1; any other checked id, including none,
			// gives 0.
			settings.setGameMode( mode.getCheckedRadioButtonId() == R.id.config_two_players ? 1 : 0 );
			settings.setPlayerOneName( text( R.id.config_player_one_name ).getText().toString() );
			settings.setPlayerTwoName( text( R.id.config_player_two_name ).getText().toString() );
			// Only the black button gives color 0; otherwise player one is white.
			settings.setPlayerOneColor( color.getCheckedRadioButtonId() == R.id.config_black ? 0 : 1 );
			settings.setDifficultyLevel( (float)bar().getProgress() / bar().getMax() );
			settings.setThinkTime( chosen( R.id.config_think_time ) );
			settings.setMoveClock( box( R.id.config_move_clock ).isChecked() );
			settings.setInitialTime( chosen( R.id.config_initial_time ) );
			settings.setTimeAddition( chosen( R.id.config_increment ) );
			settings.setRotateBoard( box( R.id.config_rotate_board ).isChecked() );
			settings.setSoundEnabled( box( R.id.config_sound ).isChecked() );
			// the board begins a new game
			settings.setGameSaved( false );
			new Handler().post( new StartGameTask( this ) );
		} );
	}

	private void check( int group, int button )
	{
		( (RadioGroup)findViewById( group ) ).check( button );
	}

	private EditText text( int id )
	{
		return findViewById( id );
	}

	private CheckBox box( int id )
	{
		return findViewById( id );
	}

	private SeekBar bar()
	{
		return findViewById( R.id.config_difficulty );
	}

	/** Fills a spinner with the fixed choices of an array and selects the stored value. */
	private void choices( int spinnerId, int arrayId, long value )
	{
		int[] values = getResources().getIntArray( arrayId );
		Integer[] items = new Integer[values.length];
		int selected = 0;
		for( int i = 0; i < values.length; i++ )
		{
			items[i] = values[i];
			// A stored value that is not in the array leaves the first entry selected; if the
			// array repeats a value, the last match wins.
			if( values[i] == value )
			{
				selected = i;
			}
		}
		Spinner spinner = findViewById( spinnerId );
		spinner.setAdapter( new ArrayAdapter<>( this, android.R.layout.simple_spinner_item, items ) );
		spinner.setSelection( selected );
	}

	private long chosen( int spinnerId )
	{
		// The Integer item is unboxed and widened to long for the settings setters.
		return (Integer)( (Spinner)findViewById( spinnerId ) ).getSelectedItem();
	}
}
