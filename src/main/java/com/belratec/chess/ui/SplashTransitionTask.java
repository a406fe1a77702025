/*
 * Starts the menu and, for a free edition, also the promo screen when PromoScreen.shouldShow
 * allows it, started second so it lands above the menu. It then applies a fade transition and
 * finishes the splash screen.
 */
package com.belratec.chess.ui;

import android.content.Intent;

import java.lang.reflect.Method;

final class SplashTransitionTask implements Runnable
{
	final SplashScreen screen;
	
	SplashTransitionTask( SplashScreen scr )
	{
		this.screen = scr;
	}
	
	@Override
	public void run()
	{
		// Launch menu screen
	    Intent intent = new Intent(screen, MenuActivity.class);
	    screen.startActivity(intent);
	    
	    if( SplashScreen.edition.contains("free") )
	    {
	    	if( PromoScreen.shouldShow() )
	    	{
	    		// Launch promo screen
	    	    Intent promo = new Intent(screen, PromoScreen.class);
	    	    screen.startActivity(promo);
	    	}
	    }
	    
		try
		{
		    // overridePendingTransition is looked up by reflection; if the lookup or the call
		    // throws, the trace is printed and the splash screen still finishes.
		    Method transition = SplashScreen.class.getMethod("overridePendingTransition", int.class, int.class);
		    
		    transition.invoke( screen, android.R.anim.fade_in, android.R.anim.fade_out);
		}
		catch (Exception e)
		{
		   e.printStackTrace();
		}
	    
	    // Close the splash screen activity now that its job is done
		screen.finish();
	}
}
