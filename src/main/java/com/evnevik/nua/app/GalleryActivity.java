/*
 * Fills the gallery_list layout with one clickable ImageView per drawable in the chosen sticker
 * array. Each view is tagged with its resource id, and the tapped one's id goes back to the caller
 * as the activity result.
 */
package com.evnevik.nua.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Shows sticker set "pos" (1 or 2). A tap returns the sticker's drawable id as the String extra
 * "images"; back returns RESULT_CANCELED.
 */
public class GalleryActivity extends Activity implements View.OnClickListener
{

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.gallery );

		int pos = getIntent().getIntExtra( "pos", 1 );
		// When pos is absent it defaults to 1, and any value other than 2 also shows stickers1.
		TypedArray stickers = getResources().obtainTypedArray( pos == 2 ? R.array.stickers2 : R.array.stickers1 );
		LinearLayout list = findViewById( R.id.gallery_list );

		for ( int i = 0; i < stickers.length(); i++ )
		{
			// An entry that is not a resource yields 0, so that view shows no image and its tag is
			// 0.
			int id = stickers.getResourceId( i, 0 );
			ImageView image = new ImageView( this );
			image.setImageResource( id );
			// The tag carries the id back in onClick.
			image.setTag( id );
			image.setPadding( 8, 8, 8, 8 );
			image.setOnClickListener( this );
			list.addView( image );
		}
		// The array is released only after the loop, because a recycled TypedArray can no longer
		// be read.
		stickers.recycle();
	}

	@Override
	public void onClick( View v )
	{
		Intent intent = new Intent();
		// The tag is the boxed int set in onCreate, so the extra is the id in decimal; DesignTest
		// compares it with String.valueOf of the drawable id.
		intent.putExtra( "images", String.valueOf( v.getTag() ) );
		setResult( RESULT_OK, intent );
		finish();
	}
}
