package com.evnevik.nua.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Shared by the tests: waiting on the main looper, input photos, touches and the Whootin stand-in. */
final class TestSupport
{
	private static Process server;

	/** Idles the main looper until the condition holds, letting background tasks and HTTP finish. */
	static void waitFor( BooleanSupplier condition ) throws InterruptedException
	{
		for ( int i = 0; i < 500; i++ )
		{
			shadowOf( Looper.getMainLooper() ).idle();
			if ( condition.getAsBoolean() )
			{
				return;
			}
			Thread.sleep( 20 );
		}
		assertTrue( "timed out", condition.getAsBoolean() );
	}

	/** Adds a 1 px view to g and returns the threads that draw it from now on. */
	static Set<Thread> drawers( ViewGroup g )
	{
		Set<Thread> threads = ConcurrentHashMap.newKeySet();
		View v = new View( g.getContext() )
		{
			@Override
			protected void onDraw( Canvas c )
			{
				threads.add( Thread.currentThread() );
			}
		};
		g.addView( v, 1, 1 );
		v.layout( 0, 0, 1, 1 );
		return threads;
	}

	/** A w x h PNG file, red on the left half and blue on the right half. */
	static Uri photo( int w, int h ) throws Exception
	{
		Bitmap b = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888 );
		Canvas c = new Canvas( b );
		c.drawColor( Color.BLUE );
		c.clipRect( 0, 0, w / 2, h );
		c.drawColor( Color.RED );
		File f = new File( RuntimeEnvironment.getApplication().getCacheDir(), "photo.png" );
		FileOutputStream out = new FileOutputStream( f );
		b.compress( Bitmap.CompressFormat.PNG, 100, out );
		out.close();
		return Uri.fromFile( f );
	}

	/** Sends one motion event; xy holds x, y for each pointer. */
	static void touch( View v, int action, float... xy )
	{
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for ( int i = 0; i < n; i++ )
		{
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		MotionEvent e = MotionEvent.obtain( 0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0 );
		v.dispatchTouchEvent( e );
		e.recycle();
	}

	/** Starts the Whootin stand-in on ports 80 and 443 unless it already answers there. */
	static synchronized void whootinServer() throws Exception
	{
		if ( server == null && !listening() )
		{
			server = new ProcessBuilder( "java", "stubs/WhootinServer.java" ).inheritIO().start();
			Runtime.getRuntime().addShutdownHook( new Thread( server::destroy ) );
		}
		for ( int i = 0; i < 300 && !listening(); i++ )
		{
			Thread.sleep( 100 );
		}
	}

	private static boolean listening()
	{
		try ( Socket s = new Socket( "127.0.0.1", 443 ) )
		{
			return true;
		}
		catch ( Exception e )
		{
			return false;
		}
	}
}
