/*
 * Marks the promo as shown as soon as it is created, then starts an ad session with a
 * PromoAdListener and asks for the interstitial named Default. shown is static, so the flag lasts
 * for the whole process.
 */
package com.belratec.chess.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.belratec.chess.R;
import com.belvetia.chess.free.ProductKeys;
import com.chartboost.sdk.Chartboost;

/**
 * Shown over the menu once a run in the free edition: asks the ad service for an interstitial
 * and closes itself when the ad fails or closes (see PromoAdListener).
 */
public class PromoScreen extends Activity
{
	static boolean shown = false;

	Handler closeHandler = null;
	Runnable closeRunnable = new PromoFinishTask( this );
	boolean adClicked = false;

	/** @return true unless the promo has already shown in this run of the app */
	static boolean shouldShow()
	{
		// Nothing in this class resets shown, so after the first onCreate this returns false.
		return !shown;
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.promo );
		shown = true;

		Chartboost.a().startSession( this, ProductKeys.appId( true ), ProductKeys.appSignature( true ), new PromoAdListener( this ) );
		Chartboost.a().showInterstitial( "Default" );
	}
}
