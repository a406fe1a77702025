/*
 * Holds one board cell's pixel bounds, its algebraic address and the piece on it, plus a piece
 * staged to arrive later. Layout calls setBounds, and getX and getY then give where the occupying
 * piece is drawn, centred in the cell.
 */
package com.belvetia.chess.free;

import android.content.Context;

import com.belvetia.chess.free.util.BoardAddress;

public final class Square {

    private String address = "";
    private int row = 0;
    private int column = 0;
    private DraggablePiece parent = null;
    private Context context = null;
    private int x = 0;
    private int y = 0;
    private int width = 0;
    private int height = 0;
    private DraggablePiece pendingParent = null;

    /**
     * Throws ChessException for a row or column outside 0–7. Width and height start at zero, so x
     * and y stay zero until setBounds runs.
     */
    public Square(Context context, int row, int column) throws ChessException {
        this.context = context;
        this.row = row;
        this.column = column;
        this.width = 0;
        this.height = 0;
        this.address = BoardAddress.toAddress(row, column);
        this.x = width * column;
        this.y = height * row;
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.width = width;
        this.height = height;
        this.x = x;
        this.y = y;
        
        // A resize notifies the occupying piece with touch false.
        if ( parent != null ) {
        	parent.updateTouch(this, false);
        }
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final String getAddress() {
        return address;
    }

    public final DraggablePiece getParent() {
        return parent;
    }

    public final void setParent(DraggablePiece parent, boolean touch) {
    	this.parent = parent;

    	if (this.parent != null) {
    		this.parent.updateTouch(this, touch);
    	}
    }

    public final void setPendingParent(DraggablePiece pendingParent) {
        this.pendingParent = pendingParent;
    }

    public final void applyPendingParent() {
        // A null pending piece leaves the parent as it is. The pending slot is cleared either way,
        // so a second call does nothing.
        if (pendingParent != null) {
            parent = pendingParent;
        	parent.updateTouch(this, true);
        }
        
        pendingParent = null;
    }
    
    public final int getX() {
    	if ( parent != null) {
    		// With x 100, cell width 80 and piece width 60 this returns 110. Integer division
    		// drops an odd pixel.
    		return this.x + (this.width - this.parent.getWidth()) / 2;
    	}
    	else {
    		return x;
    	}
    }

    public final int getY() {
    	if ( parent != null) {
    		return this.y + (this.height - this.parent.getHeight()) / 2;
    	}
    	else {
    		return y;
    	}
    }
}
