/*
 * Stand-in for the native chess engine library "chesslib", which is not available.
 * stubs/chesslib/chesslib.c forwards every native method of
 * com.belvetia.chess.free.engine.ChessEngine to the static method of the same name here.
 * The chess rules come from ch.astorm:jchess; this class adds result codes, the Move fields the
 * board reads, a small alpha-beta search, the opening book and take-back.
 */
package chesslib;

import ch.astorm.jchess.JChessGame;
import ch.astorm.jchess.core.Color;
import ch.astorm.jchess.core.Coordinate;
import ch.astorm.jchess.core.Move;
import ch.astorm.jchess.core.Moveable;
import ch.astorm.jchess.core.Position;
import ch.astorm.jchess.core.entities.Bishop;
import ch.astorm.jchess.core.entities.King;
import ch.astorm.jchess.core.entities.Knight;
import ch.astorm.jchess.core.entities.Pawn;
import ch.astorm.jchess.core.entities.Queen;
import ch.astorm.jchess.core.entities.Rook;
import ch.astorm.jchess.core.rules.Displacement;
import ch.astorm.jchess.util.ASCIIPositionRenderer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class Engine {
	/** One game per process. Every access to the fields below holds LOCK; searches never do. */
	private static final Object LOCK = new Object();
	private static Position pos = start();
	private static final List<String[]> book = new ArrayList<>();
	private static volatile int gen;              // bumped by every change of the game
	private static volatile boolean cancelled;    // cancelSearch() for the current position
	private static int searching;                 // searches running
	private static boolean searchMoveLast;        // the last change was a move played by a search
	private static boolean takeBack;              // ...and cancelSearch() came after it
	private static int fullMoveTime, minutes = 5, increment;
	private static final Random RND = new Random();

	/** piece kinds as the board numbers them: 0 pawn, 1 knight, 2 king, 3 rook, 4 queen, 5 bishop */
	private static final int[] VALUE = {100, 320, 0, 500, 900, 330};
	private static final int MATE = 100000;

	private Engine() {}

	// ---- the native methods of ChessEngine ----

	public static void initEngine(String bookPath) {
		List<String[]> lines = new ArrayList<>();
		try {
			for (String l : Files.readAllLines(Paths.get(bookPath))) {
				String[] t = l.trim().toLowerCase().split("\\s+");
				if (t[0].matches("[a-h][1-8][a-h][1-8][qrbn]?")) lines.add(t);
			}
		} catch (Exception e) {
			// no book
		}
		synchronized (LOCK) {
			book.clear();
			book.addAll(lines);
			pos = start();
			changed();
		}
	}

	public static void newGame() {
		synchronized (LOCK) { pos = start(); changed(); }
	}

	public static void clearGameBoard() {
		synchronized (LOCK) {
			if (takeBack && pos.getPreviousPosition() != null) pos = pos.getPreviousPosition();
			changed();
		}
	}

	public static boolean isMoveValid(com.belvetia.chess.free.Move move) {
		synchronized (LOCK) { return move != null && find(pos, move.moveStr) != null; }
	}

	public static void playHumanMove(com.belvetia.chess.free.Move move) {
		synchronized (LOCK) {
			Move m = move == null ? null : find(pos, move.moveStr);
			if (m != null) play(move, m);
		}
	}

	public static void undoMove(com.belvetia.chess.free.Move move) {
		synchronized (LOCK) {
			if (pos.getPreviousPosition() != null) pos = pos.getPreviousPosition();
			changed();
		}
	}

	public static void cancelSearch() {
		synchronized (LOCK) {
			if (searching == 0 && searchMoveLast) takeBack = true;
			cancelled = true;
		}
	}

	public static int getResultCode() {
		synchronized (LOCK) { return result(pos); }
	}

	public static boolean isCurrentPlayerInCheck() {
		synchronized (LOCK) { return inCheck(pos); }
	}

	public static void setTimeConstraints(int fullMoveSeconds, int mins, int incrementSeconds) {
		synchronized (LOCK) { fullMoveTime = fullMoveSeconds; minutes = mins; increment = incrementSeconds; }
	}

	public static void displayBoard(int display) {
		synchronized (LOCK) { ASCIIPositionRenderer.render(System.out, pos, Color.WHITE); }
		System.out.flush();
	}

	/** Plays the engine's move for the side to move; "" when cancelled, overtaken or without a move. */
	public static String playComputerMove(com.belvetia.chess.free.Move move, int colour, float ratio,
			int ownSeconds, int otherSeconds) {
		List<String> hist = new ArrayList<>();
		int g;
		double seconds;
		synchronized (LOCK) {
			if (cancelled) return "";
			g = gen;
			for (Move m : pos.getMoveHistory()) hist.add(str(m));
			seconds = (ownSeconds > 0 ? ownSeconds : minutes * 60) / 30.0 + increment;
			if (fullMoveTime > 0) seconds = Math.min(seconds, fullMoveTime);
			searching++;
		}
		ratio = Math.max(0f, Math.min(1f, ratio));
		// a ceiling that keeps the default difficulty (0.5) near one second
		seconds = Math.max(0.05, Math.min(seconds, 0.25 + 2.75 * ratio * ratio));
		String best = null;
		long begun = System.nanoTime();
		try {
			best = think(hist, 1 + Math.round(2 * ratio), begun + (long) (seconds * 1e9), g);
			// A reply never comes at once, not even from the book: the board asks for the opening
			// move from surfaceCreated, and a piece set sliding before surfaceChanged has placed the
			// squares again is stopped there and never arrives.
			while (System.nanoTime() - begun < 250_000_000L && !cancelled && gen == g) Thread.sleep(10);
		} catch (RuntimeException | InterruptedException e) {
			e.printStackTrace();
		}
		synchronized (LOCK) {
			searching--;
			Move m = best == null || cancelled || gen != g ? null : find(pos, best);
			if (m == null) return "";
			play(move, m);
			searchMoveLast = true;
			if (move != null) move.moveStr = best;
			return best;
		}
	}

	// ---- game state ----

	private static Position start() {
		return JChessGame.newGame().getPosition();
	}

	private static void changed() {
		gen++;
		cancelled = takeBack = searchMoveLast = false;
	}

	/** Plays m on the game and fills the fields the board reads. */
	private static void play(com.belvetia.chess.free.Move out, Move m) {
		if (out != null) {
			Displacement d = m.getDisplacement();
			Coordinate f = d.getOldLocation(), t = d.getNewLocation();
			out.from = (7 - f.getRow()) * 8 + f.getColumn();
			out.target = (7 - t.getRow()) * 8 + t.getColumn();
			out.captured = m.getCapturedEntity() == null ? 13 : code(m.getCapturedEntity());
			out.ep = isEnPassant(pos, m);
			out.promoted = m.getPromotion() == null ? 0 : code(m.getPromotion());
			boolean castle = d.getMoveable() instanceof King && Math.abs(t.getColumn() - f.getColumn()) == 2;
			out.castled = !castle ? 0
					: (d.getMoveable().getColor() == Color.WHITE ? 1 : 3) + (t.getColumn() < f.getColumn() ? 1 : 0);
		}
		pos = pos.apply(m);
		changed();
	}

	/** 0 going on, 1 stalemate, 2 black mated white, 3 white mated black, 4 fifty moves, 5 repetition. */
	private static int result(Position p) {
		if (legal(p).isEmpty()) {
			if (!inCheck(p)) return 1;
			return p.getColorOnMove() == Color.WHITE ? 2 : 3;
		}
		List<Move> h = p.getMoveHistory();
		int quiet = 0;
		for (int i = h.size() - 1; i >= 0 && h.get(i).getCapturedEntity() == null
				&& !(h.get(i).getDisplacement().getMoveable() instanceof Pawn); i--) quiet++;
		if (quiet >= 100) return 4;
		String k = key(p);
		int seen = 1;
		Position q = p;
		for (int i = 0; i < quiet && (q = q.getPreviousPosition()) != null; i++) {
			if (key(q).equals(k)) seen++;
		}
		return seen >= 3 ? 5 : 0;
	}

	/** Pieces, side to move, castling rights and en passant chance: what makes positions equal. */
	private static String key(Position p) {
		StringBuilder b = new StringBuilder(80);
		for (int r = 0; r < 8; r++) {
			for (int c = 0; c < 8; c++) {
				Moveable m = p.get(r, c);
				b.append(m == null ? '.' : (char) ('A' + code(m)));
			}
		}
		b.append(p.getColorOnMove());
		for (String s : new String[] {"e1", "a1", "h1", "e8", "a8", "h8"}) {
			Moveable m = p.get(s);
			b.append(m != null && !(m instanceof Pawn) && p.getDisplacementCount(m) == 0 ? '1' : '0');
		}
		Move last = p.getLastMove();
		if (doubleStep(last)) {
			Coordinate t = last.getDisplacement().getNewLocation();
			for (int dc = -1; dc <= 1; dc += 2) {
				int c = t.getColumn() + dc;
				Moveable m = c < 0 || c > 7 ? null : p.get(t.getRow(), c);
				if (m instanceof Pawn && m.getColor() == p.getColorOnMove()) b.append('e').append(c);
			}
		}
		return b.toString();
	}

	// ---- moves ----

	/** jchess's legal moves, less its en passant captures that do not follow a double step. */
	private static List<Move> legal(Position p) {
		List<Move> out = new ArrayList<>();
		boolean ep = doubleStep(p.getLastMove());
		for (Move m : p.getLegalMoves()) {
			if (ep || !isEnPassant(p, m)) out.add(m);
		}
		return out;
	}

	private static boolean doubleStep(Move m) {
		return m != null && m.getDisplacement().getMoveable() instanceof Pawn && Math.abs(
				m.getDisplacement().getNewLocation().getRow() - m.getDisplacement().getOldLocation().getRow()) == 2;
	}

	private static boolean isEnPassant(Position before, Move m) {
		return m.getCapturedEntity() != null && before.get(m.getDisplacement().getNewLocation()) == null;
	}

	private static boolean inCheck(Position p) {
		Coordinate k = p.findLocation(King.class, p.getColorOnMove());
		return k != null && p.canBeReached(k, p.getColorOnMove().opposite());
	}

	/** The legal move written as e2e4 or e7e8q (letters q r b n), or null. */
	private static Move find(Position p, String s) {
		if (s == null || (s = s.trim().toLowerCase()).length() < 4 || s.length() > 5) return null;
		for (Move m : legal(p)) {
			Displacement d = m.getDisplacement();
			if (!s.startsWith(sq(d.getOldLocation()) + sq(d.getNewLocation()))) continue;
			if (!m.isPromotionNeeded()) return s.length() == 4 ? m : null;
			return s.length() == 5 ? promote(p, m, s.charAt(4)) : null;
		}
		return null;
	}

	/** A copy of the legal move m that promotes to the piece named by letter (jchess leaves it open). */
	private static Move promote(Position p, Move m, char letter) {
		Color c = m.getDisplacement().getMoveable().getColor();
		Moveable to = letter == 'q' ? new Queen(c) : letter == 'r' ? new Rook(c)
				: letter == 'b' ? new Bishop(c) : letter == 'n' ? new Knight(c) : null;
		if (to == null) return null;
		Move pm = new Move(p, m.getDisplacement(), m.getCapturedEntity());
		pm.setPromotionNeeded(true);
		pm.setPromotion(to);
		return pm;
	}

	private static String sq(Coordinate c) {
		return "" + (char) ('a' + c.getColumn()) + (char) ('1' + c.getRow());
	}

	private static String str(Move m) {
		String s = sq(m.getDisplacement().getOldLocation()) + sq(m.getDisplacement().getNewLocation());
		return m.getPromotion() != null ? s + "pnkrqb".charAt(kind(m.getPromotion()))
				: m.isPromotionNeeded() ? s + "q" : s;
	}

	private static int kind(Moveable m) {
		return m instanceof Pawn ? 0 : m instanceof Knight ? 1 : m instanceof King ? 2
				: m instanceof Rook ? 3 : m instanceof Queen ? 4 : 5;
	}

	/** The board's piece code: odd for white (colour 1), even for black. */
	private static int code(Moveable m) {
		return kind(m) * 2 + (m.getColor() == Color.WHITE ? 1 : 2);
	}

	// ---- book and search, on a private copy of the game ----

	private static String think(List<String> hist, int depth, long deadline, int g) {
		Position p = start();
		for (String s : hist) p = p.apply(find(p, s));
		List<String> next = new ArrayList<>();
		synchronized (LOCK) {
			for (String[] line : book) {
				if (line.length > hist.size() && hist.equals(List.of(line).subList(0, hist.size()))) {
					next.add(line[hist.size()]);
				}
			}
		}
		Collections.shuffle(next, RND);
		for (String s : next) if (find(p, s) != null) return s;
		return new Search(g, deadline).best(p, depth);
	}

	private static final class Abort extends RuntimeException {
		private static final long serialVersionUID = 1L;

		Abort() { super(null, null, false, false); }
	}

	private static final class Search {
		final int gen;
		final long deadline;

		Search(int gen, long deadline) { this.gen = gen; this.deadline = deadline; }

		String best(Position p, int maxDepth) {
			List<Move> root = legal(p);
			if (root.isEmpty()) return null;
			Collections.shuffle(root, RND); // random choice among equal moves
			root.sort(Comparator.comparingInt(m -> -order(m)));
			Move best = root.get(0);
			for (int depth = 1; depth <= maxDepth; depth++) {
				int alpha = -2 * MATE;
				Move bestHere = null;
				try {
					for (Move m : root) {
						int v = -negamax(child(p, m), depth - 1, -2 * MATE, -alpha, 1);
						if (bestHere == null || v > alpha) { alpha = v; bestHere = m; }
					}
				} catch (Abort a) {
					if (cancelled || Engine.gen != gen) return null;
					// out of time: the previous best was searched first, so a move that beat it is kept
					return str(bestHere != null ? bestHere : best);
				}
				best = bestHere;
				root.remove(best);
				root.add(0, best);
				if (Math.abs(alpha) > MATE - 100) break;
			}
			return str(best);
		}

		int negamax(Position p, int depth, int alpha, int beta, int ply) {
			if (cancelled || Engine.gen != gen || System.nanoTime() > deadline) throw new Abort();
			if (depth < -1) return eval(p);
			List<Move> moves = legal(p);
			if (moves.isEmpty()) return inCheck(p) ? -MATE + ply : 0;
			if (depth <= 0) { // two plies of captures and promotions; the side to move may stand pat
				int stand = eval(p);
				if (stand >= beta) return stand;
				alpha = Math.max(alpha, stand);
				moves.removeIf(m -> order(m) == 0);
			}
			moves.sort(Comparator.comparingInt(m -> -order(m)));
			for (Move m : moves) {
				int v = -negamax(child(p, m), depth - 1, -beta, -alpha, ply + 1);
				if (v >= beta) return v;
				if (v > alpha) alpha = v;
			}
			return alpha;
		}
	}

	/**
	 * The position after m (a queen for promotions). A copy of m is applied: jchess keeps the
	 * position after a move in the move, which would keep the whole search tree reachable.
	 */
	private static Position child(Position p, Move m) {
		if (m.isPromotionNeeded()) return p.apply(promote(p, m, 'q'));
		Displacement d = m.getDisplacement();
		return p.apply(m.getLinkedDisplacements() != null ? new Move(p, d, m.getLinkedDisplacements())
				: new Move(p, d, m.getCapturedEntity()));
	}

	/** Captures (most valuable victim, least valuable attacker) and promotions first. */
	private static int order(Move m) {
		Moveable c = m.getCapturedEntity();
		int s = m.isPromotionNeeded() ? 8000 : 0;
		return c == null ? s : s + 10 * VALUE[kind(c)] + 1000 - VALUE[kind(m.getDisplacement().getMoveable())] / 10;
	}

	/** Material and a little centre, for the side to move. */
	private static int eval(Position p) {
		int s = 0;
		for (Map.Entry<Coordinate, Moveable> e : p.getMoveables().entrySet()) {
			Coordinate c = e.getKey();
			Moveable m = e.getValue();
			boolean white = m.getColor() == Color.WHITE;
			int k = kind(m);
			int centre = 7 - Math.abs(2 * c.getRow() - 7) - Math.abs(2 * c.getColumn() - 7); // -7 .. 5
			int v = VALUE[k] + (k == 0 ? 5 * (white ? c.getRow() - 1 : 6 - c.getRow()) + Math.max(0, centre)
					: k == 1 ? 4 * centre : k == 5 ? 2 * centre : k == 4 ? centre : k == 2 ? -2 * centre : 0);
			s += white ? v : -v;
		}
		return p.getColorOnMove() == Color.WHITE ? s : -s;
	}
}
