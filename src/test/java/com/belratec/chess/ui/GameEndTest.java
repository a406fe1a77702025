/*
 * Plays two-player games (mode 1) to their end through AppHost. It then checks the status line
 * read by reflection, the sound that played, the win counters in the board's settings and the
 * sentence GameEndDialog shows. result asserts that the dialog is in front before reading it.
 */
package com.belratec.chess.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.belratec.chess.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Check, and the ends of a game: status line, sound, win count and GameEndDialog.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameEndTest
{
	private static String result( AppHost host )
	{
		assertTrue( host.front() instanceof GameEndDialog );
		return ( (TextView)host.front().findViewById( R.id.game_result ) ).getText().toString();
	}

	@Test
	public void checkIsAnnounced() throws Exception
	{
		AppHost host = new AppHost();
		host.newGame( 1, true, false );
		// After e4 and f5, the queen on h5 gives check along the diagonal to e8.
		host.play( "e2e4", "f7f5", "d1h5" );
		assertEquals( "Check!", host.status() );
		assertTrue( AppHost.played( 3 ) );

		// Blocking with g6 clears the status line to the empty string.
		host.play( "g7g6" );
		assertEquals( "", host.status() );
	}

	@Test
	public void mateEndsGameAndCountsWin() throws Exception
	{
		AppHost host = new AppHost();
		BoardSurface board = host.newGame( 1, true, false );
		// This is fool's mate: black mates on its second move, so player two, who plays black,
		// gets the win.
		host.play( "f2f3", "e7e5", "g2g4", "d8h4" );
		assertTrue( board.gameOver );
		assertEquals( "Checkmate!", host.status() );
		assertEquals( 1, board.settings.getPlayerTwoWinCount() );
		assertEquals( 0, board.settings.getPlayerOneWinCount() );
		assertTrue( AppHost.played( 13 ) );
		// This is GameEndDialog's code 2 with player one on white.
		assertEquals( "Checkmate! Player 2 wins", result( host ) );

		// OK finishes the dialog, and run() resumes the board below it.
		host.click( R.id.game_end_ok );
		assertTrue( host.front() instanceof GameBoardActivity );

		// a new game after the mate runs white's clock
		host.click( R.id.new_game_button );
		Thread.sleep( 1100 );
		host.frame();
		assertTrue( board.playerOneClock.getElapsedSeconds() >= 1 );
	}

	@Test
	public void runningOutOfTimeLoses() throws Exception
	{
		AppHost host = new AppHost();
		// The extra argument ticks the move clock box before Start is tapped.
		BoardSurface board = host.newGame( 1, true, false, R.id.config_move_clock );
		host.play( "e2e4" );
		// black's clock runs out of its 5 minutes
		board.playerTwoClock.subtractTime( -300000 );
		host.settle();
		assertTrue( board.gameOver );
		assertEquals( "Out of Time!", host.status() );
		assertEquals( 1, board.settings.getPlayerOneWinCount() );
		assertTrue( AppHost.played( 13 ) );
		// Code 7 names player one, because player two's clock ran out.
		assertEquals( "Out of Time! Player 1 wins", result( host ) );

		// Continue keeps the saved game over, with the win counted once
		host.click( R.id.game_end_ok );
		board = SaveRestoreTest.leaveAndContinue( host );
		assertTrue( board.gameOver );
		assertEquals( 1, board.settings.getPlayerOneWinCount() );
	}

	@Test
	public void drawsCountNoWin() throws Exception
	{
		AppHost host = new AppHost();
		BoardSurface board = host.newGame( 1, true, false );
		// Both knights go out and back twice, bringing the start position back for the third time.
		host.play( "g1f3", "g8f6", "f3g1", "f6g8", "g1f3", "g8f6", "f3g1", "f6g8" );
		assertEquals( "Draw by Repetition", host.status() );
		assertEquals( "Draw by Repetition", result( host ) );

		host.click( R.id.game_end_ok );
		host.click( R.id.new_game_button );
		host.settle();
		// the shortest stalemate
		host.play( "e2e3", "a7a5", "d1h5", "a8a6", "h5a5", "h7h5", "h2h4", "a6h6", "a5c7", "f7f6",
				"c7d7", "e8f7", "d7b7", "d8d3", "b7b8", "d3h7", "b8c8", "f7g6", "c8e6" );
		// The status line ends with an exclamation mark, but the dialog's text does not.
		assertEquals( "Draw by Stalemate!", host.status() );
		assertEquals( "Draw by Stalemate", result( host ) );
		// A draw adds to neither win counter.
		assertEquals( 0, board.settings.getPlayerOneWinCount() + board.settings.getPlayerTwoWinCount() );
		assertTrue( AppHost.played( 6 ) );
	}
}
