/*
 * Shows the image whose path arrives as the launching intent's data as the background of a layout,
 * and wires the export and share buttons to that layout. Each share button other than gallery and
 * back checks connectivity through SystemData, then starts a BackgroundImageSave task with a flag
 * string. The task snapshots the layout on the UI thread and writes it as a PNG to
 * EvneVik/evnevik1.png on external storage in the background. It then adds the file to the gallery
 * or opens Social, RedditActivity, a mail chooser or Whootin. Social and the mail intent read that
 * same file path, and onDestroy deletes it.
 */
package com.evnevik.nua.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ScocialActivity extends Activity implements View.OnClickListener
{

	// layout
	private RelativeLayout layout;
	/**
	 * Decoded from the intent's path and drawn as the layout background; kept in a field so
	 * onDestroy can recycle it.
	 */
	private Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.socailactivity);
		layout = findViewById(R.id.imagelayer);
		// The Uri's string form is handed on as a file path, so the data is read as a plain path
		// rather than through a content resolver; getData must not be null here.
		Uri url = getIntent().getData();
		Log.e("path", url.toString());
		setimagetolayer(url.toString());
	}

	private void setimagetolayer(String string)
	{
		File file = new File(string);
		// BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded.
		bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		layout.setBackgroundDrawable(new BitmapDrawable(bitmap));
		
		findViewById(R.id.btn_savegallery).setOnClickListener(this);
		findViewById(R.id.btn_mail).setOnClickListener(this);
		findViewById(R.id.btn_fb).setOnClickListener(this);
		findViewById(R.id.btn_twitter).setOnClickListener(this);
		findViewById(R.id.btn_whootin).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_reddit).setOnClickListener(this);
	
	}

	@Override
	public void onClick(View v)
	{

		// Each click builds a new BackgroundImageSave, because an AsyncTask instance can execute
		// only once; the flag string passed to execute picks the route taken in onPostExecute.
		if (v.getId() == R.id.water_mof)
		{
			// no action
		}
		else if (v.getId() == R.id.btn_fb)
		{
			if (((SystemData) getApplicationContext()).isOnLine())
			{                                   
				new BackgroundImageSave().execute("facebook");
			}
			else
				((SystemData) getApplicationContext()).toastSetText("   NO Internet Connection..  ");

		}
		else if (v.getId() == R.id.btn_twitter)
		{
			if (((SystemData) getApplicationContext()).isOnLine())
				new BackgroundImageSave().execute("twitter");
			else
			{
				((SystemData) getApplicationContext()).toastSetText("   NO Internet Connection..  ");
			}

		}
		else if (v.getId() == R.id.btn_mail)
		{
			if (((SystemData) getApplicationContext()).isOnLine())
			{
				new BackgroundImageSave().execute("mail");
			}
			else
			{
				((SystemData) getApplicationContext()).toastSetText("   NO Internet Connection..  ");
			}

		}
		else if (v.getId() == R.id.btn_savegallery)
		{
			// Saving to the gallery needs no network, so this branch alone skips the isOnLine
			// check.
			new BackgroundImageSave().execute("gallery");

		}
		else if (v.getId() == R.id.btn_whootin)
		{
			if (((SystemData) getApplicationContext()).isOnLine())
				new BackgroundImageSave().execute("whootin");
			else
			{
				((SystemData) getApplicationContext()).toastSetText("   NO Internet Connection..  ");
			}

		}
		else if (v.getId() == R.id.btn_back)
		{

			// Finishing leads to onDestroy, which deletes the exported snapshot.
			finish();

		}
		else if (v.getId() == R.id.btn_reddit)
		{
			if (((SystemData) getApplicationContext()).isOnLine())
				new BackgroundImageSave().execute("reddit");
			else
			{
				((SystemData) getApplicationContext()).toastSetText("   NO Internet Connection..  ");
			}

		}

	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results from Social and RedditActivity (request 2) and Whootin (request 1) go only to
		// the superclass; their extras are not read.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Writes a PNG of the layout to EvneVik/evnevik1.png on external storage, then routes by the
	 * flag string on the UI thread.
	 */
	public class BackgroundImageSave extends AsyncTask
	{

		/**
		 * AsyncTask makes fields written in doInBackground visible to onPostExecute, which reads
		 * flag and saved.
		 */
		private String flag;
		private File save_Image;
		private ProgressDialog bar;
		private Bitmap snapshot;
		/**
		 * Stays false unless a snapshot existed and compress reported success.
		 */
		private boolean saved;

		@Override
		protected Object doInBackground(Object... arg0)
		{
			flag = (String) arg0[0];
			save_Image = new File(Environment.getExternalStorageDirectory(), "EvneVik");
			if (!save_Image.exists())
			{
				save_Image.mkdir();
			}
			// A fixed name means each run replaces the previous export, and the mail branch
			// rebuilds this exact path.
			save_Image = new File(save_Image, "evnevik1.png");

			if (save_Image.exists())
				save_Image.delete();

			// The stream is closed on every path.
			try (OutputStream fout = new FileOutputStream(save_Image))
			{
				// The null check short-circuits, so a missing drawing cache skips compress; PNG is
				// lossless, so the quality value 100 does not change the output.
				saved = snapshot != null && snapshot.compress(Bitmap.CompressFormat.PNG, 100, fout);
				fout.flush();

				if (saved && flag.contains("gallery"))
				{
					// The file is copied into the MediaStore with its name as both title and
					// description; this runs here because it is disk I/O off the UI thread.
					MediaStore.Images.Media.insertImage(getContentResolver(), save_Image.getAbsolutePath(), save_Image.getName(),
							save_Image.getName());
				}
			}

			catch (FileNotFoundException e)
			{
				// Failures leave saved false, so onPostExecute reports them instead of routing.
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			super.onPostExecute(result);
			// bar is always set, because onPreExecute runs before doInBackground and
			// onPostExecute.
			bar.dismiss();
			// Failure is checked first; after that, substring tests run in order, so the first
			// name contained in flag wins.
			if (!saved)
			{
				((SystemData) getApplicationContext()).toastSetText("   EvneVik not saved..  ");
			}
			else if (flag.contains("gallery"))
			{

				((SystemData) getApplicationContext()).toastSetText("   EvneVik Saved in Gallery..  ");

			}
			else if (flag.contains("facebook"))
			{
				// The provider extra tells Social which network to authorize, and its substring
				// tests match the flag string unchanged.
				Intent intent = new Intent(ScocialActivity.this, Social.class);
				intent.putExtra("provider", flag);
				startActivityForResult(intent, 2);
			}
			else if (flag.contains("twitter"))
			{

				Intent intent = new Intent(ScocialActivity.this, Social.class);
				intent.putExtra("provider", flag);
				startActivityForResult(intent, 2);

			}
			else if (flag.contains("instagram"))
			{

				Intent intent = new Intent(ScocialActivity.this, Social.class);
				intent.putExtra("provider", flag);
				startActivityForResult(intent, 2);

			}
			else if (flag.contains("reddit"))
			{

				Intent intent = new Intent(ScocialActivity.this, RedditActivity.class);
				intent.putExtra("provider", flag);
				startActivityForResult(intent, 2);

			}
			else if (flag.contains("mail"))
			{
				Intent i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("message/rfc822");
				File file = new File(Environment.getExternalStorageDirectory() + "/EvneVik/evnevik1.png");
				Uri uri = Uri.fromFile(file);
				i.putExtra(Intent.EXTRA_STREAM, uri);
				// This second setType replaces message/rfc822, so the chooser lists apps that
				// accept image/png.
				i.setType("image/png");
				i.putExtra(Intent.EXTRA_TEXT, "Duck face");

				try
				{
					// When no app can handle the intent, the exception is swallowed and no message
					// is shown.
					startActivity(Intent.createChooser(i, "Send mail..."));
				}
				catch (ActivityNotFoundException ex)
				{
				}
			}
			else if (flag.contains("whootin"))
			{

				// Whootin gets no provider extra and uses request code 1 rather than 2.
				Intent intent = new Intent(ScocialActivity.this, Whootin.class);
				startActivityForResult(intent, 1);

			}

		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			// The layout is drawn here on the UI thread and copied; doInBackground only writes the
			// copy. The cache is null when the layout is too large for one.
			layout.buildDrawingCache();
			Bitmap cache = layout.getDrawingCache();
			snapshot = cache == null ? null : Bitmap.createBitmap(cache);

			bar = new ProgressDialog(ScocialActivity.this);
			bar.setMessage("     Please Wait....     ");
			// A dialog that cannot be cancelled keeps the user on this screen until the write and
			// routing finish.
			bar.setCancelable(false);
			bar.setMax(100);
			bar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			bar.show();
		}

	}

	
	@Override
	protected void onDestroy()
	{
	    
		super.onDestroy();
		// Recycling frees the pixel memory of the decoded background while the activity is being
		// torn down.
		if (bitmap != null)
		{
			bitmap.recycle();
			bitmap = null;
		}
		// On exit, both the internal evnevik_output.png and the external snapshot are removed.
		// The mkdir calls create the folders if they are missing.
		File save_Image = new File(this.getFilesDir(), "EvneVik");
		if (!save_Image.exists())
		{
			save_Image.mkdir();
		}
		File outPutFile = new File(save_Image, "evnevik_output.png");

		if (outPutFile.exists())
		{
			boolean flag = outPutFile.delete();
			
			Log.e("flag", "ff:" + flag);
		}
		File save_Image1 = new File(Environment.getExternalStorageDirectory(), "EvneVik");
		if (!save_Image1.exists())
		{
			save_Image1.mkdir();
		}
		File save_Image2 = new File(save_Image1, "evnevik1.png");
		if (save_Image2.exists())
		{
			save_Image2.delete();
		}
		
		
	}
	
	
	
}
