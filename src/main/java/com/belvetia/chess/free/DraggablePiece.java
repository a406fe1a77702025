package com.belvetia.chess.free;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

/**
 * Representation of a piece on a chess board.
 */
public final class DraggablePiece 
{	
	public Square touch;
	private int pieceType;
	private int pieceColor;
	private boolean highlighted;
	private int fallbackHeight;
	private int fallbackWidth;
	private Bitmap bitmapNormal;
	private Bitmap bitmapHighlight;
	private Context context;
	private int startX;
	private int startY;
	private int endX;
	private int endY;
	private double distance;
	private long startTime;
	private long lastTime;
	private double angle;
	private boolean moving;
	private int layer; // used for order when rendering.
	private PieceArrivalListener listener;
	
	/**
	 * Constructor ( constructs a new piece of specified type and color )
	 * @param context The application context for loading resources.
	 * @param pieceType The piece type.
	 * @param pieceColor The piece color.
	 */
	public DraggablePiece(Context context, int pieceType, int pieceColor, int width, int height)
	{
		this.touch = null;
		this.highlighted = false;
		this.bitmapNormal = null;
		this.bitmapHighlight = null;
		this.startX = 0;
		this.startY = 0;
		this.endX = 0;
		this.endY = 0;
		this.distance = 0.0;
		// -1 means the animation has not yet recorded its start time.
		this.startTime = -1;
		this.lastTime = -1;
		this.angle = 0.0;
		this.moving = false;
		this.layer = 0;
		this.listener = null;
		
		this.pieceType = pieceType;
		this.pieceColor = pieceColor;
		this.context = context;
		this.fallbackHeight = height;
		this.fallbackWidth = width;
	}
	
	/**
	 * Move the piece so that the centre has the coordinates of the specified touch square.
	 * @param touch The touch location for this piece.
	 * @param dragging True if actually dragging it.
	 */
	public final void updateTouch( Square touch, boolean dragging ) 
	{ 
		this.touch = touch;
		
		// Outside a drag, the piece snaps to the square and stops. Otherwise the square becomes
		// the target and the path is worked out. A null touch reaches the else branch and is read,
		// so callers must pass a square.
		if( this.touch != null && !dragging )
		{
			this.startX = touch.getX();
			this.startY = touch.getY();
			this.moving = false;
		}
		else
		{
			this.endX = touch.getX();
			this.endY = touch.getY();
			
			int dy = endY-startY;
			int dx = endX-startX;
			
			// Truncated to whole pixels. From (0,0) to (3,4) gives 5.
			this.distance = (int) Math.sqrt( dy*dy + dx*dx );
			
			// Screen y is flipped so the angle is measured counterclockwise with y upward. A
			// target straight above gives pi/2, and one to the right gives 0.
			Point vector1 = new Point( endX-startX, startY - endY ); // work vector from the bottom left
			Point vector2 = new Point(1,0); // normal vector from the bottom left
			
			// use dot product and cross product to get the angle from the x axis.
			double dp = vector1.x * vector2.x + vector1.y * vector2.y; 
			double cp = vector1.y * vector2.x - vector1.x * vector2.y;
			this.angle = Math.atan2(cp, dp);
			
			this.moving = true;
		}
	}
	
	/**
	 * Set a listener so that event can be added when the piece has completed any animation request.
	 * @param listener
	 */
	public final void setListener( PieceArrivalListener listener )
	{
		this.listener = listener;
	}
	
	/** 
	 * Get the type of this piece.
	 * @return The piece type.
	 */
	public final int getPieceType() { return pieceType; }
	
	/** 
	 * Get the color of this piece.
	 * @return The piece color.
	 */
	public final int getPieceColor() { return pieceColor; }
	
	/**
	 * Set the highlighted state of the piece. Highlighted pieces are displayed
	 * with a different bitmap.
	 * @param highlighted True to highlight the piece, false otherwise.
	 */
	public final void setHighlighted( boolean highlighted ) 
	{ 
		this.highlighted = highlighted; 
	}
	
	/**
	 * Get the width of the chess piece bitmap.
	 * @return The piece bitmap width.
	 */
	public final int getWidth() 
	{ 
		// Before the bitmaps are loaded, the size given at construction is used instead.
		Bitmap bm = getBitmap();
		
		if( bm == null )
		{
			return fallbackWidth;
		}
		else
		{
			return bm.getWidth();
		}
	}
	
	/**
	 * Get the height of the chess piece bitmap.
	 * @return The piece bitmap height.
	 */
	public final int getHeight() 
	{ 
		Bitmap bm = getBitmap();
		
		if( bm == null )
		{
			return fallbackHeight;
		}
		else
		{
			return bm.getHeight();
		}
	}
	
	/**
	 * Get the current bitmap depicting the appearance of the piece,
	 * switching between normal and highlighted versions of the same piece bitmap.
	 * @return The piece bitmap.
	 */
	public final Bitmap getBitmap() 
	{
		return highlighted ? 
			( PieceBitmaps.getInstance().getBitmap( pieceType, pieceColor, 1 ) ) : 
			( PieceBitmaps.getInstance().getBitmap( pieceType, pieceColor, 0 ) ); 
	}
	
	/**
	 * Get the current x position of the piece.
	 * @return x position
	 */
	public final int getStartX()
	{
		return startX;
	}
	
	/**
	 * Get the current y position of the piece.
	 * @return y position
	 */
	public final int getStartY()
	{
		return startY;
	}
	
	/**
	 * Update piece's animation state.
	 */
	public final void animateStep()
	{
		if( moving )
		{
			// The first step only records the time, so the piece starts moving on the next frame.
			if( this.startTime == -1 )
			{
				this.startTime = System.currentTimeMillis();
				lastTime = startTime;
			}
			else
			{
				long current = System.currentTimeMillis();
				
				// After 300 ms the piece is placed exactly on the target, which clears any
				// rounding loss. moving is cleared before the listener is called.
				if(current-startTime >= 300 )
				{
					startX = endX;
					startY = endY;
					
					startTime = -1;
					lastTime = -1;
					
					moving = false;
				
					if( listener != null )
					{
						listener.onPieceArrived( this );
					}
				}
				else
				{
					int timeSinceLastFrame = (int)(current-lastTime);
					lastTime = current;
					
					// Each frame covers elapsed time over 300 of the full distance. For example,
					// 30 ms of a 200 px move gives 20 px.
					double moveFraction = (double)timeSinceLastFrame/300; // fraction of the move made since the last frame.
					
					double pixelsTravelled = moveFraction*distance; // it moves this many pixels.
					
					// Each frame's step is truncated, so the piece can fall short until the snap
					// at 300 ms.
					int deltaX = (int)(Math.cos( angle )*pixelsTravelled);
					int deltaY = (int)(pixelsTravelled*Math.sin( angle ));
					
					startX = startX+deltaX;
					startY = startY-deltaY; // minus as screen y grows downwards.
				}
			}
		}
	}
	
	/**
	 * @return true if this piece is still moving to a new location.
	 */
	public final boolean isMoving()
	{
		return moving;
	}
	
	/**
	 * Get the order in which pieces are rendered.
	 * @return z axis
	 */
	public final int getLayer() 
	{	
		return layer;
	}
	
	/**
	 * Set the order in which the piece is rendered relative to other parts of the board.
	 * @param l
	 */
	public final void setLayer( int l )
	{
		this.layer = l;
	}
}
