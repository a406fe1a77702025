/*
 * Launches a fresh run and checks where start-up leaves it: the screens opened in order, only the
 * menu left on the stack once the promo has closed, the loaded bitmaps, 14 sounds and a hidden
 * Continue button. It then draws the menu's decor view into a bitmap and writes it out as a PNG.
 */
package com.belratec.chess.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.belratec.chess.R;
import com.belvetia.chess.free.PieceBitmaps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The app's start, as the README runs it: the splash loads bitmaps and sounds and leads to the
 * menu with the promo on top, which closes itself once the ad service fails; the menu is written
 * to target/menu.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest
{
	@Test
	public void splashOpensMenuAndPromoThatClosesItself() throws Exception
	{
		AppHost host = new AppHost();
		System.out.println( "Screens opened: " + host.opened );

		assertEquals( Arrays.asList( "SplashScreen", "MenuActivity", "PromoScreen" ), host.opened );
		assertTrue( host.front() instanceof MenuActivity );
		// A stack size of 1 shows that the splash and the promo have both finished.
		assertEquals( 1, host.stack.size() );
		assertNotNull( PieceBitmaps.getInstance().getBitmap( 5, 1, 1 ) );
		assertEquals( 14, AppHost.sounds.size() );
		assertEquals( View.GONE, host.front().findViewById( R.id.menu_continue ).getVisibility() );

		View menu = host.front().getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap( menu.getWidth(), menu.getHeight(), Bitmap.Config.ARGB_8888 );
		menu.draw( new Canvas( shot ) );
		// The path is relative to the working directory, and a missing target directory makes the
		// stream constructor throw.
		try( FileOutputStream out = new FileOutputStream( "target/menu.png" ) )
		{
			shot.compress( Bitmap.CompressFormat.PNG, 100, out );
		}
		System.out.println( "Menu screenshot: target/menu.png" );
	}
}
