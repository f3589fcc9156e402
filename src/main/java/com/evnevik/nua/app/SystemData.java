/*
 * Application subclass that sets up the shared ImageLoader singleton once, at process start. It
 * also gives screens a connectivity check and a short-toast helper, which they reach by casting
 * getApplicationContext(), as RedditActivity does.
 */
package com.evnevik.nua.app;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Application object shared by every screen: network check, toasts, and the ImageLoader setup.
 */
public class SystemData extends Application
{

	@Override
	public void onCreate()
	{
		super.onCreate();
		// loadImageSync throws until the loader has a configuration.
		ImageLoader.getInstance().init( ImageLoaderConfiguration.createDefault( this ) );
	}

	/**
	 * True only when there is an active network and it is connected.
	 */
	public boolean isOnLine()
	{
		ConnectivityManager cm = ( ConnectivityManager ) getSystemService( Context.CONNECTIVITY_SERVICE );
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no default network; ShareTest sets it to
		// null to act as offline.
		return info != null && info.isConnected();
	}

	public void toastSetText( String text )
	{
		// The toast uses the application context, so it is not tied to any one activity's
		// lifetime.
		Toast.makeText( this, text, Toast.LENGTH_SHORT ).show();
	}
}
