/*
 * Stand-in for the Chartboost ad SDK, which is an ad service and is not part of this project. No
 * ad network is reachable: every request that the delegate allows is answered, on the main
 * thread, with a load failure.
 */
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class Chartboost
{
	private static final Chartboost instance = new Chartboost();

	private ChartboostDelegate delegate;

	/** @return the shared instance */
	public static Chartboost a()
	{
		return instance;
	}

	/** Starts a session for the screen in front; its delegate gets the callbacks from now on. */
	public void startSession( Activity activity, String appId, String appSignature, ChartboostDelegate delegate )
	{
		this.delegate = delegate;
	}

	public void cacheInterstitial( final String location )
	{
		final ChartboostDelegate d = delegate;
		if( d.shouldRequestInterstitial( location ) )
		{
			// Every allowed request ends in a load failure in this stub; the real SDK fetches an
			// ad over the network and can report a successful load.
			new Handler( Looper.getMainLooper() ).post( () -> d.didFailToLoadInterstitial( location ) );
		}
	}

	public void showInterstitial( String location )
	{
		cacheInterstitial( location );
	}

	/** Caches the More Apps page. */
	public void i()
	{
		final ChartboostDelegate d = delegate;
		if( d.shouldRequestMoreApps() )
		{
			new Handler( Looper.getMainLooper() ).post( d::didFailToLoadMoreApps );
		}
	}

	public void showMoreApps()
	{
		i();
	}
}
