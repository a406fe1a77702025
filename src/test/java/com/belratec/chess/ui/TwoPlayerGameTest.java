/*
 * Plays a two-player game on a board that turns for the side to move. Every square the test taps
 * or reads is therefore in screen terms, while moveHistory holds real board moves. The checks go
 * from a move, through its undo, to a new move from the restored position. The test then starts a
 * new game while black is to move to see which clock runs.
 */
package com.belratec.chess.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belratec.chess.R;
import com.belvetia.chess.free.Move;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Two players on one board that turns for the player to move; undo takes back one move.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TwoPlayerGameTest
{
	@Test
	public void boardTurnsForEachPlayerAndUndoesOneMove() throws Exception
	{
		AppHost host = new AppHost();
		BoardSurface board = host.newGame( 1, true, true );

		host.move( "e2", "e4" );
		// turned: black at the bottom, white's pawn from e4 seen on d5
		assertEquals( "k", host.at( "d1" ) );
		assertEquals( "P", host.at( "d5" ) );

		// black's e7e5 is d2d4 on the turned board
		host.move( "d2", "d4" );
		assertEquals( "e7e5", ( (Move)board.moveHistory.get( 1 ) ).moveStr );
		// The move is recorded as player two's, so the move type follows the side that moved.
		assertEquals( Move.MOVE_PLAYER2, ( (Move)board.moveHistory.get( 1 ) ).getMoveType() );
		assertEquals( "K", host.at( "e1" ) );
		assertEquals( "p", host.at( "e5" ) );

		host.click( R.id.undo_button );
		host.settle();
		assertEquals( 1, board.moveHistory.size() );
		// black to move again, so black is back at the bottom with its pawn home
		assertEquals( "k", host.at( "d1" ) );
		assertEquals( "p", host.at( "d2" ) );
		assertEquals( ".", host.at( "d4" ) );

		// and the engine agrees: black plays another move
		host.move( "e2", "e4" );
		// After the undo, black's d7d5, also entered as e2e4 on the turned board, takes index 1 in
		// place of the undone e7e5.
		assertEquals( "d7d5", ( (Move)board.moveHistory.get( 1 ) ).moveStr );

		// a new game with black to move runs white's clock, not black's
		host.move( "g1", "f3" );
		host.click( R.id.new_game_button );
		Thread.sleep( 1100 );
		host.frame();
		// One second of sleep and a drawn frame are enough to show a whole second on
		// playerOneClock while playerTwoClock stays at zero.
		assertTrue( board.playerOneClock.getElapsedSeconds() >= 1 );
		assertEquals( 0, board.playerTwoClock.getElapsedSeconds() );
	}
}
