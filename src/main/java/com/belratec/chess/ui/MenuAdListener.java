package com.belratec.chess.ui;

import android.app.AlertDialog;

/**
 * Ad callbacks for the menu screen, made by the menu while it is in front.
 */
final class MenuAdListener extends BaseAdListener
{
	final MenuActivity activity;
	
	MenuAdListener( MenuActivity act )
	{
		super();
		this.activity = act;
	}
    
	@Override
	public void didFailToLoadMoreApps()
	{
		// The error alert is shown only while the menu's dialog is open.
		if( activity.dialogOpen ) // if the dialog is open.
		{
			MenuActivity.showMoreGamesError( activity );
			
		    AlertDialog.Builder alertbox = new AlertDialog.Builder(activity);

		    alertbox.setMessage("We were unable to load the More Games Screen at this time, please try again later.");

		    // set a positive/yes button without a listener
		    alertbox.setPositiveButton("OK", null);
		    alertbox.setCancelable(true);
		    
		    AlertDialog ad = alertbox.create();
		    ad.show();
		}
	}
	
	@Override
	public boolean shouldRequestMoreApps()
	{
		return true;
	}
	
	@Override
	public void didCloseInterstitial(String location)
	{
		// Set when an interstitial closes, and cleared again when the More Apps page closes.
		activity.interstitialClosed = true;
	}
	
	@Override
	public void didClickMoreApps()
	{
		MenuActivity.onMoreGamesClicked( activity );
	}
	
	@Override
	public void didCloseMoreApps()
	{
		activity.interstitialClosed = false;
	}
	
	@Override
	public boolean shouldDisplayMoreApps()
	{
		// Always allows the More Apps page, after first calling showMoreGamesError on the
		// activity.
		MenuActivity.showMoreGamesError( activity );
		
		return true;
	}
}
