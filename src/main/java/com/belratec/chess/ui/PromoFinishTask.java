/*
 * Runnable that finishes the promo screen activity when run.
 */
package com.belratec.chess.ui;

final class PromoFinishTask implements Runnable
{
	final PromoScreen screen;

	PromoFinishTask( PromoScreen scr )
	{
		this.screen = scr;
	}
	
	@Override
	public void run()
	{
		screen.finish();
	}
}
