/*
 * Plays the platform's part around the app's activities in Robolectric tests, where each AppHost
 * is one run. Its constructor tears down the previous run's board surfaces, resets static state
 * and launches the splash. start and run keep a stack of ActivityControllers in step with the
 * intents the app fires and the activities it finishes, and they create or destroy the board
 * surface's callbacks as board screens come and go. Tests act through click, tap, move and play,
 * and wait through settle, which draws frames until the board is no longer busy.
 */
package com.belratec.chess.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import com.belratec.chess.R;

import com.belvetia.chess.free.DraggablePiece;
import com.belvetia.chess.free.util.BoardAddress;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Does the Android host's part for a run of the app under Robolectric: starts the activities that
 * the screens ask for as a stack (pausing the one below), lets the main looper run, creates and
 * destroys the board's surface, draws its frames so that pieces slide, and plays every sound.
 */
final class AppHost
{
	/** The sounds in the order SoundManager loads them; they are loaded once per run. */
	static final List<MediaPlayer> sounds = new ArrayList<>();

	/**
	 * The run whose board surfaces are destroyed when the next run starts.
	 */
	private static AppHost last;

	/**
	 * Controllers from bottom to top; the last one is the screen in front.
	 */
	final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/**
	 * The simple names of every activity started in this run, in start order, including ones
	 * already closed.
	 */
	final List<String> opened = new ArrayList<>();

	/** Starts the app from its launcher activity, as a new process would. */
	AppHost()
	{
		// the previous run's process ends
		if( last != null )
		{
			last.stack.forEach( controller -> destroySurface( controller.get() ) );
		}
		last = this;
		// PromoScreen.shown is static and outlives a run, so it is cleared here for the promo to
		// open again.
		PromoScreen.shown = false;
		// Every sound source gets media info of 100 ms length with no prepare delay, so the shadow
		// players can be prepared and played; every player created from now on is recorded in
		// sounds.
		ShadowMediaPlayer.setMediaInfoProvider( source -> new ShadowMediaPlayer.MediaInfo( 100, 0 ) );
		ShadowMediaPlayer.setCreateListener( ( player, shadow ) -> sounds.add( player ) );
		// Players loaded in an earlier run are set back to PREPARED, so played() reports only what
		// this run plays.
		for( MediaPlayer player : sounds )
		{
			shadowOf( player ).setState( ShadowMediaPlayer.State.PREPARED );
		}
		start( new Intent( "android.intent.action.MAIN" ).setClassName( "com.belratec.chess", SplashScreen.class.getName() ) );
		// The 2000 ms covers the splash's 1500 ms delay before the menu.
		run( 2000 );
	}

	Activity front()
	{
		return stack.get( stack.size() - 1 ).get();
	}

	BoardSurface board()
	{
		// The search starts from the top because a screen such as GameEndDialog can sit above the
		// board; it returns null when no board screen is open.
		for( int i = stack.size() - 1; i >= 0; i-- )
		{
			if( stack.get( i ).get() instanceof GameBoardActivity )
			{
				return ( (GameBoardActivity)stack.get( i ).get() ).gameClock;
			}
		}
		return null;
	}

	private void start( Intent intent )
	{
		if( !stack.isEmpty() )
		{
			// Only the top screen is paused, as launching a screen over it would do; run resumes
			// it when the new screen finishes.
			stack.get( stack.size() - 1 ).pause();
		}
		try
		{
			Class<? extends Activity> type = Class.forName( intent.getComponent().getClassName() ).asSubclass( Activity.class );
			stack.add( Robolectric.buildActivity( type, intent ).setup() );
			opened.add( type.getSimpleName() );
		}
		catch( ClassNotFoundException e )
		{
			throw new IllegalStateException( e );
		}
		if( front() instanceof GameBoardActivity )
		{
			// The looper idles first so the board is laid out and has a size before surfaceChanged
			// gets its width and height.
			idle( 0 );
			createSurface( front() );
		}
	}

