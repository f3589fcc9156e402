/*
 * Runs a two-state crop screen whose state is held in current and shown by a ViewFlipper. In state
 * 0 a CropImageView shows the intent image; the scale button moves its cropped bitmap into a
 * SandboxView on page 1 (state 1). The crop and scale buttons are enabled and recoloured so that
 * only the action valid for the current state is active. BackgroundImageSave handles "save" and
 * "crop". Both saves write files/EvneVik/evnevik1.png and open DesignActivity: state 0 saves the
 * crop centred on a screen-sized canvas, and state 1 saves the second_Crop drawing captured in
 * onPreExecute. "crop" in state 1 posts SetTask to load that drawing back into the CropImageView
 * and then returns to state 0. Back in state 1 reloads the source image; in state 0 it returns to
 * CropActivity.
 */
package com.evnevik.nua.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.evnevik.nua.app.utils.SandboxView;
import com.edmodo.cropper.CropImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Crop_Activity extends Activity implements View.OnClickListener
{

	private CropImageView 				cropImageView;

	/**
	 * A non-null value in onPostExecute opens DesignActivity; null, as after a crop, returns the
	 * screen to state 0.
	 */
	private String 						path 			= null;

	private ViewFlipper 				flipper;

	/**
	 * 0 means the crop page, 1 the scale page; read by doInBackground off the UI thread.
	 */
	private int 						current 		= 0;

	protected ImageLoader 				imageLoader 	= ImageLoader.getInstance();

	/**
	 * Null until the first scale; its child at index 0 is the SandboxView added by setLayer,
	 * removed whenever the screen returns to state 0.
	 */
	private RelativeLayout 				sandboxLayout	= null;

	/**
	 * Screen size in pixels, used as the canvas size for a state-0 save.
	 */
	private DisplayMetrics 				metrics;
	
	private Button btn_crop, btn_cropscale;
	
	/**
	 * Overwritten by every getBitmap call, so it holds the last loaded Uri, which back in state 0
	 * passes to CropActivity.
	 */
	private Uri data;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activitycrop1 );

		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics( metrics );

		cropImageView = findViewById(R.id.CropImageView);
		
		try 
		{
			cropImageView.setImageBitmap( getBitmap( getIntent().getData() ) );
		} 
		catch ( FileNotFoundException e )
		{
			e.printStackTrace();
		}
		

		flipper = findViewById(R.id.cropviewFlipper1);
		flipper.setDisplayedChild(0);
		
		Button btn_back = findViewById(R.id.crop_btn_back);
		Button btn_next = findViewById(R.id.crop_btn_next);
		
		btn_crop = findViewById(R.id.crop_btn_cropw);
		btn_cropscale = findViewById(R.id.crop_btn_scalew);
		
		btn_back.setOnClickListener( this );
		btn_next.setOnClickListener( this );
		btn_crop.setOnClickListener( this );
		
		// State 0 starts with crop disabled and white; it is only enabled after scaling.
		btn_crop.setEnabled(false);
		btn_crop.setTextColor(Color.WHITE);
		
		btn_cropscale.setOnClickListener( this );
	}

	private Bitmap getBitmap( Uri path ) throws FileNotFoundException
	{
		Bitmap b;
		
		String[] orientationColumn = { MediaStore.Images.Media.ORIENTATION };
		Log.e( "path", path.toString() );
		
		data = path;
		
		Cursor cur = getContentResolver().query( path, orientationColumn, null, null, null);
		
		// Stays 0, so the image is not turned, when the query returns no row.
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
		    Bitmap bmResult = Bitmap.createBitmap( b.getWidth(), b.getHeight(), Bitmap.Config.RGB_565 );
		    Canvas tempCanvas = new Canvas( bmResult );
		    tempCanvas.rotate( orientation , b.getWidth() / 2, b.getHeight()/2 );
		    tempCanvas.drawBitmap( b, 0, 0, null );
		    b = bmResult;
		}
		
		return b;
	}

	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onClick( View v ) 
	{
		
		if ( v.getId() == R.id.crop_btn_back )
		{
			
			// In state 1, back reloads the source image and removes the SandboxView, so the next
			// scale adds a fresh one at index 0.
			if(current == 1){
				
				try 
				{
					cropImageView.setImageBitmap( getBitmap( getIntent().getData() ) );
				} 
				catch ( FileNotFoundException e )
				{
					e.printStackTrace();
				}
				
				if( sandboxLayout != null ) 
				{
					sandboxLayout.removeViewAt( 0 );
				}
				flipper.setDisplayedChild(0);
				current = 0;
				
				btn_crop.setEnabled(false);
				btn_crop.setTextColor(Color.WHITE);
				
				btn_cropscale.setEnabled(true);
				btn_cropscale.setTextColor(getResources().getColor(R.color.sandel));
			}
			else
			{	
				Intent intent = new Intent( Crop_Activity.this, CropActivity.class );
				intent.setData( data );
				startActivity( intent );
				finish();
			}
		}
		else if ( v.getId() == R.id.crop_btn_next )
		{
			// The string picks the branch in doInBackground together with current.
			new BackgroundImageSave().execute( "save" );
		}
		else if ( v.getId() == R.id.crop_btn_cropw )
		{
			new BackgroundImageSave().execute( "crop" );
		}
		else if ( v.getId() == R.id.crop_btn_scalew )
		{
			// The current crop region's bitmap is placed in a new SandboxView on page 1.
			setLayer( cropImageView.getCroppedImage() , false );
			flipper.setDisplayedChild(1);
			current = 1;
			
			v.setEnabled(false);
			btn_cropscale.setTextColor(Color.WHITE);
			
			btn_crop.setEnabled(true);
			btn_crop.setTextColor(getResources().getColor(R.color.sandel));
		}
		
	}

	/**
	 * Each call adds another child at index 0, which is why every return to state 0 removes index
	 * 0 to keep a single view.
	 */
	private void setLayer( Bitmap bitmap , boolean b ) 
	{
		SandboxView view = new SandboxView( Crop_Activity.this, bitmap );
		
		sandboxLayout = findViewById( R.id.second_Crop );
		sandboxLayout.addView( view, 0 );

	}

	public class BackgroundImageSave extends AsyncTask<Object, Object, Object>
	{

		private ProgressDialog bar;
		private Bitmap b;
		/**
		 * Set only when writing throws; onPostExecute checks it before path and clears path.
		 */
		private boolean failed;

		@Override
		protected Object doInBackground( Object... object )
		{
			
			// The first argument names the action and is compared ignoring case; "save" and "crop"
			// are the recognised values.
			String type = (String) object[0];

			if(current == 0 && type.equalsIgnoreCase( "save" ))
			{
				if( cropImageView != null)
				{
					// Screen-sized ARGB_8888 canvas with the crop drawn centred, leaving the rest
					// transparent. On a 1080x1920 screen a 600x400 crop is drawn at (540-300,
					// 960-200) = (240, 760).
					Bitmap newBitmap = Bitmap.createBitmap( metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888 );
					Canvas canvas = new Canvas( newBitmap );
					
					Bitmap cropped = cropImageView.getCroppedImage();
					
					canvas.drawBitmap( cropped, metrics.widthPixels/2 - cropped.getWidth()/2, metrics.heightPixels/2 - cropped.getHeight()/2, null );

					File save_Image = new File(getFilesDir(), "EvneVik");
					if (!save_Image.exists()) 
					{
						save_Image.mkdir();
					}

					File save_Image1 = new File(save_Image, "evnevik1.png");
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
					catch ( FileNotFoundException e )
					{
						failed = true;
						e.printStackTrace();
					} 
					catch ( IOException e )
					{
						failed = true;
						e.printStackTrace();
					}
				}
			}
			else if( current == 1 && type.equalsIgnoreCase( "save" ))
			{
				// Saves the whole second_Crop layout, drawn in onPreExecute, so the scaling done in
				// the SandboxView is kept.
				File save_Image = new File(getFilesDir(), "EvneVik");
				if (!save_Image.exists()) 
				{
					save_Image.mkdir();
				}

				File save_Image1 = new File(save_Image, "evnevik1.png");
				path = save_Image1.getAbsolutePath();

				if (save_Image1.exists()) 
				{
					save_Image1.delete();
				}
				FileOutputStream fout;
				try 
				{
					fout = new FileOutputStream(save_Image1);
					// This bitmap was captured from second_Crop in onPreExecute on the UI thread.
					b.compress(Bitmap.CompressFormat.PNG, 100, fout);
					fout.flush();
					fout.close();

				} 
				catch ( FileNotFoundException e )
				{
					failed = true;
					e.printStackTrace();
				} 
				catch ( IOException e )
				{
					failed = true;
					e.printStackTrace();
				}
				
			}
			else if ( current == 1 &&  type.equalsIgnoreCase( "crop" ) )
			{
				// Drawing views and changing the CropImageView must happen on the UI thread, so
				// the work is posted there. path stays null, so onPostExecute takes the
				// return-to-state-0 branch.
				SetTask task = new SetTask();
				runOnUiThread( task );
			}
			
			return null;
		}

		@Override
		protected void onPostExecute( Object result )
		{
			super.onPostExecute( result );

			if( bar != null )
			{
				bar.dismiss();
				bar = null;
			}

			// A save that could not write its file stays in the current state.
			if( failed )
			{
				path = null;
				findViewById( R.id.second_frame ).setVisibility( View.VISIBLE );
				( ( SystemData ) getApplicationContext() ).toastSetText( "  EvneVik not saved..  " );
			}
			else if(path != null) {
				Intent intent = new Intent( Crop_Activity.this, DesignActivity.class );
				// Clears activities above an existing DesignActivity in the back stack instead of
				// stacking a new one.
				intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
				intent.setData( Uri.parse( path ) );
				startActivity( intent );
				finish();
			}
			else
			{
				// Removes the SandboxView so that the next scale adds its own at index 0.
				if( sandboxLayout != null ) {
					sandboxLayout.removeViewAt( 0 );
				}
				
				flipper.setDisplayedChild(0);
				current = 0;
				// Shown again for the next scale view, since onPreExecute hid it.
				findViewById( R.id.second_frame ).setVisibility( View.VISIBLE );
				btn_crop.setEnabled(false);
				btn_crop.setTextColor(Color.WHITE);
				
				btn_cropscale.setEnabled(true);
				btn_cropscale.setTextColor(getResources().getColor(R.color.sandel));
				
			}

		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			RelativeLayout secondFrame = findViewById(R.id.second_frame);
			// Hidden for the duration of the task; onPostExecute shows it again on failure or
			// after a crop.
			secondFrame.setVisibility(View.GONE);

			// The scale view is drawn here on the UI thread; a save in state 1 only writes it.
			if( current == 1 )
			{
				sandboxLayout.setDrawingCacheEnabled( true );
				sandboxLayout.buildDrawingCache( true );
				// Copied so that the saved bitmap does not depend on the layout's drawing cache
				// later on.
				b = Bitmap.createBitmap( sandboxLayout.getDrawingCache() );
			}

			bar = new ProgressDialog( Crop_Activity.this );
			bar.setMessage( "     Please Wait....     " );
			bar.setCancelable( false );
			bar.setMax( 100 );
			bar.setProgressStyle( ProgressDialog.STYLE_SPINNER );
			bar.show();
		}
	}
	
	private class SetTask1 implements Runnable
	{

		@Override
		public void run()
		{
			SandboxView view = new SandboxView( Crop_Activity.this, cropImageView.getCroppedImage() );
			
			sandboxLayout = findViewById( R.id.second_Crop );
			sandboxLayout.addView( view, 0 );
			
			sandboxLayout.setDrawingCacheEnabled( true );
			sandboxLayout.buildDrawingCache( true );
			Bitmap b = Bitmap.createBitmap( sandboxLayout.getDrawingCache() );
			File save_Image = new File(getFilesDir(), "EvneVik");
			if (!save_Image.exists()) 
			{
				save_Image.mkdir();
			}

			File save_Image1 = new File(save_Image, "evnevik1.png");
			path = save_Image1.getAbsolutePath();

			if (save_Image1.exists()) 
			{
				save_Image1.delete();
			}
			FileOutputStream fout;
			try 
			{
				fout = new FileOutputStream(save_Image1);
				b.compress(Bitmap.CompressFormat.PNG, 100, fout);
				fout.flush();
				fout.close();

			} 
			catch ( FileNotFoundException e )
			{
				e.printStackTrace();
			} 
			catch ( IOException e )
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Draws the current second_Crop layout and loads the picture into the CropImageView, so the
	 * scaled result can be cropped again.
	 */
	private class SetTask implements Runnable
	{

		@Override
		public void run()
		{
			sandboxLayout.setDrawingCacheEnabled( true );
			sandboxLayout.buildDrawingCache( true );
			Bitmap b = Bitmap.createBitmap( sandboxLayout.getDrawingCache( false ) );
			// The copy is used only when it was created, so the previous image stays otherwise.
			if( b != null ) 
			{
				cropImageView.setImageBitmap(b);
			}
		}
	}
}
