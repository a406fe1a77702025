/*
 * Opens the setup screen from the menu, sets every control to a value other than its default, and
 * starts a game. It then reads the board's GameSettings to check how each widget value was
 * converted: names, colours, a seek bar scaled to a float, and spinner positions turned into
 * values. It also checks that a fresh starting position was set up. A second AppHost then reopens
 * the setup screen, and its widgets must show the same choices, so they are stored beyond one
 * host.
 */
package com.belratec.chess.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.belratec.chess.R;
import com.belvetia.chess.free.GameSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Player setup: every choice reaches the board's GameSettings and a new game, and the choices are
 * shown again on the next launch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerSetupTest
{
	@Test
	public void choicesReachNewGameAndPersist() throws Exception
	{
		AppHost host = new AppHost();
		host.click( R.id.menu_new_game );
		Activity config = host.front();
		assertTrue( config instanceof PlayerConfigActivity );

		( (RadioGroup)config.findViewById( R.id.config_mode ) ).check( R.id.config_two_players );
		( (EditText)config.findViewById( R.id.config_player_one_name ) ).setText( "Ann" );
		( (EditText)config.findViewById( R.id.config_player_two_name ) ).setText( "" );
		( (RadioGroup)config.findViewById( R.id.config_color ) ).check( R.id.config_black );
		( (SeekBar)config.findViewById( R.id.config_difficulty ) ).setProgress( 3 );
		( (Spinner)config.findViewById( R.id.config_think_time ) ).setSelection( 4 );
		( (CheckBox)config.findViewById( R.id.config_move_clock ) ).setChecked( true );
		( (Spinner)config.findViewById( R.id.config_initial_time ) ).setSelection( 1 );
		( (Spinner)config.findViewById( R.id.config_increment ) ).setSelection( 2 );
		( (CheckBox)config.findViewById( R.id.config_rotate_board ) ).setChecked( false );
		( (CheckBox)config.findViewById( R.id.config_sound ) ).setChecked( false );
		// The board and its settings are read only after host.settle() returns; the start click
		// alone is not relied on.
		host.click( R.id.config_start );
		host.settle();

		BoardSurface board = host.board();
		GameSettings settings = board.settings;
		assertEquals( 1, settings.getGameMode() );
		assertEquals( "Ann", settings.getPlayerOneName( true ) );
		// The empty second name set above comes back as "Player 2", so a blank field falls back to
		// a default rather than staying empty.
		assertEquals( "Player 2", settings.getPlayerTwoName( true ) );
		// Choosing black for player one shows up as colour 0 for player one and 1 for player two.
		assertEquals( 0, settings.getPlayerOneColor() );
		assertEquals( 1, settings.getPlayerTwoColor() );
		// Seek bar progress 3 is read back as 0.3; the delta absorbs float rounding.
		assertEquals( 0.3f, settings.getDifficultyLevel(), 0.001f );
		// Spinner position 4 gives 10, and positions 1 and 2 below give 3 and 5, so the settings
		// hold the chosen values, not the spinner indices.
		assertEquals( 10, settings.getThinkTime() );
		assertTrue( settings.getMoveClock() );
		assertEquals( 3, settings.getInitialTime() );
		assertEquals( 5, settings.getTimeAddition() );
		assertFalse( settings.getRotateBoard() );
		assertFalse( settings.getSoundEnabled() );
		// a new game: with two players white stands at the bottom
		assertEquals( 0, board.moveHistory.size() );
		// The square's piece is reached through getParent(); colour 1 and type 2 on squares[7][4]
		// confirm the expected king is back on its starting square.
		assertEquals( 1, board.squares[7][4].getParent().getPieceColor() );
		assertEquals( 2, board.squares[7][4].getParent().getPieceType() );

		// the next launch shows the stored choices
		AppHost again = new AppHost();
		again.click( R.id.menu_new_game );
		config = again.front();
		// The second launch compares the widgets themselves, so the restored screen must preselect
		// each control, not just keep the values in the settings.
		assertEquals( R.id.config_two_players, ( (RadioGroup)config.findViewById( R.id.config_mode ) ).getCheckedRadioButtonId() );
		assertEquals( "Ann", ( (EditText)config.findViewById( R.id.config_player_one_name ) ).getText().toString() );
		assertEquals( R.id.config_black, ( (RadioGroup)config.findViewById( R.id.config_color ) ).getCheckedRadioButtonId() );
		assertEquals( 3, ( (SeekBar)config.findViewById( R.id.config_difficulty ) ).getProgress() );
		// getSelectedItem returns an Object, so this equals check passes only if the spinner's
		// adapter holds Integer items.
		assertEquals( 10, ( (Spinner)config.findViewById( R.id.config_think_time ) ).getSelectedItem() );
		assertTrue( ( (CheckBox)config.findViewById( R.id.config_move_clock ) ).isChecked() );
		assertEquals( 3, ( (Spinner)config.findViewById( R.id.config_initial_time ) ).getSelectedItem() );
		assertEquals( 5, ( (Spinner)config.findViewById( R.id.config_increment ) ).getSelectedItem() );
		assertFalse( ( (CheckBox)config.findViewById( R.id.config_rotate_board ) ).isChecked() );
		assertFalse( ( (CheckBox)config.findViewById( R.id.config_sound ) ).isChecked() );
	}
}
