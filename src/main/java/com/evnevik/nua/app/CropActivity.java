/*
 * Shows the image from the launching intent's Uri inside a SandboxView in the frameback layout,
 * and routes three buttons: back to MainActivity, crop to Crop_Activity with the same Uri, and
 * next to BackgroundImageSave. Saving runs in three steps. onPreExecute, on the UI thread, hides
 * the cropimages frame, draws the layout to a bitmap and cuts out a region. doInBackground writes
 * that region as a PNG. onPostExecute opens DesignActivity with the file path, or shows the frame
 * again with a toast. The view field links onCreate and the task: when loading failed it stays
 * null and nothing is written.
 */
package com.evnevik.nua.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.evnevik.nua.app.utils.SandboxView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropActivity extends Activity implements View.OnClickListener
{

	/**
	 * Stays null when getBitmap throws in onCreate; the save task then neither cuts nor writes,
	 * leaving its path null so onPostExecute reports failure.
	 */
	private View									view			= null;

	/**
	 * The layout that onCreate filled; BackgroundImageSave snapshots it.
	 */
	private RelativeLayout sandboxLayout = null;
	/**
	 * Kept from the intent so the crop button can hand the same image to Crop_Activity.
	 */
	private Uri	data;

	protected ImageLoader							imageLoader		= ImageLoader.getInstance();

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activitycrop );
		getWindow().getAttributes().windowAnimations = R.style.Fade;

		try
		{
			data = getIntent().getData();
			Bitmap bitmap = getBitmap( getIntent().getData() );
			view = new SandboxView( this, bitmap );
			sandboxLayout = findViewById( R.id.frameback );
			// Index 0 places the image beneath the views already declared in the layout.
			sandboxLayout.addView( view, 0 );
		}
		catch ( FileNotFoundException e )
		{
			e.printStackTrace();
		}
		
		findViewById( R.id.btn_back ).setOnClickListener( this );
		findViewById( R.id.btn_next ).setOnClickListener( this );
		findViewById( R.id.crop_btn_crop ).setOnClickListener( this );

	}

	/**
	 * Loads the image and redraws it into an RGB_565 copy turned by the MediaStore orientation in
	 * degrees. Orientation stays 0, so the image is not turned, when the query returns no row.
	 */
	private Bitmap getBitmap( Uri path ) throws FileNotFoundException
	{
		Bitmap b;
		
		String[] orientationColumn = { MediaStore.Images.Media.ORIENTATION };
		Log.e( "path", path.toString() );
		
		// Asks only for the orientation column of the content Uri; a Uri without that column can
		// return no row or a null cursor, both leaving orientation at 0.
		Cursor cur = getContentResolver().query( path, orientationColumn, null, null, null);
		
		int orientation = 0;
		
		if( cur != null && cur.moveToFirst() )
		{
			orientation = cur.getInt( cur.getColumnIndex( orientationColumn[0] ) );
		}
		if( cur != null )
		{
			cur.close();
		}
		
		b = imageLoader.loadImageSync( path.toString() );
		
		// For a quarter turn the target swaps width and height, e.g. a 400x300 image gets a
		// 300x400 canvas.
		if(orientation == 90 ||orientation == 270) {
		    Bitmap bmResult = Bitmap.createBitmap( b.getHeight(), b.getWidth(), Bitmap.Config.RGB_565 );
		    Canvas tempCanvas = new Canvas( bmResult );
		    if ( orientation == 270 )
		    {
		    	tempCanvas.rotate( orientation , b.getWidth() / 2, b.getWidth()/2 );
		    }
		    else
		    {
		    	tempCanvas.rotate( orientation , b.getHeight() / 2, b.getHeight()/2 );
		    }
		    
		    tempCanvas.drawBitmap( b, 0, 0, null );
		    b = bmResult;
		    
		} else {
		    // Any other value, including 0 and 180, keeps the size and turns around the image
		    // centre.
		    Bitmap bmResult = Bitmap.createBitmap( b.getWidth(), b.getHeight(), Bitmap.Config.RGB_565 );
		    Canvas tempCanvas = new Canvas( bmResult );
		    tempCanvas.rotate( orientation , b.getWidth() / 2, b.getHeight()/2 );
		    tempCanvas.drawBitmap( b, 0, 0, null );
		    b = bmResult;
		}
		
		return b;
	
	}
	
	/**
	 * Doubles the sample size while both halved dimensions divided by it stay above the request.
	 * For example, a 4000x3000 image with a 1000x1000 request has halves of 2000 and 1500. At 1
	 * both exceed 1000, giving 2; at 2 the height gives 750, so 2 is returned. The result is
	 * always a power of two, and it is 1 when neither side exceeds the request.
	 */
	public int calculateInSampleSize( BitmapFactory.Options options, int reqWidth, int reqHeight )
	{
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if ( height > reqHeight || width > reqWidth )
		{

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while ( ( halfHeight / inSampleSize ) > reqHeight
					&& ( halfWidth / inSampleSize ) > reqWidth )
			{
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	@Override
	public void onClick( View v )
	{

		if ( v.getId() == R.id.btn_back )
		{
			Intent intent = new Intent( CropActivity.this, MainActivity.class );
			startActivity( intent );
			finish();
		}
		else if ( v.getId() == R.id.btn_next )
		{
			// The argument is not read by doInBackground.
			new BackgroundImageSave().execute( "" );
		}
		else if ( v.getId() == R.id.crop_btn_crop )
		{
			Log.e( "temp", "crop_btn_crop" );
			
			Intent intent = new Intent( CropActivity.this, Crop_Activity.class );
			intent.setData( data );
			startActivity( intent );
			finish();
			
		}
	}

	/**
	 * Snapshots the layout into files/EvneVik/evnevik1.png and passes that path to
	 * DesignActivity.
	 */
	public class BackgroundImageSave extends AsyncTask<Object, Object, Object>
	{

		private ProgressDialog	bar;
		private String			path	= null;
		private Bitmap			newBitmap;

		@Override
		protected Object doInBackground( Object... object )
		{
			if ( view != null )
			{
				// Each save goes to the same file in app-private storage; the directory is created
				// on first use and the old file is deleted first.
				File save_Image = new File(getFilesDir(), "EvneVik");

				if (!save_Image.exists()) 
				{
					save_Image.mkdir();
				}

				File save_Image1 = new File(save_Image, "evnevik1.png");
				// Set before writing and reset to null on either exception, so onPostExecute's
				// null check covers both a skipped save and a failed one.
				path = save_Image1.getAbsolutePath();

				if (save_Image1.exists())
				{
					save_Image1.delete();
				}
				FileOutputStream fout;
				try 
				{
					fout = new FileOutputStream(save_Image1);
					newBitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
					fout.flush();
					fout.close();

				} 
				catch (FileNotFoundException e)
				{
					path = null;
					e.printStackTrace();
				} 
				catch (IOException e) 
				{
					path = null;
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute( Object result )
		{
			super.onPostExecute( result );

			bar.dismiss();
			bar = null;

			// Without a written file the screen stays, with the frame shown again.
			if ( path == null )
			{
				findViewById( R.id.cropimages ).setVisibility( View.VISIBLE );
				( ( SystemData ) getApplicationContext() ).toastSetText( "  EvneVik not saved..  " );
				return;
			}

			Intent intent = new Intent( CropActivity.this, DesignActivity.class );
			// DesignActivity receives a plain file path parsed as a Uri, not a content Uri.
			intent.setData( Uri.parse( path ) );
			startActivity( intent );
			finish();

		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			RelativeLayout layout = findViewById(R.id.cropimages);
			// INVISIBLE keeps the frame's position and size, which the snapshot below reads for
			// the crop rectangle.
			layout.setVisibility(View.INVISIBLE);

			// Views are drawn here on the UI thread; doInBackground only writes the region.
			if ( view != null )
			{
				sandboxLayout.setDrawingCacheEnabled(true);
				sandboxLayout.buildDrawingCache(true);
				// The cache is copied before it is disabled on the next line, because disabling
				// releases the cache bitmap.
				Bitmap b = Bitmap.createBitmap(sandboxLayout.getDrawingCache());
				sandboxLayout.setDrawingCacheEnabled(false);

				RelativeLayout topFrame = findViewById(R.id.topframe);

				Rect rect = new Rect();
				// The frame's local visible rect starts at its own origin, so right and bottom
				// serve as its visible width and height.
				layout.getLocalVisibleRect(rect);

				// The region starts at the frame's left edge and below the top bar, both shifted
				// by 9 pixels, with width and height each reduced by 9.
				newBitmap = Bitmap.createBitmap(b, layout.getLeft() + 9, topFrame.getHeight() + 9 , rect.right - 9 , rect.bottom - 9);
			}

			bar = new ProgressDialog( CropActivity.this );
			bar.setMessage( "     Please Wait....     " );
			// Not cancelable, so the dialog stays up until onPostExecute dismisses it.
			bar.setCancelable( false );
			bar.setMax( 100 );
			bar.setProgressStyle( ProgressDialog.STYLE_SPINNER );
			bar.show();
		}

	}
}
