/*
 * Loads the piece bitmaps and the sounds into their singletons on first creation, treating a null
 * blackTurnSelected as the sign that nothing is loaded yet, so a recreated splash does not load
 * twice. It then posts the move to the menu after 1500 ms.
 */
package com.belratec.chess.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.belratec.chess.R;
import com.belvetia.chess.free.PieceBitmaps;
import com.belvetia.chess.free.sound.SoundManager;

/**
 * Launcher screen: shows the game's name, loads the piece bitmaps and sounds once, then hands
 * on to the menu through a SplashTransitionTask.
 */
public class SplashScreen extends Activity
{
	/** The edition's name; the promo screen is shown only for a free edition. */
	static String edition = "free";

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.splash );

		if( PieceBitmaps.getInstance().blackTurnSelected == null )
		{
			PieceBitmaps.getInstance().load( getApplicationContext(), getResources().getDisplayMetrics() );
			SoundManager.getInstance().loadSounds( getApplicationContext() );
		}

		new Handler().postDelayed( new SplashTransitionTask( this ), 1500 );
	}
}
