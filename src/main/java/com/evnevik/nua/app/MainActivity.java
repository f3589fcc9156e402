/*
 * Opens the system image picker from the pick button and, when a Uri comes back, starts
 * CropActivity with that Uri as the intent data. The request code PICK ties the result to this
 * request.
 */
package com.evnevik.nua.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

/**
 * Launcher: picks a photo from the gallery and hands its Uri to CropActivity.
 */
public class MainActivity extends Activity implements View.OnClickListener
{

	/**
	 * This is the request code matched in onActivityResult; results with any other code are
	 * ignored.
	 */
	private static final int	PICK	= 1;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.main );
		findViewById( R.id.btn_pick ).setOnClickListener( this );
	}

	@Override
	public void onClick( View v )
	{
		Intent intent = new Intent( Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI );
		startActivityForResult( intent, PICK );
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
		// A cancelled pick stays here.
		if ( requestCode == PICK && resultCode == RESULT_OK && data != null && data.getData() != null )
		{
			Intent intent = new Intent( this, CropActivity.class );
			// The picked content Uri travels as the intent data, the same way the tests start
			// CropActivity.
			intent.setData( data.getData() );
			// This activity is not finished, so it stays under CropActivity on the back stack.
			startActivity( intent );
		}
	}
}
