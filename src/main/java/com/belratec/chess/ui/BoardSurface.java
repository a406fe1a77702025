/*
 * Hosts a chess board on a SurfaceView. It sizes the board from sibling layout views and keeps an
 * 8x8 grid of Square objects holding DraggablePiece instances. Taps become engine move strings,
 * and accepted moves, engine replies, castling rooks and undos are animated. Before each animation
 * the piece is tagged with a layer number, and onPieceArrived dispatches on that number to apply
 * promotion or en passant, credit clocks, ask the engine for a result and start the next step,
 * such as the engine's reply on a ComputerMoveTask thread or the next undone move. Shared state
 * (moveHistory, undoneMoves and the undoing, selectionBlocked, engineThinking and gameOver flags)
 * is guarded by the view's own monitor, which touch, drawing, arrival and new-game code all take.
 * setLayout must be called before the surface is created; surfaceCreated then builds or restores
 * the game, and saveGame writes the board and moves to private files for the next restore.
 */
package com.belratec.chess.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratec.chess.R;
import com.belvetia.chess.free.DraggablePiece;
import com.belvetia.chess.free.GameSettings;
import com.belvetia.chess.free.Move;
import com.belvetia.chess.free.PieceArrivalListener;
import com.belvetia.chess.free.PieceBitmaps;
import com.belvetia.chess.free.Square;
import com.belvetia.chess.free.engine.ChessEngine;
import com.belvetia.chess.free.sound.SoundManager;
import com.belvetia.chess.free.util.BoardAddress;
import com.belvetia.chess.free.util.ChessClock;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Random;

/**
 * Implements the surface callbacks to run a render thread, its own touch listener for taps, and
 * PieceArrivalListener so every animated piece reports back when it reaches its square.
 */
public class BoardSurface extends SurfaceView implements SurfaceHolder.Callback, android.view.View.OnTouchListener, PieceArrivalListener {
	/**
	 * Created in surfaceCreated, then joined and cleared in surfaceDestroyed; a terminated thread
	 * is replaced rather than restarted.
	 */
	private BoardRenderThread renderThread = null;

	private int surfaceWidth = 0;
	private int surfaceHeight = 0;

	/**
	 * Measured in measureLayout from window positions; the height is always forced equal to the
	 * width.
	 */
	private int boardPixelWidth = 0;
	private int boardPixelHeight = 0;

	private Paint paint = null;
	/**
	 * True from the end of surfaceCreated until surfaceDestroyed; touches, drawing and saveGame do
	 * nothing while it is false, and a creation while it is false rebuilds the squares.
	 */
	public boolean surfaceReady = false;

	/**
	 * Indexed [row][column] with row 0 at the top of the screen; a square's parent is the piece
	 * standing on it, or null when empty.
	 */
	Square[][] squares = new Square[8][8];
	/**
	 * One eighth of the board width, used both for mapping touches to cells and for sizing new
	 * piece bitmaps; the height copies the width.
	 */
	private int squareWidth = 0;
	private int squareHeight = 0;

	private boolean resetFlag = false;
	// pieces are created once and then swapped onto the squares
	private DraggablePiece[] kings = new DraggablePiece[2];
	/**
	 * Indexed by color; pieces restored from a save or created by promotion or undo are new
	 * instances and are not stored in these arrays.
	 */
	private DraggablePiece[] queens = new DraggablePiece[2];
	/**
	 * First index is the color, second the copy: placeSide puts copy 0 on the column-0 side of the
	 * back row and copy 1 on the column-7 side.
	 */
	private DraggablePiece[][] rooks = new DraggablePiece[2][2];
	private DraggablePiece[][] knights = new DraggablePiece[2][2];
	private DraggablePiece[][] bishops = new DraggablePiece[2][2];
	/**
	 * pawns[color][i] starts on column i of its side's pawn row.
	 */
	private DraggablePiece[][] pawns = new DraggablePiece[2][8];

	// contains the piece that was last touched
	DraggablePiece selectedPiece = null;
	/**
	 * Created in init; it validates and plays human moves, computes replies through
	 * ComputerMoveTask, reports check and results, and undoes moves.
	 */
	ChessEngine engine = null;

	// string representing a move
	String moveString = null;
	/**
	 * Moves in play order. Each records who made it (getMoveType) plus details such as castled,
	 * promoted, captured and ep, which drive animation, undo and sounds. Written to
	 * SAVED_MOVES_FILE and fed back into the engine on restore.
	 */
	ArrayList<Move> moveHistory = null;
	/**
	 * Moves taken off moveHistory by rewindHistory, newest first; replayUndone always works on
	 * index 0 and the layer-4 arrival removes it.
	 */
	private ArrayList<Move> undoneMoves = null;
	private boolean boardReady = false;
	private RelativeLayout layout = null;
	/**
	 * Both clocks count elapsed time; remaining time on a move clock is derived by formatClock and
	 * getClockSeconds.
	 */
	ChessClock playerOneClock = null;
	ChessClock playerTwoClock = null;

	GameSettings settings = null;
	Context context = null;

	// top left corner of the square grid
	private int[] boardOrigin = new int[2];
	private int[] scratchPoint = new int[2];

	/**
	 * Text anchors in window coordinates: measureLayout replaces x relative to the turn icons and
	 * sets y to the bottom edge of each view, which onDraw uses as the baseline.
	 */
	private int[] playerOneNameLocation = new int[2];
	private int[] playerTwoNameLocation = new int[2];
	private int[] playerOneTimeLocation = new int[2];
	private int[] playerTwoTimeLocation = new int[2];
	private int[] playerOneTurnLocation = new int[2];
	private int[] playerTwoTurnLocation = new int[2];
	/**
	 * Recomputed in measureLayout from the display width.
	 */
	private float textSize = 14;

	/**
	 * Placement of statusMessage: messageY is the bottom edge of the board_message view and
	 * messageWidth its width, used for centering.
	 */
	private int messageY = 0;
	private int messageWidth = 0;
	private int messageHeight = 0;

	private Typeface typeface = null;
	private Bitmap blackTurnSelected = null;
	private Bitmap blackTurnUnselected = null;
	private Bitmap whiteTurnSelected = null;
	private Bitmap whiteTurnUnselected = null;

	private Bitmap boardBackground = null;
	private Bitmap boardFrame = null;

	/**
	 * Drawn under the board by onDraw; set to check, en passant or result text, and cleared on
	 * arrivals while the game is running.
	 */
	private String statusMessage = "";
	boolean gameOver = false;
	/**
	 * Cleared only while startNewGame resets the board, so onDraw skips the board and its text
	 * during the reset.
	 */
	private boolean drawEnabled = true;
	/**
	 * Set from undoMove until the last undo animation has been handled; blocks touches and further
	 * undos.
	 */
	boolean undoing = false;
	/**
	 * Set while a human move is being validated or animated; taps are ignored until it is cleared
	 * again.
	 */
	boolean selectionBlocked = false;
	/**
	 * Set by startEngineMove before the engine thread starts; taps are ignored meanwhile and
	 * undoMove cancels the search instead of rewinding.
	 */
	boolean engineThinking = false;

	private boolean pendingCheck = false;
	/**
	 * Incremented by each startNewGame.
	 */
	int gameNumber = 0;
	/**
	 * Set by requestNewGame together with keepClocks and consumed by startNewGame, which the next
	 * surfaceCreated runs when this is set.
	 */
	private boolean newGameRequested = false;
	float difficultyLevel = 0;
	private boolean keepClocks = false;
	/**
	 * When true, engine.displayBoard(1) is called after each change to the engine's position.
	 */
	boolean showEngineBoard = false;
	private Random random = null;
	long startTimeMs = 0;
	/**
	 * Receives delayed codes 3 and 6 after two-player arrivals on a rotated board, and result
	 * messages with what 100 from sendEngineResult.
	 */
	Handler messageHandler = new MessageHandler(this);

	private static final String SAVED_PIECES_FILE = "StoredElements";
	private static final String SAVED_MOVES_FILE = "StoredMoves";

	/**
	 * Static, so it outlives a single BoardSurface in the same process: only the first instance
	 * calls initEngine, later ones call newGame.
	 */
	private static boolean engineReady = false;

	/**
	 * Both constructors run init, which loads settings and prepares the engine; the surface
	 * callbacks are registered only in onFinishInflate.
	 */
	public BoardSurface(Context con) {
		super(con);
		context = con;
		init();
	}

