/*
 * Dispatches the surface's messages on the main thread under the surface's lock. Codes 3 and 6 go
 * to rotatePieces with the code, code 100 passes arg1 and arg2 to notifyGameResult, and any other
 * code is ignored.
 */
package com.belratec.chess.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The board surface's handler: turns a two-player board after a move (3) or an undo (6), and
 * ends the game with the engine's result (100).
 */
final class MessageHandler extends Handler
{
	final BoardSurface surface;

	MessageHandler( BoardSurface surface )
	{
		super( Looper.getMainLooper() );
		this.surface = surface;
	}

	@Override
	public void handleMessage( Message msg )
	{
		synchronized( surface )
		{
			if( msg.what == 3 || msg.what == 6 )
			{
				surface.rotatePieces( msg.what );
			}
			else if( msg.what == 100 )
			{
				surface.notifyGameResult( msg.arg1, msg.arg2 );
			}
		}
	}
}
