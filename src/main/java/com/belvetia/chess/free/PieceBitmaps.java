/*
 * Singleton that holds the piece and turn-indicator bitmaps, which load fills from drawable
 * resources scaled to the screen width. Until load runs, getBitmap returns null, and
 * DraggablePiece then falls back to its own width and height. Pieces are indexed by type, color
 * and set, where set 1 holds the highlighted image that DraggablePiece picks when highlighted.
 */
package com.belvetia.chess.free;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;

import com.belratec.chess.R;

/**
* Holds bitmaps to be used for the chess pieces.
*/
public final class PieceBitmaps 
{
	/**
	 * Created on the first getInstance call and reused by every later call.
	 */
	private static PieceBitmaps instance = null;
	
	 private Bitmap[][][] pieceBitmaps;
	 public Bitmap blackTurnSelected;
	 public Bitmap blackTurnUnselected;
	 public Bitmap whiteTurnSelected;
	 public Bitmap whiteTurnUnselected;
	 
	 /**
	  * Factor applied to every loaded bitmap; 0 until load runs, then at least 1.
	  */
	 public float scale;

	 private PieceBitmaps()
	 {
		// Dimensions are [type][color][set]: types 0 to 5 in the order pawn, horse, king, rook,
		// queen, bishop; color 0 black and 1 brown; set 0 normal and 1 highlighted.
		pieceBitmaps = new Bitmap[6][2][2]; //pawn,horse,king,rook,queen,bishop;
		blackTurnSelected = null;
		blackTurnUnselected = null;
		whiteTurnSelected = null;
		whiteTurnUnselected = null;
		scale = 0;
	 }
	 
	 public static PieceBitmaps getInstance()
	 {
		 if( instance == null )
		 {
			 instance = new PieceBitmaps();
		 }
		 
		 return instance;
	 }
	 
	 /**
	  * Loads all of the bitmaps for use at a later point.
	  */
	 public final void load( Context context, DisplayMetrics dm )
	 {
		// Relative to a 480-pixel-wide screen and never below 1, so images are only enlarged: 720
		// pixels gives 1.5, while 320 pixels gives about 0.67, raised to 1.
		scale = dm.widthPixels/480.0F;
		   
		if( scale < 1.0f )
		{
			scale = 1.0f;
		}
		 
		// Turn indicators
		blackTurnSelected = loadScaled( scale, R.drawable.game_turn_indicator_black_sel, context ); 
		blackTurnUnselected = loadScaled( scale, R.drawable.game_turn_indicator_black_unsel, context ); 
		whiteTurnSelected = loadScaled( scale, R.drawable.game_turn_indicator_white_sel, context ); 
		whiteTurnUnselected = loadScaled( scale, R.drawable.game_turn_indicator_white_unsel, context ); 
		
		// Pawn
		pieceBitmaps[0][0][0] = loadScaled( scale, R.drawable.piece_black_pawn, context ); 
		pieceBitmaps[0][0][1] = loadScaled( scale, R.drawable.piece_black_pawn_highlighted, context ); 
		pieceBitmaps[0][1][0] = loadScaled( scale, R.drawable.piece_brown_pawn, context ); 
		pieceBitmaps[0][1][1] = loadScaled( scale, R.drawable.piece_brown_pawn_highlighted, context ); 
		
		// Horse
		pieceBitmaps[1][0][0] = loadScaled( scale, R.drawable.piece_black_horse, context ); 
		pieceBitmaps[1][0][1] = loadScaled( scale, R.drawable.piece_black_horse_highlighted, context ); 
		pieceBitmaps[1][1][0] = loadScaled( scale, R.drawable.piece_brown_horse, context ); 
		pieceBitmaps[1][1][1] = loadScaled( scale, R.drawable.piece_brown_horse_highlighted, context );
		
		// King
		pieceBitmaps[2][0][0] = loadScaled( scale, R.drawable.piece_black_king, context ); 
		pieceBitmaps[2][0][1] = loadScaled( scale, R.drawable.piece_black_king_highlighted, context ); 
		pieceBitmaps[2][1][0] = loadScaled( scale, R.drawable.piece_brown_king, context ); 
		pieceBitmaps[2][1][1] = loadScaled( scale, R.drawable.piece_brown_king_highlighted, context );
		
		// Rook
		pieceBitmaps[3][0][0] = loadScaled( scale, R.drawable.piece_black_rook, context ); 
		pieceBitmaps[3][0][1] = loadScaled( scale, R.drawable.piece_black_rook_highlighted, context ); 
		pieceBitmaps[3][1][0] = loadScaled( scale, R.drawable.piece_brown_rook, context ); 
		pieceBitmaps[3][1][1] = loadScaled( scale, R.drawable.piece_brown_rook_highlighted, context );
		
		// Queen
		pieceBitmaps[4][0][0] = loadScaled( scale, R.drawable.piece_black_queen, context ); 
		pieceBitmaps[4][0][1] = loadScaled( scale, R.drawable.piece_black_queen_highlighted, context ); 
		pieceBitmaps[4][1][0] = loadScaled( scale, R.drawable.piece_brown_queen, context ); 
		pieceBitmaps[4][1][1] = loadScaled( scale, R.drawable.piece_brown_queen_highlighted, context );
		
		// Bishop
		pieceBitmaps[5][0][0] = loadScaled( scale, R.drawable.piece_black_bishop, context ); 
		pieceBitmaps[5][0][1] = loadScaled( scale, R.drawable.piece_black_bishop_highlighted, context ); 
		pieceBitmaps[5][1][0] = loadScaled( scale, R.drawable.piece_brown_bishop, context ); 
		pieceBitmaps[5][1][1] = loadScaled( scale, R.drawable.piece_brown_bishop_highlighted, context );
	 }
	 
	 private static Bitmap loadScaled( float scale, int resource, Context context  )
	 {
		 // The resource must be a BitmapDrawable, or this cast throws ClassCastException.
		 BitmapDrawable bd = ( BitmapDrawable ) context.getResources().getDrawable(resource);
		 Bitmap bm = bd.getBitmap();
		 // At scale 1 the resource's own bitmap is returned unscaled; otherwise both sides are
		 // multiplied and truncated with filtering on, e.g. 60x60 at 1.5 becomes 90x90.
		 if( scale > 1.0f )
		 {
			 bm = Bitmap.createScaledBitmap( bm, (int)(bm.getWidth()*scale), (int)(bm.getHeight()*scale), true );
		 }
		 
		 return bm;
	 }
	 
	 public final Bitmap getBitmap( int pieceType, int pieceColor, int bitmapSet )
	 {
		 // No range check is made: indices outside 0 to 5, 0 to 1 and 0 to 1 throw
		 // ArrayIndexOutOfBoundsException.
		 return pieceBitmaps[pieceType][pieceColor][bitmapSet];
	 }
}
