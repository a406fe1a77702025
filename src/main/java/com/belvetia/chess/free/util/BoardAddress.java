/*
 * Converts between zero-based board coordinates and two-character algebraic addresses, and mirrors
 * positions through the board centre. Each method throws ChessException for out-of-range or
 * malformed input instead of returning a sentinel value.
 */
package com.belvetia.chess.free.util;

import com.belvetia.chess.free.ChessException;

public final class BoardAddress {

    public static String toAddress(int row, int col) throws ChessException {
        if (row < 0 || row >= 8) {
            throw new ChessException("Invalid row specified.");
        }

        if (col < 0 || col >= 8) {
            throw new ChessException("Invalid column specified.");
        }

        // Rows count down the ranks, so toAddress(0, 0) gives a8 and toAddress(7, 4) gives e1.
        StringBuffer colBuffer = new StringBuffer("abcdefgh");
        StringBuffer rowBuffer = new StringBuffer("87654321");
        return "" + colBuffer.charAt(col) + rowBuffer.charAt(row);
    }

    public static int[] parseAddress(String address) throws ChessException {

        if (address == null) {
            throw new ChessException("Invalid string addess specified.");
        }

        if (address.length() != 2) {
            throw new ChessException("Invalid string addess specified.");
        }

        StringBuffer colBuffer = new StringBuffer("abcdefgh");
        StringBuffer rowBuffer = new StringBuffer("87654321");

        char colChar = address.charAt(0);
        // Matching is case-sensitive, so E2 is rejected.
        int col = colBuffer.indexOf("" + colChar);
        if (col < 0) {
            throw new ChessException("Invalid address. Bad column part specified: " + colChar);
        }

        char rowChar = address.charAt(1);
        int row = rowBuffer.indexOf("" + rowChar);
        if (row < 0) {
            throw new ChessException("Invalid address. Bad row part specified: " + rowChar);
        }

        // The array is ordered row then column, matching toAddress, so e2 parses to {6, 4}.
        return new int[] {row, col};
    }

    public static String mirrorAddress(String address) throws ChessException {

        int coords[] = parseAddress(address);
        int mirroredCoords[] = mirrorCoordinates(coords[0], coords[1]);
        // Mirroring both axes rotates the board by 180 degrees: e2 becomes {6, 4}, then {1, 3},
        // then d7.
        return toAddress(mirroredCoords[0], mirroredCoords[1]);

    }

    public static int[] mirrorCoordinates(int row, int col) throws ChessException {
        if (row < 0 || row >= 8) {
            throw new ChessException("Invalid row specified.");
        }

        if (col < 0 || col >= 8) {
            throw new ChessException("Invalid column specified.");
        }

        int rowOffset = (8 - row) - 1;
        int colOffset = (8 - col) - 1;

        int[] offset = {rowOffset, colOffset};
        return offset;
    }
}
