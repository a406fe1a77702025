/*
 * Drives games against the computer through AppHost. Every test builds a new run and starts a game
 * from the menu with mode 0, then plays by tapping squares and checks the board through the screen
 * letters of AppHost.at and pieces. START is the opening position in that form, rank 8 first.
 */
package com.belratec.chess.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belratec.chess.R;
import com.belvetia.chess.free.Move;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A game against the computer: the engine validates the player's move, the computer replies, the
 * clocks run and sounds play; undo takes back the reply and the move before it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComputerGameTest
{
	static final String START = "rnbqkbnr/pppppppp/......../......../......../......../PPPPPPPP/RNBQKBNR";

	@Test
	public void computerRepliesToLegalMoveOnly() throws Exception
	{
		AppHost host = new AppHost();
		BoardSurface board = host.newGame( 0, true, false );
		assertEquals( START, host.pieces() );

		// an illegal move leaves the board as it is and drops the selection
		host.move( "e2", "e5" );
		assertEquals( START, host.pieces() );
		assertNull( board.selectedPiece );

		// After settle the history holds the player's move and the computer's reply, so its size
		// is 2.
		host.move( "e2", "e4" );
		assertEquals( "P", host.at( "e4" ) );
		assertEquals( ".", host.at( "e2" ) );
		assertEquals( 2, board.moveHistory.size() );
		Move reply = (Move)board.moveHistory.get( 1 );
		assertEquals( Move.MOVE_COMPUTER, reply.getMoveType() );
		String to = reply.moveStr.substring( 2, 4 );
		assertEquals( host.at( to ).toLowerCase(), host.at( to ) );
		assertEquals( ".", host.at( reply.moveStr.substring( 0, 2 ) ) );
		// At least one of the sounds loaded at places 7, 8 and 9 must have played.
		assertTrue( AppHost.played( 7 ) || AppHost.played( 8 ) || AppHost.played( 9 ) );

		// the player's clock runs while it is the player's turn, again after the screen came back
		host.stack.get( host.stack.size() - 1 ).pause().resume();
		host.run( 0 );
		// The real sleep of 1100 ms lets at least one second pass before settle draws frames.
		Thread.sleep( 1100 );
		host.settle();
		assertTrue( board.playerOneClock.getElapsedSeconds() >= 1 );
	}

	@Test
	public void undoTakesBackReplyAndMove() throws Exception
	{
		AppHost host = new AppHost();
		BoardSurface board = host.newGame( 0, true, false );
		host.move( "d2", "d4" );
		assertEquals( 2, board.moveHistory.size() );

		host.click( R.id.undo_button );
		host.settle();
		assertEquals( 0, board.moveHistory.size() );
		assertEquals( START, host.pieces() );

		// the engine took both back too: the same move is legal again
		host.move( "d2", "d4" );
		assertEquals( 2, board.moveHistory.size() );
		assertEquals( "P", host.at( "d4" ) );
	}

	@Test
	public void newGameFromBoardAndOnRequest() throws Exception
	{
		AppHost host = new AppHost();
		BoardSurface board = host.newGame( 0, true, false );
		host.tap( "e2" );
		host.tap( "e4" );
		// Frames are drawn until the engine starts thinking, for at most 500 frames.
		for( int i = 0; i < 500 && !board.engineThinking; i++ )
		{
			host.frame();
		}
		// New game is refused while the computer thinks; the game goes on with its reply
		synchronized( board )
		{
			assertTrue( board.engineThinking );
			host.click( R.id.new_game_button );
		}
		host.settle();
		assertEquals( 2, board.moveHistory.size() );
		assertEquals( "P", host.at( "e4" ) );

		host.click( R.id.new_game_button );
		host.settle();
		assertEquals( 0, board.moveHistory.size() );
		assertEquals( START, host.pieces() );

		// a caller's request is carried out when the surface is made again
		host.move( "e2", "e4" );
		board.requestNewGame( false );
		AppHost.destroySurface( host.front() );
		AppHost.createSurface( host.front() );
		host.settle();
		assertEquals( 0, board.moveHistory.size() );
		assertEquals( START, host.pieces() );
		host.move( "e2", "e4" );
		assertEquals( 2, board.moveHistory.size() );
	}

	@Test
	public void computerOpensWhenItPlaysWhite() throws Exception
	{
		AppHost host = new AppHost();
		// Player one plays black, so the computer's first move is already in the history when
		// newGame returns.
		BoardSurface board = host.newGame( 0, false, false );
		// the board is turned: white at the top, kings on the d file
		assertEquals( 1, board.moveHistory.size() );
		assertEquals( Move.MOVE_COMPUTER, ( (Move)board.moveHistory.get( 0 ) ).getMoveType() );
		assertEquals( "K", host.at( "d8" ) );
		assertEquals( "k", host.at( "d1" ) );

		// black's e7e5 is d2d4 on the turned board
		host.move( "d2", "d4" );
		// The screen address d2 is row 6, column 3; on the turned board it is row 1, column 4,
		// which is e7.
		assertEquals( "e7e5", ( (Move)board.moveHistory.get( 1 ) ).moveStr );
		assertEquals( 3, board.moveHistory.size() );
		assertFalse( board.gameOver );
	}
}
