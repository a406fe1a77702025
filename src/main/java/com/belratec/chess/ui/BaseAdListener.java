package com.belratec.chess.ui;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;

/**
 * Default Chartboost delegate. It refuses every interstitial and More Apps request and display,
 * and asks for click confirmation. Subclasses change this by overriding the non-final hooks. Final
 * hooks behave the same for every listener.
 */
public class BaseAdListener implements ChartboostDelegate
{

	/*
	 * Interstitial Delegate Methods
	 */

	/** Called when an interstitial has been cached. */
	public final void didCacheInterstitial(String location)
	{
	}

	/** 
	 * Called when an interstitial has failed to load.
	 */
	public void didFailToLoadInterstitial(String location)
	{
	}

	/** 
	 * Called before an interstitial will be displayed on the screen 
	 * 
	 * @param location the location for the interstitial
	 * @return false by default
	 */
	public boolean shouldDisplayInterstitial(String location)
	{
		// Returning false keeps the interstitial off screen unless a subclass overrides this.
		return false;
	}

	/**
	 * Called after an interstitial has been displayed on the screen 
	 * 
	 * @param location the location for the interstitial
	 */
	public final void didShowInterstitial(String location)
	{
	}

	/**
	 * Called after an interstitial has been dismissed; caches a new one.
	 * 
	 * @param location the location for the interstitial
	 */
	public final void didDismissInterstitial(String location)
	{
		// A fresh interstitial is requested for the same location as soon as one is dismissed.
		// Because this method is final, no subclass can skip that step.
		Chartboost.a().cacheInterstitial(location);
	}
	
	/**
	 * Called after an interstitial has been closed.
	 * 
	 * @param location the location for the interstitial
	 */
	public void didCloseInterstitial(String location)
	{
	}
	
	/**
	 * Called after an interstitial has been clicked.
	 *  
	 * @param location the location for the interstitial
	 */
	public void didClickInterstitial(String location)
	{
	}

	/**
	 * Called before an interstitial will be requested.
	 * 
	 * @param location the location for the interstitial
	 * @return false by default
	 */
	public boolean shouldRequestInterstitial(String location)
	{
		// False stops the request, so a subclass that wants interstitials must override this.
		return false;
	}


	/*
	 * More Apps Delegate Methods
	 */

	/**
	 * Called before the More Apps page will be displayed on the screen 
	 * 
	 * @return false by default
	 */
	public boolean shouldDisplayMoreApps()
	{
		// False by default, so the More Apps page is never shown unless a subclass allows it.
		return false;
	}

	/**
	 * Called after the More Apps page has been displayed on the screen 
	 */
	public final void didShowMoreApps()
	{
	}

	/**
	 * Called after the More Apps page has been dismissed
	 */
	public final void didDismissMoreApps()
	{
	}

	/**
	 * Called after the More Apps page has been closed
	 */
	public void didCloseMoreApps()
	{
	}

	/**
	 * Called after the More Apps page has been clicked
	 */
	public void didClickMoreApps()
	{
	}

	/**
	 * Called after the More Apps page has failed to load
	 */
	public void didFailToLoadMoreApps()
	{
	}

	/**
	 * Called before the More Apps page will be requested
	 * 
	 * @return false by default
	 */
	public boolean shouldRequestMoreApps()
	{
		// False by default, so the More Apps page is never fetched unless a subclass allows it.
		return false;
	}

	/**
	 * Caches the More Apps page again; not meant to be overridden.
	 */
	public final void cacheMoreApps()
	{
		Chartboost.a().i();
	}

	/*
	 * General Delegate Methods
	 */

	/**
	 * @return true by default
	 */
	public final boolean shouldPauseClickForConfirmation()
	{
		// Final, so every listener asks for confirmation before a click goes through.
		return true;
	}

}
