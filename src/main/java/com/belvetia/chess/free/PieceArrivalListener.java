package com.belvetia.chess.free;

/**
 * Notified when a piece has finished moving to its new location.
 */
public interface PieceArrivalListener 
{
	/**
	 * DraggablePiece calls this once its 300 ms move has ended and the piece sits exactly on its
	 * target.
	 */
	public void onPieceArrived( DraggablePiece piece );
}
