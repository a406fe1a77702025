/*
 * Dismisses the promotion dialog when the back key is released, and undoes the pending pawn
 * selection under the surface's lock, the same lock the board's other handlers take.
 */
package com.belratec.chess.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * The back key on the promotion dialog: closes it and drops the selected pawn, so the board takes
 * taps again.
 */
final class BackKeyListener implements DialogInterface.OnKeyListener
{
	final BoardSurface surface;

	BackKeyListener( BoardSurface surface )
	{
		this.surface = surface;
	}

	@Override
	public boolean onKey( DialogInterface dialog, int keyCode, KeyEvent event )
	{
		if( keyCode != KeyEvent.KEYCODE_BACK )
		{
			return false;
		}
		// Both the press and the release of back are consumed, but only the release acts, so one
		// press dismisses the dialog once.
		if( event.getAction() == KeyEvent.ACTION_UP )
		{
			dialog.dismiss();
			synchronized( surface )
			{
				surface.selectedPiece.setHighlighted( false );
				surface.selectedPiece = null;
				surface.selectionBlocked = false;
			}
		}
		return true;
	}
}
