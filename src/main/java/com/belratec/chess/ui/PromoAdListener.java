/*
 * Ad callbacks for the promo screen, whose state they share with it. A closed or failed
 * interstitial posts the screen's close runnable through a fresh Handler, and a click sets the
 * screen's adClicked flag. A display request cancels any close already posted before allowing the
 * ad, and interstitial requests are always allowed.
 */
package com.belratec.chess.ui;

import android.os.Handler;

final class PromoAdListener extends BaseAdListener
{
	final PromoScreen screen;
	
	PromoAdListener( PromoScreen scr )
	{
		super();
		this.screen = scr;
	}
	
	@Override
	public void didCloseInterstitial(String location)
	{
		// close the promo screen through the handler.
		screen.closeHandler = new Handler();
		screen.closeHandler.post( screen.closeRunnable );
	}
	
	@Override
	public void didFailToLoadInterstitial(String location)
	{
		// close the promo screen through the handler.
		screen.closeHandler = new Handler();
		screen.closeHandler.post( screen.closeRunnable );
	}
	
	@Override
	public void didClickInterstitial(String location)
	{
		screen.adClicked = true;
	}
	
	@Override
	public boolean shouldDisplayInterstitial(String location)
	{
		// closeHandler stays null until a close or failure callback has run, so this check skips
		// removal before then.
		if( screen.closeHandler != null )
		{
			screen.closeHandler.removeCallbacks( screen.closeRunnable );
		}

		return true;
	}

	@Override
	public boolean shouldDisplayMoreApps()
	{
		return false;
	}

	@Override
	public boolean shouldRequestInterstitial(String location)
	{
		return true;
	}
}
