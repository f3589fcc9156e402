/*
 * Authorizes the user with the network named by the "provider" extra through a SocialAuthAdapter,
 * shows a downsampled preview of the exported EvneVik/evnevik1.png, and uploads that image on
 * request. onCreate starts authorization. ResponseListener.onComplete then either loads a cached
 * thumbnail through shareInitial or requests the profile, and ProfileDataListener passes its image
 * URL to downloadImages. Both paths show the thumbnail and enable the share and logout buttons, so
 * upload and sign-out stay unavailable until that point. Upload outcome, back and cancel each
 * finish the activity with "result" and "provider" extras.
 */
package com.evnevik.nua.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.brickred.socialauth.Profile;
import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;
import org.brickred.socialauth.android.SocialAuthListener;

public class Social extends Activity implements View.OnClickListener
{

	/**
	 * Created once in onCreate; authorization, profile fetch, upload and sign-out all go through
	 * this one instance.
	 */
	private SocialAuthAdapter adapter;
	private ImageView img_userthumb;
	private ImageView sharedImage;
	/**
	 * The fixed external path written by ScocialActivity's export task; it is checked and decoded
	 * again at share time.
	 */
	private String sharedImagePath;
	private Button btn_share;
	private String provider;
	private Button btn_logout;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.social);

		findViewById(R.id.btn_sback).setOnClickListener(this);

		img_userthumb = findViewById(R.id.imgs_userthumb);
		sharedImage = findViewById(R.id.imgs_shedimg);

		btn_share = findViewById(R.id.btn_sshare);

		// Both buttons start disabled and are enabled only by shareInitial or downloadImages, once
		// a thumbnail is in hand.
		btn_share.setEnabled(false);
		btn_share.setOnClickListener(this);
		btn_logout = findViewById(R.id.btns_logout);
		btn_logout.setEnabled(false);
		btn_logout.setOnClickListener(this);

		sharedImagePath = Environment.getExternalStorageDirectory() + "/EvneVik/evnevik1.png";
		File file1 = new File(sharedImagePath);
		if (file1.exists())
		{

			Log.e("tag", "images fonded " + sharedImagePath);
			final DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			int screenWidth = displaymetrics.widthPixels;
			int screenHeight = displaymetrics.heightPixels;
			// The target is a quarter of the screen in each dimension, so a 1080x1920 screen asks
			// for 270 wide by 480 high.
			sharedImage.setImageBitmap(decodeSampledBitmapFromResource(sharedImagePath, screenWidth/4, screenHeight/4));
		}

		adapter = new SocialAuthAdapter(new ResponseListener());

		// provider prefixes the cached thumbnail name, for example "facebook" gives
		// "facebookuserthumb.png" in the private files dir. The caller must always pass this
		// extra.
		provider = getIntent().getStringExtra("provider");

		// The logout branch reads this tag to choose which provider to sign out.
		btn_logout.setTag(provider);

		if (((SystemData) getApplicationContext()).isOnLine())
		{
			// Substring tests run in order; a provider matching none of the three starts no
			// authorization, and the buttons stay disabled.
			if (provider.contains("facebook"))
			{
				Log.e("tag", "Provider.FACEBOOK");
				((TextView) findViewById(R.id.txt_title)).setText("Facebook");

				adapter.authorize(Social.this, SocialAuthAdapter.Provider.FACEBOOK);
			}
			else if (provider.contains("twitter"))
			{
				((TextView) findViewById(R.id.txt_title)).setText("Twitter");
				adapter.addCallBack(SocialAuthAdapter.Provider.TWITTER, "http://www.callback.example/");
				adapter.authorize(Social.this, SocialAuthAdapter.Provider.TWITTER);

			}
			else if (provider.contains("instagram"))
			{
				((TextView) findViewById(R.id.txt_title)).setText("Instagram");
				adapter.authorize(Social.this, SocialAuthAdapter.Provider.INSTAGRAM);
			}
		}
		else
		{
			((SystemData) getApplicationContext()).toastSetText("     NO Internet Connection    ");
		}

	}

	
	/**
	 * Two passes: the first only fills outWidth and outHeight without allocating pixels, and the
	 * second decodes at the sample size computed from them.
	 */
	private Bitmap decodeSampledBitmapFromResource(String path, int reqWidth, int reqHeight)
	{

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options); 
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
	
	/**
	 * For a 4000x3000 image with a 270x480 request: the halves are 2000 and 1500; 1500/1 and
	 * 1500/2 exceed 480, giving 4, but 1500/4 = 375 does not, so 4 is returned and the decode is
	 * 1000x750.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// An image already within the request in both dimensions decodes at full size with a
		// sample size of 1.
		if (height > reqHeight || width > reqWidth)
		{

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and
			// keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth)
			{
				// Doubling stops once either halved dimension would drop to its request, so both
				// sampled dimensions stay at or above the request.
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}
	
	public class ResponseListener implements DialogListener
	{

		@Override
		public void onBack()
		{
			((SystemData) getApplicationContext()).toastSetText("     On Back Key Pressed     ");
			Intent intent = new Intent();
			intent.putExtra("result", "On Back Key Pressed");
			intent.putExtra("provider", provider);
			// The calling activity receives RESULT_CANCELED with a reason string and the provider
			// name.
			setResult(RESULT_CANCELED, intent);
			finish();
		}

		@Override
		public void onCancel()
		{

			((SystemData) getApplicationContext()).toastSetText("     Authentication error     ");

			Intent intent = new Intent();
			intent.putExtra("result", "Authentication error");
			intent.putExtra("provider", provider);

			setResult(RESULT_CANCELED, intent);
			finish();
		}

		@Override
		public void onComplete(Bundle values)
		{
			
			// A thumbnail cached by an earlier visit skips the profile request; its name is built
			// from provider, so it is found only if the same string was passed in.
			File file = new File(getFilesDir(), provider + "userthumb.png");
			if (file.exists())
			{
				shareInitial();
				return;
			}
			adapter.getUserProfileAsync(new ProfileDataListener());
		}

		@Override
		public void onError(SocialAuthError arg0)
		{
		}

	}

	/**
	 * Only PNG or JPEG responses reach onSuccess. The cache name uses SocialAuth's provider name,
	 * which must match provider for later reads to find the file.
	 */
	public void downloadImages(String profileImageURL, final String providerName)
	{

		AsyncHttpClient client = new AsyncHttpClient();
		String[] allowedTypes = new String[] { "image/png", "image/jpeg" };

		client.get(profileImageURL, new BinaryHttpResponseHandler(allowedTypes)
		{
			@Override
			public void onSuccess(byte[] fileData)
			{
				super.onSuccess(fileData);
				// The bytes are decoded for display and also written unchanged to the cache, so
				// the cached file keeps the downloaded format, PNG or JPEG, under a .png name.
				Bitmap bitmap = BitmapFactory.decodeByteArray(fileData, 0, fileData.length);
				img_userthumb.setImageBitmap(bitmap);
				btn_share.setEnabled(true);
				btn_logout.setEnabled(true);
				File file = new File(getFilesDir(), providerName + "userthumb.png");
				try
				{
					BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
					bos.write(fileData);
					bos.flush();
					bos.close();
				}
				catch (FileNotFoundException e1)
				{
					e1.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}

			}
		});
	}

	public void shareInitial()
	{
		// When no cached thumbnail exists, the buttons stay disabled.
		File file = new File(getFilesDir(), provider + "userthumb.png");
		if (file.exists())
		{
			Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			img_userthumb.setImageBitmap(bitmap);
			btn_share.setEnabled(true);
			btn_logout.setEnabled(true);
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.btn_sback)
		{
			finish();
		}
		else if (v.getId() == R.id.btn_sshare)
		{
			File file1 = new File(sharedImagePath);
			if (file1.exists())
			{
				// The upload uses a full-size decode, not the sampled preview.
				Bitmap bitmap = BitmapFactory.decodeFile(sharedImagePath);

				try
				{
					// Disabling first stops a second tap from starting a duplicate upload; if
					// uploadImageAsync throws, the button stays disabled.
					v.setEnabled(false);
					// The pattern yields day/month/year_hour:minute:second, which is appended to
					// the caption.
					SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy_HH:mm:ss");
					String currentDateandTime = sdf.format(new Date());
					adapter.uploadImageAsync("Image posted by EvneVik @ " + currentDateandTime, "evnevik.png", bitmap, 0, new UploadImageListener());
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

			}

		}
		else if (v.getId() == R.id.btns_logout)
		{
			// Tags containing facebook sign out Facebook; every other tag falls to the Twitter
			// sign-out.
			if (v.getTag().toString().contains("facebook"))
			{
				// Deleting the cached thumbnail makes the next authorization fetch the profile
				// image again.
				File file = new File(getFilesDir(), provider + "userthumb.png");
				if (file.exists())
				{
					file.delete();
				}
				
				adapter.signOut(getApplicationContext(), SocialAuthAdapter.Provider.FACEBOOK.toString());
				finish();
			}
			else
			{
				File file = new File(getFilesDir(), provider + "userthumb.png");
				if (file.exists())
				{
					file.delete();
				}
				adapter.signOut(getApplicationContext(), SocialAuthAdapter.Provider.TWITTER.toString());
				finish();
			}

		}

	}

	private final class UploadImageListener implements SocialAuthListener<Integer>
	{
		@Override
		public void onExecute(String providerName, Integer status)
		{
			((SystemData) getApplicationContext()).toastSetText("     Image Posted sucessfully on " + provider + "    ");

			// Two messages are shown, one through SystemData and one as a standard Toast, before
			// the activity finishes with RESULT_OK.
			Toast.makeText(Social.this, "Image Uploaded", Toast.LENGTH_SHORT).show();
			Intent intent = new Intent();
			intent.putExtra("result", "Image Uploaded sucessfully");
			intent.putExtra("provider", provider);
			setResult(RESULT_OK, intent);
			finish();

		}

		@Override
		public void onError(SocialAuthError e)
		{
			Intent intent = new Intent();
			intent.putExtra("result", "Image Upload failed");
			intent.putExtra("provider", provider);
			setResult(RESULT_CANCELED, intent);
			finish();

		}
	}

	private final class ProfileDataListener implements SocialAuthListener<Profile>
	{

		@Override
		public void onExecute(String providerName, Profile profile)
		{
			Log.d("Custom-UI", "Receiving Data:" + providerName);

			if (profile != null)
			{
				// An empty profile image URL skips the download, so the buttons stay disabled.
				if (profile.getProfileImageURL().length() > 0)
				{
					Social.this.downloadImages(profile.getProfileImageURL(), providerName);

				}

			}

		}

		@Override
		public void onError(SocialAuthError arg0)
		{
		}

	}
}
