/*
 * Completes a pawn promotion chosen in the dialog. It maps the clicked item to a piece letter,
 * extends the pending move string, hands the move to the engine and the history, puts the piece
 * back on its target square and starts its animation, all under the surface's lock.
 */
package com.belratec.chess.ui;

import android.content.DialogInterface;

import com.belvetia.chess.free.DraggablePiece;
import com.belvetia.chess.free.Move;

/**
 * Click listener of the promotion dialog: appends the chosen piece's letter to the surface's
 * move string and plays the move as BoardSurface.onTouch plays a plain one.
 */
final class PromotionListener implements DialogInterface.OnClickListener
{
	final BoardSurface board;
	final CharSequence[] items;
	final int turn;
	final BoardSurface surface;
	final int row;
	final int col;

	PromotionListener( BoardSurface board, CharSequence[] items, int turn, BoardSurface surface, int row, int col )
	{
		this.board = board;
		this.items = items;
		this.turn = turn;
		this.surface = surface;
		this.row = row;
		this.col = col;
	}

	@Override
	public void onClick( DialogInterface dialog, int which )
	{
		String item = items[which].toString();
		// Any item other than Knight, Bishop or Rook becomes a queen; for example, a pending e7e8
		// with Rook becomes e7e8r.
		String letter = item.equals( "Knight" ) ? "n" : item.equals( "Bishop" ) ? "b" : item.equals( "Rook" ) ? "r" : "q";

		synchronized( surface )
		{
			surface.moveString = surface.moveString + letter;

			Move move = new Move( turn );
			move.moveStr = surface.moveString;
			board.engine.playHumanMove( move );
			board.moveHistory.add( move );

			DraggablePiece piece = surface.selectedPiece;
			// The piece leaves its touch square and takes the surface as its listener again before
			// it is parented to the target square.
			piece.touch.setParent( null, false );
			piece.setHighlighted( false );
			piece.setListener( surface );
			// Layer 1: the arrival is handled as a finished human move.
			piece.setLayer( 1 );
			board.squares[row][col].setParent( piece, true );

			surface.animateMove( move );
		}
	}
}
