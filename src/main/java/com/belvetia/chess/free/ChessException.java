package com.belvetia.chess.free;

/**
 * A fairly generic chess exception with an optional string description.
 */
public final class ChessException extends Exception
{ 
	public ChessException() { super(); }
	/**
	 * Checked, so callers must catch or declare it. The message is optional.
	 */
	public ChessException( String what ) { super( what ); }
}
