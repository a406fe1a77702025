package com.belratec.chess.ui;

import com.belvetia.chess.free.DraggablePiece;
import com.belvetia.chess.free.Move;
import com.belvetia.chess.free.util.BoardAddress;

/**
 * Asks the engine for the computer's move, then either rewinds the history when an undo arrived
 * during the engine call, or records the move and moves the piece on the board.
 */
final class ComputerMoveTask implements Runnable
{
	final BoardSurface board;
	final BoardSurface surface;
	
	ComputerMoveTask(BoardSurface board, BoardSurface surface)
	{
		this.board = board;
		this.surface = surface;
	}

	/**
	 * Do computer move.
	 */
	@Override
	public void run()
	{
		// Read before the engine call. The undo branch below runs only if the surface still holds
		// this game number.
		int startGameNumber = surface.gameNumber;
		
		int playerTwoTime;
		int playerOneTime;

		Move move = new Move( Move.MOVE_COMPUTER );
		
		if( board.settings.getMoveClock() ) 
		{
			playerTwoTime = board.getClockSeconds( board.playerTwoClock );
			playerOneTime = board.getClockSeconds( board.playerOneClock );
		}
		else
		{
			// Without the move clock, both sides get the think time setting times 60. For example,
			// 5 gives 300.
			playerTwoTime = (int)board.settings.getThinkTime()*60;
			
			playerOneTime = (int)board.settings.getThinkTime()*60;
		}
		
		board.startTimeMs = board.playerOneClock.getElapsedSeconds() * 1000L;

		// play the computers move by asking the engine to do so.
		String strMove = board.engine.playComputerMove(
				move,
				board.settings.getPlayerTwoColor(),
				board.difficultyLevel,
				playerTwoTime,
				playerOneTime );
		
		if( board.surfaceReady ) // In case the surface has been destroyed.
		{
			board.startTimeMs = board.playerOneClock.getElapsedSeconds() * 1000L;
			
			// Just in case someone selected undo we need to check that we are allowed to make the computer move.
			synchronized( surface ) 
			{
				board.refreshClocks();
				
				// The computer has moved, or its search was cancelled: taps are taken again.
				board.engineThinking = false;
				
				// if undo clicked then perform undo, otherwise play move.
				if( board.undoing && surface != null && startGameNumber == surface.gameNumber )
				{
					if( board.showEngineBoard )
					{
						board.engine.displayBoard( 1 ); 
					}

					board.engine.clearGameBoard();

					if( board.showEngineBoard )
					{
						board.engine.displayBoard( 1 );
					}
					
					board.rewindHistory();
				}
				else
				{
					// Selection stays blocked while the computer's piece moves. Within this
					// method, only the failure path clears it.
					board.selectionBlocked = true;
					
					// now move the computers piece.
					move.moveStr = strMove;
			
					// add the players move to the history
					board.moveHistory.add(move);
					
					try
					{
						// Now move the piece on the board.
					    String[] parts = BoardSurface.splitMove( strMove );
					    
					    // Taken before any mirroring, so the castling rook is looked up by the
					    // engine's own square name.
					    String fromAddress = parts[0];
				    
					    if( board.isFlipped() )
					    {
							parts[0] = BoardAddress.mirrorAddress( parts[0] );
							parts[1] = BoardAddress.mirrorAddress( parts[1] );
					    }
					    
					    int[] start = BoardAddress.parseAddress( parts[0] );
					    int[] end = BoardAddress.parseAddress( parts[1] );
					    
					    // the move just added to the history
					    Move lastMove = board.moveHistory.get( board.moveHistory.size() - 1 );

				    	// A castling move moves the rook before the king is moved below.
				    	if( lastMove.castled != 0 )
				    	{  	
					    	// find the rook to move then move it.
					    	board.moveRookForCastle( fromAddress, lastMove.castled );
				    	}
						
					    // we can assume that there will be a piece here as this is a valid move anyway.
						DraggablePiece selectedPiece = board.squares[start[0]][start[1]].getParent();
						// The surface is told through onPieceArrived when this piece's animation
						// finishes.
						selectedPiece.setListener( surface );
						
						// do animation
		        		selectedPiece.setLayer( 2 );

						board.squares[start[0]][start[1]].setParent( null, false );
						
						// now set the piece in the end square
						board.squares[end[0]][end[1]].setParent( selectedPiece, true );

						// handle animation of the move.
					    board.animateMove( move );
					}
					catch( Exception ex )
					{				
						// The move is already in the history at this point. Only the blocked
						// selection is undone, so the user can still select pieces.
						board.selectionBlocked = false;
						ex.printStackTrace();
					}
				}
			}
		}
	}
}
