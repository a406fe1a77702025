package com.belvetia.chess.free.engine;

import com.belvetia.chess.free.Move;

/*
 * JNI bindings to the native chess engine library.
 */
public class ChessEngine {

	/**
	 * Method getResultCode.
	 * 
	 * @return int
	 */
	public native int getResultCode();

	/**
	 * Cancels a search within the search thread.
	 */
	public native void cancelSearch();

	/**
	 * 
	 * @param bookPath
	 */
	public native void initEngine(String bookPath);

	/*
	 * Clears all pieces from the board.
	 */
	public native void clearGameBoard();

	public native void displayBoard(int display);

	public native boolean isCurrentPlayerInCheck();

	/**
	 * @param currentMove
	 *            move object
	 */
	public native void undoMove(Move currentMove);

	/*
	 * Commences a new game. Loads the default board setup.
	 */
	public native void newGame();

	public native boolean isMoveValid(Move currentMove);

	public native void playHumanMove(Move moveObj);

	/**
	 * Implemented natively. Arguments go to the native engine without any checks on the Java side.
	 */
	public native String playComputerMove(Move currentMove, int color, float ratio, int ownSeconds, int otherSeconds);
	
	
	public native void setTimeConstraints(int fullMoveTime, int minutes, int increment);

	static {
		// This runs once on first use of the class. If the library is missing, every native method
		// becomes unusable and loading fails with UnsatisfiedLinkError.
		System.loadLibrary("chesslib");
	}

}
