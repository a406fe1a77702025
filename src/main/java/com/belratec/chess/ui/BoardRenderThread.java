package com.belratec.chess.ui;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

/**
 * Thread to continuously draw the board surface.
 */
public final class BoardRenderThread extends Thread 
{
	private BoardSurface boardSurface;
	private SurfaceHolder holder; 
	private volatile boolean running = false;
	
	public BoardRenderThread( SurfaceHolder holder, BoardSurface boardSurface ) 
    {
		this.holder = holder;
		this.boardSurface = boardSurface;
	}
	
	public final void setRunning( boolean run )
	{
		this.running = run; 
	}
	
	@Override 
	public final void run() 
    {
		Canvas c; 
		// Each pass locks, draws and posts one frame until setRunning(false) is called.
		while( running ) 
		{
			c = null; 
			try 
			{
				synchronized( holder ) 
				{
					c = holder.lockCanvas();
					// Drawing happens under the holder's monitor, so any other code locked on the
					// same holder waits for the frame.
					boardSurface.onDraw( c );
				}
			}
			finally 
			{
				// do this in a finally so that if an exception is thrown 
				// during the above, we don't leave the Surface in an 
				// inconsistent state 
				
				if( c != null ) 
				{
					holder.unlockCanvasAndPost( c );
				}
			}
		} // end while
	}
}
