/*
 * Each test starts a two-player game and plays coordinate moves up to a special move. It checks
 * every square that move touches, then undoes it and checks that all those squares are restored.
 * The promotion test also drives the choice dialog: the back key cancels it, an outside touch does
 * not, and a chosen item decides the piece.
 */
package com.belratec.chess.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.belratec.chess.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Castling, en passant and promotion on a two-player board, and their undo.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpecialMovesTest
{
	@Test
	public void rookFollowsCastlingAndGoesHomeOnUndo() throws Exception
	{
		AppHost host = new AppHost();
		host.newGame( 1, true, false );
		// Castling is given as the king's move alone, e1g1; the rook's move from h1 to f1 is
		// checked separately.
		host.play( "e2e4", "e7e5", "g1f3", "b8c6", "f1c4", "g8f6", "e1g1" );
		assertEquals( "K", host.at( "g1" ) );
		assertEquals( "R", host.at( "f1" ) );
		assertEquals( ".", host.at( "h1" ) );
		assertTrue( AppHost.played( 2 ) );

		host.click( R.id.undo_button );
		host.settle();
		// A single undo puts back both the king and the rook.
		assertEquals( "K", host.at( "e1" ) );
		assertEquals( "R", host.at( "h1" ) );
		assertEquals( ".", host.at( "f1" ) );
	}

	@Test
	public void enPassantRemovesTakenPawnAndUndoBringsItBack() throws Exception
	{
		AppHost host = new AppHost();
		host.newGame( 1, true, false );
		host.play( "e2e4", "a7a6", "e4e5", "d7d5", "e5d6" );
		assertEquals( "P", host.at( "d6" ) );
		assertEquals( ".", host.at( "d5" ) );
		assertEquals( "En passent capture", host.status() );
		assertTrue( AppHost.played( 5 ) );

		host.click( R.id.undo_button );
		host.settle();
		assertEquals( "p", host.at( "d5" ) );
		assertEquals( "P", host.at( "e5" ) );
		assertEquals( ".", host.at( "d6" ) );
	}

	@Test
	public void promotionTakesChosenPieceBackKeyCancelsAndUndoRestores() throws Exception
	{
		AppHost host = new AppHost();
		BoardSurface board = host.newGame( 1, true, false );
		// After these eight moves, white's pawn stands on b7 next to the black rook on a8, and
		// g8f6 hands the move back to white.
		host.play( "a2a4", "b7b5", "a4b5", "a7a6", "b5a6", "c8b7", "a6b7", "g8f6" );

		// the back key closes the dialog and the board takes taps again
		host.tap( "b7" );
		host.tap( "a8" );
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue( dialog.isShowing() );
		dialog.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK ) );
		dialog.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK ) );
		assertFalse( dialog.isShowing() );
		// Cancelling clears the selection and the block on new selections, and the pawn stays on
		// b7, so no move was made.
		assertNull( board.selectedPiece );
		assertFalse( board.selectionBlocked );
		assertEquals( "P", host.at( "b7" ) );

		// a touch beside the dialog leaves it open
		host.tap( "b7" );
		host.tap( "a8" );
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// An outside touch is sent directly to the dialog; it must stay open, so the dialog does
		// not cancel on outside touches.
		dialog.onTouchEvent( MotionEvent.obtain( 0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0 ) );
		assertTrue( dialog.isShowing() );
		// Item 0 gives a knight and item 3 below a queen, as the checks after each choice show.
		shadowOf( dialog ).clickOnItem( 0 );
		host.settle();
		assertEquals( "N", host.at( "a8" ) );
		assertEquals( ".", host.at( "b7" ) );
		assertTrue( AppHost.played( 11 ) );

		host.click( R.id.undo_button );
		host.settle();
		assertEquals( "P", host.at( "b7" ) );
		// Undo also restores the black rook that was taken on a8.
		assertEquals( "r", host.at( "a8" ) );

		host.tap( "b7" );
		host.tap( "a8" );
		shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).clickOnItem( 3 );
		host.settle();
		assertEquals( "Q", host.at( "a8" ) );
		// Index 8 follows the eight setup moves; the earlier promotion was undone, so this one
		// takes its place and is written with its piece letter.
		assertEquals( "b7a8q", ( (com.belvetia.chess.free.Move)board.moveHistory.get( 8 ) ).moveStr );
	}
}