	public BoardSurface(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	/**
	 * Must be called before the surface is created: measureLayout and locateSquares look up the
	 * play area, frame, name, time, turn, message and cell views in this layout, and measureLayout
	 * throws on a null layout.
	 */
	public final void setLayout(RelativeLayout mainLayout) {
		this.layout = mainLayout;
	}

	/**
	 * Writes the moves, then 64 pairs of ints (type, color) for the squares in row-major order
	 * with -1, -1 for empty ones, then stores each clock's elapsed seconds as milliseconds in the
	 * settings. Nothing is written unless the surface is ready and a game is marked saved, but the
	 * clocks are paused in every case.
	 */
	public final void saveGame() {
		if (surfaceReady == true && settings.getGameSaved()) {
			saveMoves();
			FileOutputStream fout = null;
			DataOutputStream dout = null;
			try {
				fout = getContext().openFileOutput(SAVED_PIECES_FILE, Context.MODE_PRIVATE);
				dout = new DataOutputStream(fout);
				// The order must match loadPieces, which reads the same 64 pairs back into
				// squares[x][y].
				for (int i = 0; i < 8; i++) {
					for (int c = 0; c < 8; c++) {
						DraggablePiece piece = squares[i][c].getParent();
						if (piece != null) {
							dout.writeInt(piece.getPieceType());
							dout.writeInt(piece.getPieceColor());
						} else {
							dout.writeInt(-1);
							dout.writeInt(-1);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (dout != null) {
					try {
						dout.close();
					} catch (Exception e) {
						// ignore
					}
				}
				if (fout != null) {
					try {
						fout.close();
					} catch (Exception e) {
						// ignore
					}
				}
			}
			// Write out the time factor
			long playerOneTime = 0;
			long playerTwoTime = 0;
			if (settings.getGameMode() == 0) {
				playerOneTime = playerOneClock.getElapsedSeconds() * 1000;
				playerTwoTime = playerTwoClock.getElapsedSeconds() * 1000;
			} else {
				playerOneTime = playerOneClock.getElapsedSeconds() * 1000;
				playerTwoTime = playerTwoClock.getElapsedSeconds() * 1000;
			}

			// init hands these values to the ChessClock constructors on the next creation, so a
			// restored game continues from the saved times; for example 95 elapsed seconds are
			// stored as 95000.
			settings.setPlayerOneTime(playerOneTime);
			settings.setPlayerTwoTime(playerTwoTime);
		}
		stopClocks();
	}

	/**
	 * Resumes the clock of the side to move and pauses the other, unless the game is over.
	 */
	public final void refreshClocks() {
		updateClockState();
	}

	/**
	 * Loads settings, prepares the engine's data file and time limits, the empty histories, turn
	 * icons, background and both clocks; any exception is printed and leaves the later fields
	 * unset.
	 */
	private void init() {
		try {
			settings = GameSettings.getInstance(this.context);
			paint = new Paint();
			random = new Random();
			Context context = getContext();

			// On first run faile.mp3 is copied from the raw resource into app-private storage so
			// the engine can be given a plain file path.
			File bookFile = context.getFileStreamPath("faile.mp3");
			boolean fileExists = false;
			if (bookFile != null) {
				fileExists = bookFile.exists();
			}

			if (fileExists == false) {
				try {
					InputStream in = context.getResources().openRawResource(R.raw.faile);
					OutputStream out = context.openFileOutput("faile.mp3", Context.MODE_PRIVATE);
					byte[] buffer = new byte[in.available()];
					in.read(buffer);
					out.write(buffer);
					in.close();
					out.close();
				} catch (IOException e) {
					// ignore
				}
			}
			// The absolute path of that copy is passed to initEngine; it stays empty if
			// getFileStreamPath returns null.
			File fileAccess = getContext().getFileStreamPath("faile.mp3");
			String filePath = "";
			if (fileAccess != null) {
				filePath = fileAccess.getAbsolutePath();
			}
			engine = new ChessEngine();
			// the native engine is initialized only once; later instances just start a new game
			if (engineReady == false) {
				engine.initEngine(filePath);
				engineReady = true;
			} else {
				engine.newGame();
			}

			// With a move clock the engine gets the initial time and the per-move addition from
			// settings; otherwise it gets the think time with no addition.
			int timeAddition = (int) settings.getTimeAddition();
			if (settings.getMoveClock()) {
				int initialTime = (int) settings.getInitialTime();
				engine.setTimeConstraints(0, initialTime, timeAddition);
			} else {
				int moveTime = (int) settings.getThinkTime();
				engine.setTimeConstraints(0, moveTime, 0);
			}
			moveHistory = new ArrayList<>();
			undoneMoves = new ArrayList<>();

			blackTurnSelected = PieceBitmaps.getInstance().blackTurnSelected;
			blackTurnUnselected = PieceBitmaps.getInstance().blackTurnUnselected;
			whiteTurnSelected = PieceBitmaps.getInstance().whiteTurnSelected;
			whiteTurnUnselected = PieceBitmaps.getInstance().whiteTurnUnselected;

			boardBackground = ((BitmapDrawable) getResources().getDrawable(R.drawable.gameboard_bg)).getBitmap();

			// Clocks start from the times saveGame stored, so a restored game resumes them.
			playerOneClock = new ChessClock(settings.getPlayerOneTime());
			playerTwoClock = new ChessClock(settings.getPlayerTwoTime());
			updateClockState();

			if (showEngineBoard == true) {
				engine.displayBoard(1);
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Registers the surface callbacks and the touch listener once the view is inflated from XML;
	 * without this neither the surface methods nor onTouch run.
	 */
	@Override
	protected void onFinishInflate() {
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		setOnTouchListener(this);
		return;
	}

	public static void doNothing() {
		return;
	}

	/**
	 * Creates a fresh Square for every cell, dropping whatever pieces the old grid held;
	 * surfaceCreated calls it only while surfaceReady is false.
	 */
	private void createSquares() {
		try {
			for (int i = 0; i < 8; i++) {
				for (int c = 0; c < 8; c++) {
					squares[i][c] = new Square(getContext(), i, c);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Re-run on every create and change because cell positions move with the layout; a missing
	 * cell tag prints a stack trace and leaves the remaining squares at their old bounds.
	 */
	private void locateSquares() {
		// Each square takes the window location and size of the layout
		// cell tagged "cell_<row>_<column>"
		try {
			int[] coords = new int[2];
			for (int i = 0; i < 8; i++) {
				for (int c = 0; c < 8; c++) {
					// For row 2, column 5 the tag is cell_2_5.
					String cellTag = "cell_" + i + "_" + c;
					View cell = layout.findViewWithTag(cellTag);
					cell.getLocationInWindow(coords);
					squares[i][c].setBounds(coords[0], coords[1], cell.getWidth(), cell.getHeight());
				}
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Builds 16 new pieces for one color at the current square size. Because surfaceCreated calls
	 * it every time, startNewGame places pieces sized for the latest surface.
	 */
	private void initPieces(int color) {
		// piece types: 0 pawn, 1 knight, 2 king, 3 rook, 4 queen, 5 bishop
		kings[color] = new DraggablePiece(getContext(), 2, color, squareWidth, squareHeight);
		queens[color] = new DraggablePiece(getContext(), 4, color, squareWidth, squareHeight);
		for (int i = 0; i < rooks[color].length; i++) {
			rooks[color][i] = new DraggablePiece(getContext(), 3, color, squareWidth, squareHeight);
		}
		for (int i = 0; i < bishops[color].length; i++) {
			bishops[color][i] = new DraggablePiece(getContext(), 5, color, squareWidth, squareHeight);
		}
		for (int i = 0; i < knights[color].length; i++) {
			knights[color][i] = new DraggablePiece(getContext(), 1, color, squareWidth, squareHeight);
		}
		for (int i = 0; i < pawns[color].length; i++) {
			pawns[color][i] = new DraggablePiece(getContext(), 0, color, squareWidth, squareHeight);
		}
		return;
	}

	/**
	 * Recomputes board and square size from the layout and moves the squares; pieces already
	 * created keep the size they were built with.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		surfaceWidth = width;
		surfaceHeight = height;
		measureLayout();
		// Example: a 322 px wide board gives 40 px squares, and the remaining 2 px lie outside the
		// grid and are clamped in onTouch.
		squareWidth = boardPixelWidth / 8;
		squareHeight = squareWidth;

		locateSquares();

		return;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Held for the whole setup so touches, drawing and arrivals never see a half-built board.
		synchronized (this) {
			surfaceWidth = this.getWidth();
			surfaceHeight = this.getHeight();
			// the board size is derived from the neighboring layout elements
			measureLayout();
			squareWidth = boardPixelWidth / 8;
			squareHeight = squareWidth;

			// Must follow measureLayout because the pieces are sized by squareWidth.
			initPieces(1);
			initPieces(0);
			// Only on first creation or after surfaceDestroyed is the grid rebuilt and a saved
			// game restored; otherwise the existing squares are just relocated.
			if (surfaceReady == false) {
				try {
					if (boardBackground == null) {
						boardBackground = ((BitmapDrawable) getResources().getDrawable(R.drawable.gameboard_bg)).getBitmap();
					}
					Resources res = getResources();
					BitmapDrawable bmd = (BitmapDrawable) res.getDrawable(R.drawable.gameboard_play);
					Bitmap bitmap = bmd.getBitmap();
					// The frame is scaled to the measured board so it lines up with boardOrigin in
					// onDraw.
					boardFrame = Bitmap.createScaledBitmap(bitmap, boardPixelWidth, boardPixelHeight, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				createSquares();
				// Restore order matters: the engine is reset, moveHistory is loaded, pieces are
				// placed from SAVED_PIECES_FILE, and only then does replayHistory feed the moves
				// to the engine, which may also start the engine's reply.
				if (settings.getGameSaved() == true) {
					gameOver = false;
					engine.clearGameBoard();
					engine.newGame();
					loadMoves();
					loadPieces();
					replayHistory();
					if (showEngineBoard == true) {
						engine.displayBoard(1);
					}
					updateClockState();
				}
			}

			locateSquares();
			difficultyLevel = settings.getDifficultyLevel();

			// A Thread can run only once: a missing or finished thread is replaced, while calling
			// start on a live one throws IllegalThreadStateException, which is printed and
			// ignored.
			if (renderThread == null || renderThread.getState() == Thread.State.TERMINATED) {
				renderThread = new BoardRenderThread(getHolder(), this);
				renderThread.setRunning(true);
				renderThread.start();
			} else {
				renderThread.setRunning(true);
				try {
					renderThread.start();
				} catch (IllegalThreadStateException e) {
					e.printStackTrace();
				}
			}

			// A fresh game is set up when one was requested or no saved game exists; otherwise the
			// pieces just restored stay.
			if (newGameRequested == true || settings.getGameSaved() == false) {
				startNewGame();
			}
			surfaceReady = true;
		}
	}

	/**
	 * Reads window positions of the play area, right frame, turn icons, names, times and message
	 * view, which onDraw and onTouch depend on; it throws if any of these views is missing. The
	 * text size scales with the display, so a 480 px wide display gives 480 / 320 * 14 = 21.
	 */
	private void measureLayout() {
		View v = layout.findViewById(R.id.gameboard_playarea);
		v.getLocationInWindow(boardOrigin);

		int currentWidth = 0;

		View vFrame = layout.findViewById(R.id.gameboard_frame_right);
		int frameLocation[] = new int[2];
		vFrame.getLocationInWindow(frameLocation);
		// Example: the play area at x 20 and the right frame at x 300 give a 280 px board.
		currentWidth = frameLocation[0] - boardOrigin[0];

		boardPixelWidth = currentWidth;

		// the board is square
		boardPixelHeight = boardPixelWidth;

		View playerOneTurn = layout.findViewById(R.id.playerOneTurn);
		View playerTwoTurn = layout.findViewById(R.id.playerTwoTurn);

		playerOneTurn.getLocationInWindow(playerOneTurnLocation);
		playerTwoTurn.getLocationInWindow(playerTwoTurnLocation);

		// Turn icons are drawn upward from the bottom edge; player two's icon is shifted so its
		// right edge meets the right edge of its view.
		playerOneTurnLocation[1] += playerOneTurn.getHeight();
		playerTwoTurnLocation[1] += playerTwoTurn.getHeight();
		playerTwoTurnLocation[0] += playerTwoTurn.getWidth() - PieceBitmaps.getInstance().blackTurnSelected.getWidth();

		v.setEnabled(false);

		// the text size is scaled relative to a screen 320px wide
		textSize = getResources().getDisplayMetrics().widthPixels / 320.0f * 14.0f;

		TextView playerOneName = (TextView) layout.findViewById(R.id.game_id_playerone_name);
		TextView playerTwoName = (TextView) layout.findViewById(R.id.game_id_playertwo_name);
		TextView playerOneTime = (TextView) layout.findViewById(R.id.game_id_playerone_time);
		TextView playerTwoTime = (TextView) layout.findViewById(R.id.game_id_playertwo_time);

		playerOneName.getLocationInWindow(playerOneNameLocation);
		playerTwoName.getLocationInWindow(playerTwoNameLocation);
		playerOneTime.getLocationInWindow(playerOneTimeLocation);
		playerTwoTime.getLocationInWindow(playerTwoTimeLocation);

		// the spacing grows with the bitmap scale once it exceeds 1
		float spacing = 10;
		// Example: a scale of 1.5 gives 15 px; a scale at or below 1 keeps 10.
		if (PieceBitmaps.getInstance().scale > 1) {
			spacing *= PieceBitmaps.getInstance().scale;
		}

		// names and times start next to the turn icons
		playerOneNameLocation[0] = playerOneTurnLocation[0] + PieceBitmaps.getInstance().whiteTurnSelected.getWidth() + (int) spacing;
		// Player two's x values are right edges: onDraw subtracts the measured text width, so
		// those names and times end spacing pixels left of player two's icon.
		playerTwoNameLocation[0] = playerTwoTurnLocation[0] - (int) spacing;
		playerOneTimeLocation[0] = playerOneTurnLocation[0] + PieceBitmaps.getInstance().whiteTurnSelected.getWidth() + (int) spacing;
		playerTwoTimeLocation[0] = playerTwoTurnLocation[0] - (int) spacing;

		// text is drawn at the bottom edge of each view
		playerOneNameLocation[1] += playerOneName.getHeight();
		playerTwoNameLocation[1] += playerTwoName.getHeight();
		playerOneTimeLocation[1] += playerOneTime.getHeight();
		playerTwoTimeLocation[1] += playerTwoTime.getHeight();

		// We are letting the message "float" above the bottom edge
		// of this element
		TextView message = (TextView) layout.findViewById(R.id.board_message);
		int coords[] = new int[2];
		message.getLocationInWindow(coords);
		// The text is later raised above this bottom edge by the spacing and the font descent.
		messageY = coords[1] + message.getHeight();
		messageWidth = message.getWidth();
		messageHeight = message.getHeight();
		return;
	}

	// Stops the render thread and waits until it has finished
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Under the lock the thread is told to stop, the bitmaps are dropped and surfaceReady is
		// cleared, so onDraw and onTouch stop at once; a running engine search is cancelled.
		synchronized (this) {
			renderThread.setRunning(false);
			if (boardBackground != null) {
				boardBackground = null;
			}
			if (boardFrame != null) {
				boardFrame = null;
			}

			System.gc();
			surfaceReady = false;
			// We need to wait for the AI move calculator
			if (engine != null && engineThinking == true) {
				engine.cancelSearch();
			}
		}
		// The join happens outside the synchronized block so the monitor, which onDraw also takes,
		// is free while waiting; an interrupted join is retried until it succeeds.
		while (renderThread != null) {
			try {
				renderThread.join();
				renderThread = null;
			} catch (InterruptedException e) {
				// try it again
			}
		}
	}

	/**
	 * Paints the scaled background, board frame, pieces, names with win counts, clocks, turn icons
	 * and status text, but only when drawing is enabled, both bitmaps exist unrecycled and the
	 * surface is ready. Clock updates and the timeout check run on every call while the game is
	 * running, even if nothing was painted.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		synchronized (this) {
			if (drawEnabled == true) {
				if (boardBackground != null) {
					if (!boardBackground.isRecycled()) {
						if (boardFrame != null) {
							if (!boardFrame.isRecycled()) {
								if (surfaceReady == false || canvas == null) {
								} else {
									Bitmap bmp = boardBackground;
									int bgWidth = bmp.getWidth();
									int bgHeight = bmp.getHeight();

									int dspWidth = getResources().getDisplayMetrics().widthPixels;
									int dspHeight = getResources().getDisplayMetrics().heightPixels;

									// The background is stretched to the display, not the view: a
									// 320x480 bitmap on a 480x800 display gets scales 1.5 and
									// about 1.67.
									float xscale = (float) dspWidth / bgWidth;
									float yscale = (float) dspHeight / bgHeight;
									Matrix matrix = new Matrix();
									matrix.postScale(xscale, yscale);
									canvas.drawBitmap(bmp, matrix, null);
									canvas.drawBitmap(boardFrame, boardOrigin[0], boardOrigin[1], null);

									drawPieces(canvas);
									String playerOneName = settings.getPlayerOneName(true) + " : " + settings.getPlayerOneWinCount();
									String playerTwoName = settings.getPlayerTwoName(true) + " : " + settings.getPlayerTwoWinCount();
									int colorOne = settings.getPlayerOneColor();

									Paint scorePaint = new Paint();
									scorePaint.setTypeface(Typeface.DEFAULT_BOLD);
									scorePaint.setAntiAlias(true);
									scorePaint.setTextSize(textSize);
									scorePaint.setColor(Color.rgb(220, 157, 98));
									// With a small X and Y offset, we give the text a shadow appearance
									scorePaint.setShadowLayer(1.0f, 0.0f, -1.0f, Color.BLACK);
									// The left labels always belong to the color-1 side: when
									// player one has color 0, names and clocks are swapped.
									String timeMessageLeft = null;
									String timeMessageRight = null;

									int turn = getActivePlayer();

									// color 1 is white
									if (colorOne == 1) {
										timeMessageLeft = formatClock(playerOneClock);
										timeMessageRight = formatClock(playerTwoClock);
									} else {
										String temp = playerTwoName;
										playerTwoName = playerOneName;
										playerOneName = temp;
										timeMessageLeft = formatClock(playerTwoClock);
										timeMessageRight = formatClock(playerOneClock);
									}
									// Each baseline sits the font descent above the bottom edge of
									// its view so descenders stay inside; player two's texts end
									// at their anchor x.
									canvas.drawText(playerOneName, playerOneNameLocation[0], playerOneNameLocation[1] - Math.abs(scorePaint.descent()), scorePaint);
									canvas.drawText(playerTwoName, playerTwoNameLocation[0] - scorePaint.measureText(playerTwoName), playerTwoNameLocation[1] - Math.abs(scorePaint.descent()), scorePaint);
									canvas.drawText(timeMessageLeft, playerOneTimeLocation[0], playerOneTimeLocation[1] - Math.abs(scorePaint.descent()), scorePaint);
									canvas.drawText(timeMessageRight, playerTwoTimeLocation[0] - scorePaint.measureText(timeMessageRight), playerTwoTimeLocation[1] - Math.abs(scorePaint.descent()), scorePaint);

									// The selected icon marks the side to move: the color-1 icon
									// on the left when getActivePlayer returns 1, otherwise the
									// color-0 icon on the right.
									if (turn == 1) {
										canvas.drawBitmap(whiteTurnSelected, playerOneTurnLocation[0], playerOneTurnLocation[1] - whiteTurnSelected.getHeight(), null);
										canvas.drawBitmap(blackTurnUnselected, playerTwoTurnLocation[0], playerTwoTurnLocation[1] - blackTurnUnselected.getHeight(), null);
									} else {
										canvas.drawBitmap(blackTurnSelected, playerTwoTurnLocation[0], playerTwoTurnLocation[1] - blackTurnSelected.getHeight(), null);
										canvas.drawBitmap(whiteTurnUnselected, playerOneTurnLocation[0], playerOneTurnLocation[1] - whiteTurnUnselected.getHeight(), null);
									}
									// While the game runs, an en passant last move sets its
									// message and an empty history clears it; result messages set
									// after the game ended are left alone.
									if (gameOver == false) {
										if (moveHistory.size() > 0) {
											Move lastMove = moveHistory.get(moveHistory.size() - 1);
											if (lastMove.ep == true) {
												statusMessage = "En passent capture";
											}
										} else {
											statusMessage = "";
										}
									}
									if (statusMessage == null || statusMessage.trim().equals("")) {
										// nothing to show
									} else {
										float localSpacing = 5;
										if (PieceBitmaps.getInstance().scale > 1) {
											localSpacing *= PieceBitmaps.getInstance().scale;
										}
										int msgWidth = (int) scorePaint.measureText(statusMessage);
										// Centered across messageWidth starting from x 0: a 300 px
										// view and 100 px of text give x 100.
										int msgX = (messageWidth - msgWidth) / 2;
										canvas.drawText(statusMessage, msgX, messageY - Math.abs(localSpacing + scorePaint.descent()), scorePaint);
									}
								}
							}
						}
					}
				}
			}
			if (gameOver == false) {
				if (this.playerOneClock != null) {
					this.playerOneClock.updateRunningTime();
				}
				if (this.playerTwoClock != null) {
					this.playerTwoClock.updateRunningTime();
				}
				checkTimeOut(false);
			}
		}
	}

	// 0: human to move, 1: second human to move, 2: engine to move
	private int getTurnPhase() {
		// Decided from the last move only: with no moves the engine opens when player two has
		// color 1 in an engine game; after a player-one move the engine (mode 0) or the second
		// human (other modes) is next; after any other move player one is next.
		int ret = -1;
		if (moveHistory.size() == 0) {
			if (settings.getGameMode() == 0) {
				if (isFlipped() == true) {
					ret = 2;
				} else {
					ret = 0;
				}
			} else {
				ret = 0;
			}
		} else {
			Move lastMove = moveHistory.get(moveHistory.size() - 1);
			if (lastMove.getMoveType() == Move.MOVE_PLAYER1) {
				if (settings.getGameMode() == 0) {
					ret = 2;
				} else {
					ret = 1;
				}
			} else {
				ret = 0;
			}
		}
		return ret;
	}

	/**
	 * Maps the turn phase to the color to move: phase 0 gives player one's color against the
	 * engine and color 1 in a two-player game; phase 1 gives player two's color when player one
	 * has color 1, else player one's; phase 2 gives player two's color.
	 */
	private int getActivePlayer() {
		int turn = getTurnPhase();

		int ret = -1;
		if (turn == 0) {
			if (settings.getGameMode() == 0) {
				ret = settings.getPlayerOneColor();
			} else {
				if (settings.getPlayerOneColor() == 1) {
					ret = settings.getPlayerOneColor();
				} else {
					ret = settings.getPlayerTwoColor();
				}
			}
		} else if (turn == 1) {
			if (settings.getPlayerOneColor() == 1) {
				ret = settings.getPlayerTwoColor();
			} else {
				ret = settings.getPlayerOneColor();
			}
		} else {
			// computer engine's turn, so it HAS to be the other player
			ret = settings.getPlayerTwoColor();
		}
		return ret;
	}

	/**
	 * With a move clock the text shows the remaining time: 5 initial minutes and 130 elapsed
	 * seconds give 300 - 130 = 170 seconds; otherwise the elapsed time is shown.
	 */
	private String formatClock(ChessClock clock) {
		String ret = null;
		long playerTime = clock.getElapsedSeconds();
		if (settings.getMoveClock() == true) {
			long timeLeft = (settings.getInitialTime() * 60) - playerTime;
			ret = ChessClock.formatTime(timeLeft);
		} else {
			ret = ChessClock.formatTime(playerTime);
		}
		return ret;
	}

	// remaining seconds on a tournament clock, elapsed seconds otherwise
	final int getClockSeconds(ChessClock clock) {
		long playerTime = clock.getElapsedSeconds();
		if (settings.getMoveClock() == true) {
			return (int) (settings.getInitialTime() * 60 - playerTime);
		}
		return (int) playerTime;
	}

	/**
	 * Advances each piece's animation one step per call before painting it at its current
	 * position, so moves progress only as frames are drawn.
	 */
	private void drawPieces(Canvas canvas) {
		for (int i = 0; i < 8; i++) {
			for (int c = 0; c < 8; c++) {
				DraggablePiece p = squares[i][c].getParent();
				if (p != null) {
					p.animateStep();
					if (p.getBitmap() != null) {
						canvas.drawBitmap(p.getBitmap(), p.getStartX(), p.getStartY(), null);
					}
				}
			}
		}
		return;
	}

	/**
	 * Places the pieces of the given color on the two top rows.
	 *
	 * @param color
	 */
	private void setupTopSide(int color) {
		try {
			// Pawns go on row 1 and the other pieces on row 0.
			placeSide(color, 1, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setupBottomSide(int color) {
		try {
			// Pawns go on row 6 and the other pieces on row 7.
			placeSide(color, 6, 7);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Places the pieces of one color on a pawn row and a back row.
	 *
	 * @param color
	 * @param pawnRow
	 * @param backRow
	 */
	private void placeSide(int color, int pawnRow, int backRow) {
		// Pieces are attached with false, the flag that onTouch and the undo code set to true for
		// animated moves, so the starting position appears at once.
		for (int i = 0; i < 8; i++) {
			DraggablePiece draggablePawn = pawns[color][i];
			squares[pawnRow][i].setParent(draggablePawn, false);
		}
		squares[backRow][0].setParent(rooks[color][0], false);
		squares[backRow][1].setParent(knights[color][0], false);
		squares[backRow][2].setParent(bishops[color][0], false);

		// In an engine game where player two has color 1, king and queen trade columns 3 and 4,
		// matching the mirrored addresses this class uses for that case.
		if (settings.getGameMode() == 0 && isFlipped() == true) {
			squares[backRow][3].setParent(kings[color], false);
			squares[backRow][4].setParent(queens[color], false);
		} else {
			squares[backRow][3].setParent(queens[color], false);
			squares[backRow][4].setParent(kings[color], false);
		}
		squares[backRow][5].setParent(bishops[color][1], false);
		squares[backRow][6].setParent(knights[color][1], false);
		squares[backRow][7].setParent(rooks[color][1], false);
		return;
	}

	// moves every piece to its mirrored square, animating on the given layer
	final void rotatePieces(int layer) {
		try {
			// Two passes: every piece is first detached and parked as the pending parent of its
			// mirrored square, then all pending parents are applied; moving directly would drop a
			// piece onto a square whose own piece has not moved yet. Each piece gets this listener
			// and the given layer so its arrival is handled in onPieceArrived.
			for (int i = 0; i < 8; i++) {
				for (int c = 0; c < 8; c++) {
					Square square = squares[i][c];
					DraggablePiece piece = square.getParent();
					if (piece != null) {
						int[] mirrored = BoardAddress.mirrorCoordinates(i, c);
						piece.setListener(this);
						piece.setLayer(layer);
						square.setParent(null, false);
						squares[mirrored[0]][mirrored[1]].setPendingParent(piece);
					}
				}
			}
			for (int i = 0; i < 8; i++) {
				for (int c = 0; c < 8; c++) {
					squares[i][c].applyPendingParent();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Acts only on ACTION_UP while the surface is ready, the game is running and no undo, pending
	 * move or engine search is active. The first tap on a piece of the side to move selects it;
	 * the next tap, once that piece has stopped, names the target and the engine validates the
	 * move. Returns true once the event was considered under the lock, false otherwise, including
	 * taps outside the board.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean retVal = false;
		if (surfaceReady == true && gameOver == false) {
			synchronized (this) {
				if (undoing == false && selectionBlocked == false && engineThinking == false) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						boolean isPromotion = false;

						int tx = (int) event.getX();
						int ty = (int) event.getY();

						int boardLeft = boardOrigin[0];
						int boardRight = boardLeft + boardPixelWidth;
						int boardTop = boardOrigin[1];
						int boardBottom = boardTop + boardPixelHeight;

						// Taps outside the board rectangle are ignored; the edges themselves count
						// as inside.
						if (tx < boardLeft || tx > boardRight || ty < boardTop || ty > boardBottom) {
							selectionBlocked = false;

							return retVal;
						}

						// Here, we are able to map regions of the board to
						// row, column positions
						float fx = event.getX() - boardOrigin[0];
						float fy = event.getY() - boardOrigin[1];

						// Example: origin (20, 100), 40 px squares and a tap at (105, 230) give fx
						// 85 and fy 130, so row 3, column 2; a tap on the right edge of a 322 px
						// board gives column 8, which is clamped to 7.
						int touchRow = (int) (fy / squareHeight);
						int touchCol = (int) (fx / squareWidth);
						int[] touchCoords = {touchRow, touchCol};
						if (touchCoords[0] > 7) {
							touchCoords[0] = 7;
						}
						if (touchCoords[1] > 7) {
							touchCoords[1] = 7;
						}

						int touchRowFinal = touchCoords[0];
						int touchColFinal = touchCoords[1];
						if (touchRowFinal < 0 || touchRowFinal > 7) {
							selectionBlocked = false;
							return retVal;
						}
						if (touchColFinal < 0 || touchColFinal > 7) {
							selectionBlocked = false;
							return retVal;
						}
						int turn = getTurnPhase();
						// Only human phases accept taps; during the engine's phase the tap is
						// consumed without effect.
						if (turn == 0 || turn == 1) {
							int activeColor = -1;
							// Against the engine the colors come from settings; in a two-player
							// game phase 0 is always color 1 and phase 1 color 0.
							if (settings.getGameMode() == 0) {
								if (turn == 0) {
									activeColor = settings.getPlayerOneColor();
								} else {
									activeColor = settings.getPlayerTwoColor();
								}
							} else {
								if (turn == 0) {
									activeColor = 1;
								} else {
									activeColor = 0;
								}
							}
							// now that we have the cell that the user selected in terms of internal engine coordinates
							// lets determine what they have selected
							if (selectedPiece == null && squares[touchRowFinal][touchColFinal].getParent() != null && squares[touchRowFinal][touchColFinal].getParent().getPieceColor() == activeColor) {
								// A piece of the active color is selected only when nothing is
								// selected yet; once one is selected, any tap, even on another own
								// piece, is taken as its target and a rejected move clears the
								// selection.
								selectedPiece = squares[touchRowFinal][touchColFinal].getParent();
								selectedPiece.setHighlighted(true);
								selectionBlocked = false;
							} else if (selectedPiece != null && !selectedPiece.isMoving()) {
								// We have selected a target to move the piece to
								selectionBlocked = true;
								// selectionBlocked, set just before, stays set until the move's
								// arrival or its rejection clears it, and on a valid promotion it
								// is left set while the dialog is shown. The start square is the
								// Square held in the selected piece's touch field.
								Square startSquare = selectedPiece.touch;

								String address = startSquare.getAddress();
								String endAddress = squares[touchRowFinal][touchColFinal].getAddress();
								int theTurn = getTurnPhase();
								// Screen addresses are turned into engine addresses: mirrored for
								// player one when player two has color 1 against the engine, and
								// for the second human when the board is rotated; the two squares
								// are then joined into a four-character move.
								if (theTurn == 0) {
									if (settings.getGameMode() == 0 && isFlipped() == true) {
										try {
											address = BoardAddress.mirrorAddress(address);
											endAddress = BoardAddress.mirrorAddress(endAddress);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
									moveString = address + endAddress;
								} else if (theTurn == 1) {
									try {
										if (settings.getRotateBoard() == true) {
											moveString = BoardAddress.mirrorAddress(address) + BoardAddress.mirrorAddress(endAddress);
										} else {
											moveString = address + endAddress;
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								// a pawn reaching the last row must be promoted
								if (selectedPiece.getPieceType() == 0) {
									// Promotion is detected from the screen row: against the
									// engine row 0 counts; in a two-player game row 0 counts when
									// the board is rotated, otherwise row 0 in phase 0 and row 7
									// in phase 1.
									int currentTurn = getTurnPhase();
									if (settings.getGameMode() == 0) {
										if (currentTurn == 2 && touchRowFinal == 7) {
											isPromotion = true;
										} else if (currentTurn == 0 && touchRowFinal == 0) {
											isPromotion = true;
										}
									} else {
										if (settings.getRotateBoard() == true) {
											if (touchRowFinal == 0) {
												isPromotion = true;
											}
										} else {
											if (currentTurn == 0 && touchRowFinal == 0) {
												isPromotion = true;
											} else if (currentTurn == 1 && touchRowFinal == 7) {
												isPromotion = true;
											}
										}
									}
								}

								if (isPromotion) {
									// The promotion move is validated as a queen promotion,
									// then the user picks the piece from a list
									Move tempMove = new Move(theTurn);
									// The q suffix only checks legality; the choice is handed to
									// PromotionListener together with the turn and the target row
									// and column.
									tempMove.moveStr = moveString + "q";
									if (engine.isMoveValid(tempMove)) {
										final CharSequence[] items = {"Knight", "Bishop", "Rook", "Queen"};

										AlertDialog.Builder promotionDialog = new AlertDialog.Builder(getContext());
										promotionDialog.setTitle("Promote pawn to which piece?");
										promotionDialog.setItems(items, new PromotionListener(this, items, theTurn, this, touchRowFinal, touchColFinal));
										promotionDialog.setOnKeyListener(new BackKeyListener(this));
										AlertDialog alert = promotionDialog.create();
										// Touches outside the dialog do not cancel it, so a list
										// choice or the back key handled by BackKeyListener is
										// needed.
										alert.setCanceledOnTouchOutside(false);
										alert.show();
									} else {
										// The move is not valid

										selectedPiece.setHighlighted(false);
										selectedPiece = null;
										selectionBlocked = false;
									}
								} else {
									// Normal move processing
									Move tempMove = new Move(theTurn);
									tempMove.moveStr = moveString;
									// Order matters: castled is read only after the engine has
									// validated and played the move; the move is then recorded,
									// the rook moved for a castle, and the piece animated on layer
									// 1 so onPieceArrived continues the turn.
									if (engine.isMoveValid(tempMove)) {
										tempMove.moveStr = moveString;
										engine.playHumanMove(tempMove);
										moveHistory.add(tempMove);

										if (tempMove.castled != 0) {
											// Passes the unmirrored screen address of the king's
											// start square; resolveCastleSquares mirrors the rook
											// squares itself when needed.
											moveRookForCastle(address, tempMove.castled);
										}

										startSquare.setParent(null, false);
										selectedPiece.setHighlighted(false);
										selectedPiece.setListener(this);
										selectedPiece.setLayer(1);
										squares[touchRowFinal][touchColFinal].setParent(selectedPiece, true);

										// Despite the name this only plays the move sound; the
										// visual move is the animated setParent just before.
										animateMove(tempMove);
									} else {
										// The move is not valid
										if (selectedPiece != null) {
											selectedPiece.setHighlighted(false);
											selectedPiece = null;
											selectionBlocked = false;
										}
									}
								}
								if (settings.getGameSaved() == false) {
									// As soon as the user moves a piece, we set this flag indicating
									// that there is a saved game available
									settings.setGameSaved(true);
								}
							}
						}
					}
					retVal = true;
				}
			}
		}
		return retVal;
	}

	/**
	 * Picks one sound by priority: promotion, en passant, castle, then any captured value other
	 * than 13, else one of three plain move sounds at random; nothing plays when sound is off.
	 */
	void animateMove(Move move) {
		if (settings.getSoundEnabled()) {
			String file = null;
			if (move.promoted != 0) {
				file = "sound-promoted";
			} else if (move.ep == true) {
				file = "sound-enpassent";
			} else if (move.castled != 0) {
				file = "sound-castle";
			} else if (move.captured != 13) {
				file = "sound-captured";
			} else {
				// Math.abs of the remainder keeps the index in 0..2 even for negative random
				// values.
				int alt = Math.abs(random.nextInt() % 3);
				if (alt == 0) {
					file = "sound-moved-1";
				} else if (alt == 1) {
					file = "sound-moved-2";
				} else if (alt == 2) {
					file = "sound-moved-3";
				}
			}
			SoundManager.getInstance().playSound(file);
		}
	}

	/**
	 * Moves the castling rook with an animated setParent on layer 5, whose arrival only asks the
	 * engine for a result.
	 */
	final void moveRookForCastle(String kingAddress, int castleType) {
		int[] rookStart = new int[2];
		int[] rookEnd = new int[2];

		resolveCastleSquares(kingAddress, castleType, rookStart, rookEnd);

		Square rookSourceSquare = squares[rookStart[0]][rookStart[1]];
		Square rookDestinationSquare = squares[rookEnd[0]][rookEnd[1]];

		DraggablePiece rook = rookSourceSquare.getParent();
		rookSourceSquare.setParent(null, false);
		rook.setListener(this);
		rook.setLayer(5);
		rookDestinationSquare.setParent(rook, true);
		return;
	}

	/**
	 * Fills rookStart and rookEnd with grid coordinates from the king's start address and the
	 * castle type. From e8 or e1, types 1 and 3 take the h-file rook to the f-file and types 2 and
	 * 4 the a-file rook to the d-file; from d8 or d1 they take a to c and h to e. Engine games
	 * where player two has color 1 mirror both addresses; if parsing yields null the caller's
	 * array keeps its contents.
	 */
	private void resolveCastleSquares(String kingAddress, int castleType, int[] rookStart, int[] rookEnd) {
		try {
			String rookStartAddress = "";
			String rookEndAddress = "";

			// castle types 1 and 3 are one side, 2 and 4 the other
			if (kingAddress.equals("e8")) {
				if (castleType == 3 || castleType == 1) {
					rookStartAddress = "h8";
					rookEndAddress = "f8";
				} else if (castleType == 4 || castleType == 2) {
					rookStartAddress = "a8";
					rookEndAddress = "d8";
				}
			} else if (kingAddress.equals("e1")) {
				if (castleType == 3 || castleType == 1) {
					rookStartAddress = "h1";
					rookEndAddress = "f1";
				} else if (castleType == 4 || castleType == 2) {
					rookStartAddress = "a1";
					rookEndAddress = "d1";
				}
			} else if (kingAddress.equals("d8")) {
				if (castleType == 3 || castleType == 1) {
					rookStartAddress = "a8";
					rookEndAddress = "c8";
				} else if (castleType == 4 || castleType == 2) {
					rookStartAddress = "h8";
					rookEndAddress = "e8";
				}
			} else if (kingAddress.equals("d1")) {
				if (castleType == 3 || castleType == 1) {
					rookStartAddress = "a1";
					rookEndAddress = "c1";
				} else if (castleType == 4 || castleType == 2) {
					rookStartAddress = "h1";
					rookEndAddress = "e1";
				}
			}
			if (settings.getGameMode() == 0 && isFlipped() == true) {
				rookStartAddress = BoardAddress.mirrorAddress(rookStartAddress);
				rookEndAddress = BoardAddress.mirrorAddress(rookEndAddress);
			}
			int[] coords = BoardAddress.parseAddress(rookStartAddress);
			int[] endCoords = BoardAddress.parseAddress(rookEndAddress);
			if (coords != null) {
				rookStart[0] = coords[0];
				rookStart[1] = coords[1];
			}
			if (endCoords != null) {
				rookEnd[0] = endCoords[0];
				rookEnd[1] = endCoords[1];
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the two squares of a move string, so e7e8q gives e7 and e8; a promotion suffix is
	 * dropped, and the string needs at least four characters.
	 */
	static String[] splitMove(String str) {
		String[] ret = {str.substring(0, 2), str.substring(2, 4)};
		return ret;
	}

	private boolean hasAnimatingPiece() {
		boolean ret = anyPieceAnimating();
		if (ret == false) {
			ret = anyPieceAnimating();
		}
		return ret;
	}

	/**
	 * Scans the grid for any piece still moving; layer-3 and layer-6 arrivals use this to release
	 * their flag only once nothing moves.
	 */
	private boolean anyPieceAnimating() {
		boolean ret = false;
		for (int i = 0; i < 8; i++) {
			for (int c = 0; c < 8; c++) {
				DraggablePiece piece = squares[i][c].getParent();
				if (piece != null) {
					if (piece.isMoving() == true) {
						ret = true;
						break;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Does nothing after game over, while a move is pending or an undo is running, or with no
	 * moves. Against a thinking engine the search is cancelled and undoing stays set with no
	 * rewind here; otherwise the rewind starts at once.
	 */
	public final void undoMove() {
		if (gameOver == false) {
			synchronized (this) {
				if (selectionBlocked == false && undoing == false && moveHistory.size() > 0) {
					undoing = true;
					if (settings.getGameMode() == 0 && engineThinking == true) {
						// Allow the engine to clean up if it is thinking...
						engine.cancelSearch();
					} else {
						rewindHistory();
					}
				}
			}
		}
	}

	/**
	 * Transfers the moves to undo from moveHistory into undoneMoves, newest first, then animates
	 * the first one; each layer-4 arrival undoes it in the engine and, against the engine,
	 * animates the next. Against the engine a human last move is undone alone, while an engine
	 * reply is undone together with the human move before it. When the engine opened and made the
	 * only move, nothing is popped and undoing is simply cleared.
	 */
	final void rewindHistory() {
		undoneMoves.clear();
		if (moveHistory.size() > 0) {
			Move lastMove = moveHistory.get(moveHistory.size() - 1);
			if (settings.getGameMode() == 0) {
				if (lastMove.getMoveType() != Move.MOVE_COMPUTER) {
					popLastMove();
				} else {
					// against the engine, the engine's reply is undone together
					// with the human move
					if (isFlipped() == true) {
						if (moveHistory.size() > 1) {
							popLastMove();
							popLastMove();
						}
					} else {
						popLastMove();
						popLastMove();
					}
				}
			} else {
				popLastMove();
			}
			if (undoneMoves.size() > 0) {
				replayUndone();
			} else {
				undoing = false;
			}
		}
	}

	/**
	 * Appends to undoneMoves, so the first move popped, the newest, sits at index 0 and is undone
	 * first.
	 */
	private void popLastMove() {
		Move m = moveHistory.get(moveHistory.size() - 1);
		moveHistory.remove(m);
		undoneMoves.add(m);
		return;
	}

	/**
	 * Animates the undo of undoneMoves.get(0): a promoted piece is first swapped back for a new
	 * pawn of its color, a castling rook is animated back on layer 7, and then the moving piece
	 * goes from the move's end square to its start on layer 4. Addresses are mirrored against the
	 * engine when player two has color 1, and for player-one moves on a rotated two-player board.
	 */
	private void replayUndone() {
		// Get the first one in the list
		Move unmoved = undoneMoves.get(0);
		if (unmoved.promoted != 0) {
			// the promoted piece is replaced by a pawn again
			try {
				String endAddress = "";
				String[] addresses = splitMove(unmoved.moveStr);
				if (settings.getGameMode() == 0) {
					if (isFlipped() == true) {
						endAddress = BoardAddress.mirrorAddress(addresses[1]);
					} else {
						endAddress = addresses[1];
					}
				} else if (settings.getGameMode() == 1) {
					if (unmoved.getMoveType() == Move.MOVE_PLAYER1) {
						if (settings.getRotateBoard() == true) {
							endAddress = BoardAddress.mirrorAddress(addresses[1]);
						} else {
							endAddress = addresses[1];
						}
					} else {
						endAddress = addresses[1];
					}
				}
				int[] coords = BoardAddress.parseAddress(endAddress);
				int currentRow = coords[0];
				int currentCol = coords[1];

				DraggablePiece pawn = squares[currentRow][currentCol].getParent();
				DraggablePiece restoredPiece = new DraggablePiece(getContext(), 0, pawn.getPieceColor(), squareWidth, squareHeight);
				squares[currentRow][currentCol].setParent(restoredPiece, false);

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (unmoved.castled != 0) {
			// The move being undone represented a castle, so the rook goes back too
			try {
				String[] addresses = splitMove(unmoved.moveStr);
				int[] rookStart = new int[2];
				int[] rookEnd = new int[2];
				resolveCastleSquares(addresses[0], unmoved.castled, rookStart, rookEnd);

				int[] currentRookCoords = new int[2];
				int[] nextRookCoords = new int[2];

				// we switch the rook values
				currentRookCoords[0] = rookEnd[0];
				currentRookCoords[1] = rookEnd[1];
				nextRookCoords[0] = rookStart[0];
				nextRookCoords[1] = rookStart[1];

				if (settings.getGameMode() == 1 && unmoved.getMoveType() == Move.MOVE_PLAYER1) {
					if (settings.getRotateBoard() == true) {
						int[] interim = BoardAddress.mirrorCoordinates(currentRookCoords[0], currentRookCoords[1]);
						currentRookCoords[0] = interim[0];
						currentRookCoords[1] = interim[1];
						interim = BoardAddress.mirrorCoordinates(nextRookCoords[0], nextRookCoords[1]);
						nextRookCoords[0] = interim[0];
						nextRookCoords[1] = interim[1];
					}
				}

				DraggablePiece rookToPlace = squares[currentRookCoords[0]][currentRookCoords[1]].getParent();

				rookToPlace.setListener(this);
				rookToPlace.setLayer(7);
				squares[currentRookCoords[0]][currentRookCoords[1]].setParent(null, false);
				squares[nextRookCoords[0]][nextRookCoords[1]].setParent(rookToPlace, true);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {
			String startAddress = "";
			String endAddress = "";
			// Start and end are swapped here: the piece is taken from the move's destination and
			// sent back to its origin.
			String[] addresses = splitMove(unmoved.moveStr);
			int[] coords = null;

			if (settings.getGameMode() == 0) {
				if (isFlipped() == true) {
					startAddress = BoardAddress.mirrorAddress(addresses[1]);
					endAddress = BoardAddress.mirrorAddress(addresses[0]);
				} else {
					startAddress = addresses[1];
					endAddress = addresses[0];
				}
			} else if (settings.getGameMode() == 1) {
				if (unmoved.getMoveType() == Move.MOVE_PLAYER1 && settings.getRotateBoard() == true) {
					startAddress = BoardAddress.mirrorAddress(addresses[1]);
					endAddress = BoardAddress.mirrorAddress(addresses[0]);
				} else {
					startAddress = addresses[1];
					endAddress = addresses[0];
				}
			}
			coords = BoardAddress.parseAddress(startAddress);
			int currentRow = coords[0];
			int currentCol = coords[1];

			coords = BoardAddress.parseAddress(endAddress);
			int nextRow = coords[0];
			int nextCol = coords[1];

			DraggablePiece p = squares[currentRow][currentCol].getParent();
			p.setListener(this);
			p.setLayer(4);

			squares[currentRow][currentCol].setParent(null, false);
			squares[nextRow][nextCol].setParent(p, true);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Feeds every loaded move to the engine as a player-one move so its position matches the
	 * restored pieces, then checks time and result silently so no win is counted twice; if the
	 * last move was player one's in an engine game, the engine's reply is started.
	 */
	private void replayHistory() {
		int count = moveHistory.size();
		for (int i = 0; i < count; i++) {
			Move m = moveHistory.get(i);
			Move internalMove = new Move(Move.MOVE_PLAYER1);
			internalMove.moveStr = m.moveStr;
			engine.playHumanMove(internalMove);
		}
		checkTimeOut(true);
		sendEngineResult(true);
		if (gameOver == false && settings.getGameMode() == 0
				&& this.moveHistory != null && this.moveHistory.size() > 0) {
			Move m = moveHistory.get(moveHistory.size() - 1);
			if (m.getMoveType() == Move.MOVE_PLAYER1) {
				// start the engine thinking
				startEngineMove(this);
				selectionBlocked = false;
			}
		}
		return;
	}

	/**
	 * Reads the 64 type/color pairs saveGame wrote, in the same row-major order, and puts a new
	 * piece on each square whose type is not -1; a short or missing file prints the exception and
	 * leaves the remaining squares as they were.
	 */
	private void loadPieces() {
		FileInputStream fin = null;
		DataInputStream din = null;
		try {
			fin = getContext().openFileInput(SAVED_PIECES_FILE);
			din = new DataInputStream(fin);
			for (int x = 0; x < 8; x++) {
				for (int y = 0; y < 8; y++) {
					int pieceType = din.readInt();
					int pieceColor = din.readInt();
					if (pieceType != -1) {
						DraggablePiece loadedPiece = new DraggablePiece(getContext(), pieceType, pieceColor, squareWidth, squareHeight);
						squares[x][y].setParent(loadedPiece, false);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (din != null) {
				try {
					din.close();
				} catch (Exception e) {
					// ignore it!
				}
			}
			if (fin != null) {
				try {
					fin.close();
				} catch (Exception e) {
					// ignore it!
				}
			}
		}
	}

	/**
	 * Writes the move count followed by each move in its own stream format; loadMoves reads them
	 * back in the same order.
	 */
	private void saveMoves() {
		FileOutputStream fout = null;
		DataOutputStream dos = null;
		try {
			fout = getContext().openFileOutput(SAVED_MOVES_FILE, Context.MODE_PRIVATE);
			dos = new DataOutputStream(fout);
			int count = moveHistory.size();

			dos.writeInt(count);
			for (int i = 0; i < count; i++) {
				Move item = moveHistory.get(i);
				item.writeToStream(dos);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (dos != null) {
				try {
					dos.close();
				} catch (Exception e) {
					// ignore it!
				}
			}
			if (fout != null) {
				try {
					fout.close();
				} catch (Exception e) {
					// ignore it!
				}
			}
		}
	}

	/**
	 * moveHistory is cleared before reading, so a missing or truncated file leaves only the moves
	 * read so far.
	 */
	private void loadMoves() {
		FileInputStream fin = null;
		DataInputStream din = null;
		try {
			moveHistory.clear();
			fin = getContext().openFileInput(SAVED_MOVES_FILE);
			din = new DataInputStream(fin);
			int moveCount = din.readInt();

			for (int i = 0; i < moveCount; i++) {
				Move m = new Move(Move.MOVE_PLAYER1);
				m.readFromStream(din);
				moveHistory.add(m);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (din != null) {
				try {
					din.close();
				} catch (Exception e) {
					// ignore it!
				}
			}
			if (fin != null) {
				try {
					fin.close();
				} catch (Exception e) {
					// ignore it!
				}
			}
		}
	}

	/**
	 * Dispatches on the layer set before the animated setParent: 2 engine move, 1 human move, 5
	 * castling rook, 7 rook of an undone castle, 4 undone move, while 3 and 6 release
	 * selectionBlocked or undoing once no piece moves. Each branch resets the layer to 0 so the
	 * same piece is not handled twice. Afterwards the check message is refreshed from the engine.
	 */
	@Override
	public void onPieceArrived(DraggablePiece p) {
		synchronized (this) {

			int layer = p.getLayer();
			if (layer == 2) {
				// engine move finished
				p.setLayer(0);
				if (showEngineBoard == true) {
					engine.displayBoard(1);
				}
				// En passant removal or promotion is applied before the clocks and the result
				// check, so the board matches the engine when a result is shown.
				applyMoveEffects();
				updateClockState();
				selectionBlocked = false;

				sendEngineResult(false);
				if (settings.getMoveClock()) {
					// On a move clock the engine's clock gets the addition by subtracting it from
					// elapsed time: an addition of 2 passes 2000.
					playerTwoClock.subtractTime(settings.getTimeAddition() * 1000);
				}

			} else if (layer == 1) {
				// human move finished
				p.setLayer(0);
				if (settings.getMoveClock()) {
					// The clock credited is the one whose player owns the moved piece's color.
					if (p.getPieceColor() == settings.getPlayerOneColor()) {
						playerOneClock.subtractTime(settings.getTimeAddition() * 1000);
					} else {
						playerTwoClock.subtractTime(settings.getTimeAddition() * 1000);
					}
				}
				selectedPiece = null;
				if (showEngineBoard == true) {
					engine.displayBoard(1);
				}
				applyMoveEffects();
				updateClockState();
				sendEngineResult(false);
				if (gameOver == false) {
					// Against the engine its reply starts at once; on a rotated two-player board
					// code 3 goes to messageHandler after 500 ms and selectionBlocked stays set
					// here.
					if (settings.getGameMode() == 0) {
						// start the engine thinking
						startEngineMove(this);
						selectionBlocked = false;
					} else if (settings.getRotateBoard() == true) {
						messageHandler.sendEmptyMessageDelayed(3, 500);

					} else {
						selectionBlocked = false;
					}
				} else {
					// The game is over, allow touches on the board
					// so that the user can undo
					selectionBlocked = false;
				}
			} else if (layer == 5) {
				p.setLayer(0);
				sendEngineResult(false);
			} else if (layer == 7) {
				p.setLayer(0);
				sendEngineResult(false);
			} else if (layer == 3) {
				p.setLayer(0);
				if (!hasAnimatingPiece()) {
					selectionBlocked = false;
				}
			} else if (layer == 4) {
				// undo animation finished
				p.setLayer(0);
				// The move whose piece just returned; it is removed only after the captured piece
				// is restored and the engine has undone it.
				Move move = undoneMoves.get(0);
				// a captured piece is put back on the board
				if (move.captured != 13) {
					try {
						int capturedVal = move.captured;
						String[] addresses = splitMove(move.moveStr);
						String dest = "";
						// For en passant the captured pawn stood on the start row and end column,
						// so e5d6 restores it on d5; other captures are restored on the end
						// square, with mirroring by game mode and rotation.
						if (move.ep == true) {
							if (settings.getGameMode() != 1) {
								if (isFlipped() == true) {
									addresses[0] = BoardAddress.mirrorAddress(addresses[0]);
									addresses[1] = BoardAddress.mirrorAddress(addresses[1]);
								}
							} else {
								if (move.getMoveType() == Move.MOVE_PLAYER1) {
									if (settings.getRotateBoard() == true) {
										addresses[0] = BoardAddress.mirrorAddress(addresses[0]);
										addresses[1] = BoardAddress.mirrorAddress(addresses[1]);
									}
								}
							}
							int[] starting = BoardAddress.parseAddress(addresses[0]);
							int[] ending = BoardAddress.parseAddress(addresses[1]);
							dest = BoardAddress.toAddress(starting[0], ending[1]);
						} else {
							if (settings.getGameMode() == 0) {
								if (isFlipped() == true) {
									dest = BoardAddress.mirrorAddress(addresses[1]);
								} else {
									dest = addresses[1];
								}
							} else {
								if (move.getMoveType() == Move.MOVE_PLAYER1) {
									if (settings.getRotateBoard() == true) {
										dest = BoardAddress.mirrorAddress(addresses[1]);
									} else {
										dest = addresses[1];
									}
								} else {
									dest = addresses[1];
								}
							}
						}
						int[] destination = BoardAddress.parseAddress(dest);
						// Maps the captured value to type and color using the type numbers listed
						// at initPieces: odd values 1 to 11 give color 1 and even values 2 to 12
						// color 0, in pairs pawn, knight, king, rook, queen, bishop; any other
						// value becomes a color-0 pawn.
						int pieceType = 3;
						int pieceColor = 1;
						if (capturedVal == 1) {
							pieceType = 0;
						} else if (capturedVal == 2) {
							pieceType = 0;
							pieceColor = 0;
						} else if (capturedVal == 8) {
							pieceColor = 0;
						} else if (capturedVal == 7) {
							// rook of color 1
						} else if (capturedVal == 12) {
							pieceType = 5;
							pieceColor = 0;
						} else if (capturedVal == 11) {
							pieceType = 5;
						} else if (capturedVal == 4) {
							pieceType = 1;
							pieceColor = 0;
						} else if (capturedVal == 3) {
							pieceType = 1;
						} else if (capturedVal == 10) {
							pieceType = 4;
							pieceColor = 0;
						} else if (capturedVal == 9) {
							pieceType = 4;
						} else if (capturedVal == 6) {
							pieceType = 2;
							pieceColor = 0;
						} else if (capturedVal == 5) {
							pieceType = 2;
						} else {
							pieceType = 0;
							pieceColor = 0;
						}
						Square restoreToSquare = squares[destination[0]][destination[1]];
						DraggablePiece restoredPiece = new DraggablePiece(getContext(), pieceType, pieceColor, restoreToSquare.getWidth(), restoreToSquare.getHeight());
						restoreToSquare.setParent(restoredPiece, false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				engine.undoMove(move);
				if (showEngineBoard == true) {
					engine.displayBoard(1);
				}

				undoneMoves.remove(0);
				// Against the engine the next undone move, if any, is animated at once; on a
				// rotated two-player board code 6 goes to messageHandler after 500 ms and undoing
				// stays set.
				if (settings.getGameMode() == 0) {
					if (undoneMoves.size() > 0) {
						replayUndone();
					} else {
						undoing = false;
					}
				} else if (settings.getRotateBoard() == true) {
					messageHandler.sendEmptyMessageDelayed(6, 500);
				} else {
					undoing = false;
				}
				updateClockState();
			} else if (layer == 6) {
				p.setLayer(0);
				if (!hasAnimatingPiece()) {
					undoing = false;
				}
			}

			// Runs after every arrival: a check reported by the engine sets Check! and its sound
			// while the game runs; otherwise the text is cleared unless the game is over, which
			// keeps result messages.
			if (engine.isCurrentPlayerInCheck() && gameOver == false) {
				statusMessage = "Check!";
				if (settings.getSoundEnabled()) {
					SoundManager.getInstance().playSound("sound-check");
				}
			} else {
				if (gameOver == false) // We make sure we don't nullify other vital messages here
				{
					statusMessage = "";
				}
			}
		}
	}

	/**
	 * Completes the last recorded move after its animation: en passant removes the pawn at the
	 * start row and end column, and promotion replaces the arrived pawn with a new piece chosen by
	 * the fifth character (r, n, b, anything else a queen). Mirroring follows isFlipped outside
	 * two-player games and the rotation flag for player-two moves inside them.
	 */
	private void applyMoveEffects() {
		Move lastMove = moveHistory.get(moveHistory.size() - 1);

		String[] addresses = null;
		String originAddress = null;
		String currentAddress = null;
		int[] originCoords = null;
		int[] currentCoords = null;
		try {
			addresses = splitMove(lastMove.moveStr);
			if (settings.getGameMode() != 1) {
				if (isFlipped() == true) {
					originAddress = BoardAddress.mirrorAddress(addresses[0]);
					currentAddress = BoardAddress.mirrorAddress(addresses[1]);
				} else {
					originAddress = addresses[0];
					currentAddress = addresses[1];
				}
			} else // two player game
			{
				if (lastMove.getMoveType() == Move.MOVE_PLAYER2) {
					if (settings.getRotateBoard() == true) {
						originAddress = BoardAddress.mirrorAddress(addresses[0]);
						currentAddress = BoardAddress.mirrorAddress(addresses[1]);
					} else {
						originAddress = addresses[0];
						currentAddress = addresses[1];
					}
				} else {
					originAddress = addresses[0];
					currentAddress = addresses[1];
				}
			}
			originCoords = BoardAddress.parseAddress(originAddress);
			currentCoords = BoardAddress.parseAddress(currentAddress);
		} catch (Exception e) {
			e.printStackTrace();
			currentCoords = null;
		}

		if (lastMove.ep == true) {
			int startRow = originCoords[0];
			int endColumn = currentCoords[1];
			Square capturedSquare = squares[startRow][endColumn];
			capturedSquare.setParent(null, false);
		} else if (lastMove.promoted != 0) {
			// the pawn is swapped for the promoted piece
			int toBecome = 0;
			char promTo = lastMove.moveStr.charAt(4);
			if (promTo == 'r') {
				toBecome = 3;
			} else if (promTo == 'n') {
				toBecome = 1;
			} else if (promTo == 'b') {
				toBecome = 5;
			} else {
				// Queen is assumed...
				toBecome = 4;
			}
			DraggablePiece underPawn = squares[currentCoords[0]][currentCoords[1]].getParent();
			DraggablePiece newPiece = new DraggablePiece(getContext(), toBecome, underPawn.getPieceColor(), squareWidth, squareHeight);
			squares[currentCoords[0]][currentCoords[1]].setParent(newPiece, false);
		}
		return;
	}

	/**
	 * Lets the engine compute its move on a separate thread.
	 *
	 * @param surface
	 */
	private void startEngineMove(BoardSurface surface) {
		// Set before the thread starts so no tap slips in while the engine computes.
		engineThinking = true;
		Thread moveThread = new Thread(new ComputerMoveTask(this, surface));
		moveThread.start();
	}

	/**
	 * Tells whether the second player plays white.
	 *
	 * @return
	 */
	final boolean isFlipped() {
		boolean retVal = false;
		if (settings.getPlayerTwoColor() == 1) {
			retVal = true;
		}
		return retVal;
	}

	/**
	 * Resumes the clock of the player whose color is to move and pauses the other; after game over
	 * both are left as they are.
	 */
	private void updateClockState() {
		int activePlayer = getActivePlayer();

		if (settings.getPlayerOneColor() == activePlayer) {
			if (gameOver == false) {
				playerOneClock.resume();
				playerTwoClock.pause();
			}
		} else {
			if (gameOver == false) {
				playerTwoClock.resume();
				playerOneClock.pause();
			}
		}
	}

	final void stopClocks() {
		playerOneClock.pause();
		playerTwoClock.pause();
	}

	// result codes: 6 player one out of time, 7 player two out of time
	private void checkTimeOut(boolean silentMode) {
		// Both sides share the limit initialTime * 60 and player one is checked first. The game
		// ends, clocks stop, and the sound, result screen and status follow; silentMode, as used
		// by replayHistory, only skips the win count.
		if (gameOver == false) {
			if (settings.getMoveClock() == true) {
				long playerOneLimit = settings.getInitialTime() * 60;
				long playerTwoLimit = settings.getInitialTime() * 60;
				long playerOneTime = playerOneClock.getElapsedSeconds();
				long playerTwoTime = playerTwoClock.getElapsedSeconds();
				// Example: 5 minutes give a 300 s limit, so 300 elapsed seconds for player one end
				// the game with code 6.
				if (playerOneLimit - playerOneTime <= 0) {
					gameOver = true;
					stopClocks();
					if (silentMode == false) {
						recordResult(6);
					}
					playResultSound(6);
					Intent resultIntent = new Intent(getContext(), GameEndDialog.class);
					resultIntent.putExtra("GameResult", 6);
					getContext().startActivity(resultIntent);
					setStatusMessage(6);

				} else if (playerTwoLimit - playerTwoTime <= 0) {
					gameOver = true;
					stopClocks();
					if (silentMode == false) {
						recordResult(7);
					}
					playResultSound(7);
					Intent resultIntent = new Intent(getContext(), GameEndDialog.class);
					resultIntent.putExtra("GameResult", 7);
					getContext().startActivity(resultIntent);
					setStatusMessage(7);

				}
			}
		}
		return;
	}

	/**
	 * Any non-zero engine result is posted as message 100 with the result in arg1 and 1 in arg2
	 * for silent mode, so it is handled later through messageHandler rather than inside the
	 * caller; nothing is sent after game over.
	 */
	private void sendEngineResult(boolean silentMode) {
		if (gameOver == false) {
			int result = engine.getResultCode();

			if (result != 0) {
				Message msg = new Message();
				msg.what = 100;
				msg.arg1 = result;
				if (silentMode == true) {
					msg.arg2 = 1;
				} else {
					msg.arg2 = 0;
				}
				messageHandler.sendMessage(msg);
			}
		}
		return;
	}

	// ends the game and shows the result to the user
	final void notifyGameResult(int result, int silentMode) {
		// silentMode 0 counts the win; any other value only shows the result.
		playResultSound(result);
		gameOver = true;
		stopClocks();
		if (silentMode == 0) {
			recordResult(result);
		}
		Intent resultIntent = new Intent(getContext(), GameEndDialog.class);
		resultIntent.putExtra("GameResult", result);
		getContext().startActivity(resultIntent);
		setStatusMessage(result);
	}

	// result codes: 1 stalemate, 2 and 3 checkmate, 4 fifty moves, 5 repetition,
	// 6 player one out of time, 7 player two out of time
	final void recordResult(int result) {
		// Result 3 credits whoever plays color 1 and result 2 whoever plays color 0; timeouts
		// credit the opponent of the player out of time, and draws change nothing.
		if (result == 3) {
			if (settings.getPlayerOneColor() == 0) {
				settings.setPlayerTwoWinCount(settings.getPlayerTwoWinCount() + 1);
			} else {
				settings.setPlayerOneWinCount(settings.getPlayerOneWinCount() + 1);
			}
		} else if (result == 2) {
			if (settings.getPlayerOneColor() == 1) {
				settings.setPlayerTwoWinCount(settings.getPlayerTwoWinCount() + 1);
			} else {
				settings.setPlayerOneWinCount(settings.getPlayerOneWinCount() + 1);
			}
		} else if (result == 6) {
			settings.setPlayerTwoWinCount((settings.getPlayerTwoWinCount() + 1));
		} else if (result == 7) {
			settings.setPlayerOneWinCount(settings.getPlayerOneWinCount() + 1);
		}
		return;
	}

	final void setStatusMessage(int result) {
		if (result == 4) {
			statusMessage = "Draw by 50 Moves!";
		} else if (result == 5) {
			statusMessage = "Draw by Repetition";
		} else if (result == 1) {
			statusMessage = "Draw by Stalemate!";
		} else if (result == 6) {
			statusMessage = "Out of Time!";
		} else if (result == 7) {
			statusMessage = "Out of Time!";
		} else if (result == 3) {
			statusMessage = "Checkmate!";
		} else if (result == 2) {
			statusMessage = "Checkmate!";
		}
		return;
	}

	final void playResultSound(int result) {
		// Sounds follow the same colors as recordResult: a checkmate credited to player two plays
		// the losing sound against the engine but the winning sound between humans; draws and code
		// 6 play the losing sound, code 7 the winning one.
		if (settings.getSoundEnabled()) {
			switch (result) {
				case 3: {
					if (settings.getPlayerOneColor() == 0) {
						if (settings.getGameMode() == 0) {
							SoundManager.getInstance().playSound("sound-lost");
						} else {
							SoundManager.getInstance().playSound("sound-won");
						}
					} else {
						SoundManager.getInstance().playSound("sound-won");
					}
					break;
				}
				case 2: {
					if (settings.getPlayerOneColor() == 1) {
						if (settings.getGameMode() == 0) {
							SoundManager.getInstance().playSound("sound-lost");
						} else {
							SoundManager.getInstance().playSound("sound-won");
						}
					} else {
						SoundManager.getInstance().playSound("sound-won");
					}
					break;
				}
				case 1:
				case 4:
				case 5: {
					SoundManager.getInstance().playSound("sound-lost");
					break;
				}
				case 7: {
					SoundManager.getInstance().playSound("sound-won");
					break;
				}
				case 6: {
					SoundManager.getInstance().playSound("sound-lost");
					break;
				}
			}
		}
	}

	/**
	 * Only sets flags; the next surfaceCreated starts the game through startNewGame.
	 */
	public final void requestNewGame(boolean keepTheClocks) {
		newGameRequested = true;
		keepClocks = keepTheClocks;
	}

	/**
	 * Resets engine, clocks, history, flags and the grid under the lock with drawing disabled,
	 * then lays out the starting position: player two's color on top against the engine, color 0
	 * on top in a two-player game.
	 */
	public final void startNewGame() {
		synchronized (this) {
			gameNumber++;
			drawEnabled = false;
			// we have to reset the AI and this is the appropriate time
			engine.clearGameBoard();
			engine.newGame();
			saveMoves();
			settings.setPlayerOneTime(0);
			settings.setPlayerTwoTime(0);
			settings.setGameSaved(false);
			// keepClocks true skips this clock reset but zeroes both win counts further down.
			if (keepClocks == false) {
				playerOneClock.reset();
				playerTwoClock.reset();
			}
			statusMessage = "";

			moveHistory.clear();
			drawEnabled = true;
			undoing = false;
			selectionBlocked = false;
			engineThinking = false;
			pendingCheck = false;
			if (keepClocks == true) {
				settings.setPlayerOneWinCount(0);
				settings.setPlayerTwoWinCount(0);
			}
			keepClocks = false;
			newGameRequested = false;
			int playerTwoColor = settings.getPlayerTwoColor();
			int playerOneColor = settings.getPlayerOneColor();
			try {
				for (int i = 0; i < 8; i++) {
					for (int c = 0; c < 8; c++) {
						squares[i][c].setParent(null, false);
					}
				}
				if (this.settings.getGameMode() == 0) {
					setupTopSide(playerTwoColor);
					setupBottomSide(playerOneColor);
				} else {
					setupTopSide(0);
					setupBottomSide(1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			gameOver = false;
			updateClockState();
			settings.setGameSaved(false);
		}
		// the engine opens the game when it plays white
		if (settings.getGameMode() == 0 && settings.getPlayerTwoColor() == 1 && moveHistory.size() == 0) {
			// Runs outside the lock and only with an empty history, so the engine opens just once
			// per new game.
			startEngineMove(this);
		}
	}

}
