/*
 * Runs without a layout. In onCreate it builds an ACTION_SEND for the PNG snapshot on external
 * storage, aims it at the reddit package and starts it. It then finishes at once, with a result
 * intent that echoes the caller's provider extra and a result message.
 */
package com.evnevik.nua.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;

/**
 * Hands the snapshot ScocialActivity wrote to the reddit app and finishes with the result, as
 * Social does.
 */
public class RedditActivity extends Activity
{

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		String provider = getIntent().getStringExtra( "provider" );
		// This is the same fixed path that ShareTest's snap() reads.
		File file = new File( Environment.getExternalStorageDirectory(), "EvneVik/evnevik1.png" );

		Intent share = new Intent( Intent.ACTION_SEND );
		share.setType( "image/png" );
		share.putExtra( Intent.EXTRA_STREAM, Uri.fromFile( file ) );
		// With setPackage only that package may receive the send, so if it is not installed
		// startActivity throws ActivityNotFoundException instead of showing a chooser.
		share.setPackage( "com.reddit.frontpage" );

		Intent intent = new Intent();
		intent.putExtra( "provider", provider );
		try
		{
			startActivity( share );
			intent.putExtra( "result", "Image shared on reddit" );
			// RESULT_OK only means the reddit app was launched, not that anything was posted.
			setResult( RESULT_OK, intent );
		}
		catch ( ActivityNotFoundException e )
		{
			// No reddit app installed.
			((SystemData) getApplicationContext()).toastSetText( "     Reddit app not installed     " );
			intent.putExtra( "result", "Reddit app not installed" );
			setResult( RESULT_CANCELED, intent );
		}
		// finish runs on both branches, so the caller gets its result straight away.
		finish();
	}
}
