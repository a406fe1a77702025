/*
 * Each test plays into a game, leaves the board, and uses the menu's Continue to get a restored
 * board. It then compares pieces, move history and clocks with what was there before leaving.
 * leaveAndContinue holds the shared steps and returns the new BoardSurface, so later checks on it
 * see the restored game rather than the old object. The second test leaves in the middle of the
 * computer's search to check that the search is taken up again after Continue.
 */
package com.belratec.chess.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.belratec.chess.R;
import com.belvetia.chess.free.Move;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Leaving the board saves the game; the menu's Continue restores pieces, engine position and
 * clocks, and the computer thinks again if it was its turn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveRestoreTest
{
	/** Back from the board and from the setup screen to the menu, then Continue. */
	static BoardSurface leaveAndContinue( AppHost host ) throws Exception
	{
		host.back();
		host.back();
		assertTrue( host.front() instanceof MenuActivity );
		// A visible Continue button shows that leaving the board left a saved game behind.
		assertEquals( View.VISIBLE, host.front().findViewById( R.id.menu_continue ).getVisibility() );
		host.click( R.id.menu_continue );
		host.settle();
		return host.board();
	}

	@Test
	public void continueRestoresSavedGame() throws Exception
	{
		AppHost host = new AppHost();
		host.newGame( 0, true, false );
		// Sleeping lets player one's clock run past a second before moving, so the restored clock
		// can be checked against a lower bound.
		Thread.sleep( 1100 );
		host.move( "e2", "e4" );
		String pieces = host.pieces();
		// the player thinks after the computer's reply too
		Thread.sleep( 1100 );
		host.frame();

		BoardSurface board = leaveAndContinue( host );
		assertEquals( pieces, host.pieces() );
		// Two entries: the player's e2e4 and the computer's reply.
		assertEquals( 2, board.moveHistory.size() );
		// About 1.1 s before e2e4 and 1.1 s after the reply ran on player one's clock, so at least
		// 2 whole seconds must survive the restore.
		assertTrue( board.playerOneClock.getElapsedSeconds() >= 2 );

		host.move( "d2", "d4" );
		// d2d4 goes in at index 2, and the computer's answer makes 4 entries.
		assertEquals( 4, board.moveHistory.size() );
		assertEquals( "d2d4", ( (Move)board.moveHistory.get( 2 ) ).moveStr );
	}

	@Test
	public void computerThinksAgainAfterContinue() throws Exception
	{
		AppHost host = new AppHost();
		BoardSurface board = host.newGame( 0, true, false );
		host.tap( "a2" );
		host.tap( "a3" );
		// Frames are drawn until the search has really started, so leaving cancels a live search
		// rather than one not yet begun.
		while( !board.engineThinking )
		{
			host.frame();
		}
		// leave while the computer thinks: its search is cancelled and the game saved
		BoardSurface restored = leaveAndContinue( host );
		// The old board kept only a2a3 because its search was cancelled; the restored board gains
		// the computer's reply after Continue.
		assertEquals( 1, board.moveHistory.size() );
		assertEquals( 2, restored.moveHistory.size() );
		assertEquals( Move.MOVE_COMPUTER, ( (Move)restored.moveHistory.get( 1 ) ).getMoveType() );
	}
}