	/** Gives the board its surface, once its screen is laid out. */
	static void createSurface( Activity activity )
	{
		BoardSurface board = ( (GameBoardActivity)activity ).gameClock;
		for( SurfaceHolder.Callback callback : holder( board ).getCallbacks() )
		{
			callback.surfaceCreated( holder( board ) );
			callback.surfaceChanged( holder( board ), PixelFormat.RGBA_8888, board.getWidth(), board.getHeight() );
		}
	}

	private static ShadowSurfaceView.FakeSurfaceHolder holder( BoardSurface board )
	{
		return shadowOf( board ).getFakeSurfaceHolder();
	}

	private void idle( long ms )
	{
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( ms ) );
	}

	/**
	 * Lets the main looper run for the given time, then starts the activities that were asked for
	 * and closes those that finished, until nothing changes.
	 */
	void run( long ms )
	{
		idle( ms );
		boolean changed = true;
		while( changed )
		{
			changed = false;
			for( ActivityController<? extends Activity> controller : new ArrayList<>( stack ) )
			{
				// Robolectric hands the started activities back newest first.
				List<Intent> started = new ArrayList<>();
				for( Intent next; ( next = shadowOf( controller.get() ).getNextStartedActivity() ) != null; )
				{
					// Inserting at the front restores the order in which the activities were
					// started.
					started.add( 0, next );
				}
				if( !started.isEmpty() )
				{
					started.forEach( this::start );
					changed = true;
				}
				else if( controller.get().isFinishing() )
				{
					// Only a finished top screen resumes the one below it; a finished screen
					// further down is removed without resuming anything.
					boolean top = controller == stack.get( stack.size() - 1 );
					controller.pause();
					destroySurface( controller.get() );
					controller.stop().destroy();
					stack.remove( controller );
					if( top && !stack.isEmpty() )
					{
						stack.get( stack.size() - 1 ).resume();
					}
					changed = true;
				}
			}
			idle( 0 );
		}
	}

	/** Stops the board's render thread, as the screen going away does. */
	static void destroySurface( Activity activity )
	{
		if( activity instanceof GameBoardActivity )
		{
			BoardSurface board = ( (GameBoardActivity)activity ).gameClock;
			for( SurfaceHolder.Callback callback : holder( board ).getCallbacks() )
			{
				callback.surfaceDestroyed( holder( board ) );
			}
		}
	}

	/** The back key on the screen in front. */
	void back()
	{
		front().onBackPressed();
		run( 0 );
	}

	void click( int id )
	{
		front().findViewById( id ).performClick();
		run( 0 );
	}

	/**
	 * From the menu through the player setup to a new game on the board: mode 0 against the
	 * computer, 1 two players.
	 */
	BoardSurface newGame( int mode, boolean playerOneWhite, boolean rotate, int... checked ) throws Exception
	{
		click( R.id.menu_new_game );
		Activity config = front();
		( (RadioGroup)config.findViewById( R.id.config_mode ) ).check( mode == 0 ? R.id.config_vs_computer : R.id.config_two_players );
		( (RadioGroup)config.findViewById( R.id.config_color ) ).check( playerOneWhite ? R.id.config_white : R.id.config_black );
		( (CheckBox)config.findViewById( R.id.config_rotate_board ) ).setChecked( rotate );
		for( int box : checked )
		{
			( (CheckBox)config.findViewById( box ) ).setChecked( true );
		}
		click( R.id.config_start );
		settle();
		return board();
	}

	/**
	 * The piece on a square as seen on screen: "pnkrqb" for its type (pawn, knight, king, rook,
	 * queen, bishop), upper case for color 1 (white), "." for an empty square.
	 */
	String at( String screenAddress ) throws Exception
	{
		int[] square = BoardAddress.parseAddress( screenAddress );
		DraggablePiece piece = board().squares[square[0]][square[1]].getParent();
		if( piece == null )
		{
			return ".";
		}
		// The piece type is an index into pnkrqb; for example, type 4 with color 1 gives Q.
		String letter = "pnkrqb".substring( piece.getPieceType(), piece.getPieceType() + 1 );
		return piece.getPieceColor() == 1 ? letter.toUpperCase() : letter;
	}

	/** The whole board as seen on screen, rank 8 first, in the letters of at(). */
	String pieces() throws Exception
	{
		StringBuilder all = new StringBuilder();
		for( int row = 0; row < 8; row++ )
		{
			for( int col = 0; col < 8; col++ )
			{
				all.append( at( BoardAddress.toAddress( row, col ) ) );
			}
			all.append( row < 7 ? "/" : "" );
		}
		return all.toString();
	}

	/** The status line that the board draws under the board. */
	String status() throws ReflectiveOperationException
	{
		// statusMessage is read by reflection, so renaming that field breaks this method.
		java.lang.reflect.Field field = BoardSurface.class.getDeclaredField( "statusMessage" );
		field.setAccessible( true );
		return (String)field.get( board() );
	}

	/** Plays moves given in screen addresses, e.g. "e2e4", one after the other. */
	void play( String... moves ) throws Exception
	{
		for( String move : moves )
		{
			move( move.substring( 0, 2 ), move.substring( 2, 4 ) );
		}
	}

	/** Whether the sound that SoundManager loads at this place has played in this run. */
	static boolean played( int sound )
	{
		// Playing a sound moves its shadow player out of PREPARED; the index must be below the
		// number of loaded sounds.
		return shadowOf( sounds.get( sound ) ).getState() != ShadowMediaPlayer.State.PREPARED;
	}

	/** Taps a square of the board by its address as seen on screen (row 0 is "8"). */
	void tap( String screenAddress ) throws Exception
	{
		BoardSurface board = board();
		int[] square = BoardAddress.parseAddress( screenAddress );
		// Cells are found in the view tree by the tag cell_row_col, so the tap lands at the centre
		// of that cell's window position.
		View cell = board.getRootView().findViewWithTag( "cell_" + square[0] + "_" + square[1] );
		int[] location = new int[2];
		cell.getLocationInWindow( location );
		long now = SystemClock.uptimeMillis();
		MotionEvent up = MotionEvent.obtain( now, now, MotionEvent.ACTION_UP,
				location[0] + cell.getWidth() / 2f, location[1] + cell.getHeight() / 2f, 0 );
		// Only an ACTION_UP is sent, straight to onTouch; no down or move events come before it.
		board.onTouch( board, up );
	}

	/** Taps the piece, then its target, and draws frames until the board is at rest. */
	void move( String from, String to ) throws Exception
	{
		tap( from );
		tap( to );
		settle();
	}

	/**
	 * Draws frames, as the screen would, and runs the main looper until the board takes taps
	 * again: no piece slides, the computer has moved and no undo or turn is under way.
	 */
	void settle() throws InterruptedException
	{
		// The 20 second wall-clock limit stops the loop even if the board stays busy, and settle
		// then returns without an error.
		long end = System.currentTimeMillis() + 20000;
		do
		{
			frame();
		}
		while( busy( board() ) && System.currentTimeMillis() < end );
		// One more frame after the board is idle lets the final state be drawn and any posted work
		// run.
		frame();
	}

	/** Draws one frame of the board 20 ms after the last one, and lets the main looper run. */
	void frame() throws InterruptedException
	{
		BoardSurface board = board();
		// The real 20 ms sleep lets code that reads real time see the same interval by which the
		// looper is advanced.
		Thread.sleep( 20 );
		board.onDraw( new Canvas( Bitmap.createBitmap( board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888 ) ) );
		run( 20 );
	}

	private static boolean busy( BoardSurface board )
	{
		synchronized( board )
		{
			// The three flags are read under the board's lock, the same lock the app's handlers
			// take.
			return board.engineThinking || board.selectionBlocked || board.undoing;
		}
	}
}
