/*
 * Holds one game board activity reference; only a private constructor creates it.
 */
package com.belratec.chess.ui;

final class GameBoardAccessor
{
	final GameBoardActivity activity;
	
	private GameBoardAccessor( GameBoardActivity act )
	{
		this.activity = act;
	}
}
