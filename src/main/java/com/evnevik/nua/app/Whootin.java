/*
 * Lets a user sign in to a remote service, sign up, or post a locally saved image with a status
 * line, switching among three ViewFlipper pages: share (0), sign in (1) and sign up (2). Every API
 * call goes through getServerRequest, which records a tag in the form field that the single shared
 * response handler reads to decide how to treat the reply. Saved preferences drive the flow:
 * storing the access token after sign in fires onSharedPreferenceChanged, which opens the share
 * page and may fetch user details. Storing the avatar URL fires it again and downloads the
 * thumbnail, which is cached in internal storage. Logout removes these keys and the cached file
 * and returns to the sign-in page.
 */
package com.evnevik.nua.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi") 
public class Whootin extends Activity implements View.OnClickListener, TextWatcher, SharedPreferences.OnSharedPreferenceChangeListener{

	/**
	 * The methods below find pages through getChildAt: index 0 is the share page, 1 the sign-in
	 * form and 2 the sign-up form.
	 */
	private ViewFlipper flipper;
	/**
	 * img_userthumb also marks the share page as set up: shareInitial binds views only while it is
	 * null, and logout resets it so the next sign-in binds them again.
	 */
	private ImageView img_userthumb,sharedImage;
	private SharedPreferences preferences;
	/**
	 * Set in onCreate under external storage; the share button uploads whatever file is at this
	 * path.
	 */
	private String sharedImagePath;
	private EditText edt_usrname, edt_password;
	private Button btn_signin,btn_ssignup,btn_wshare;
	/**
	 * Holds the tag of the latest request ("sign in", "user_dtails", "share" or "signup"). Each
	 * request overwrites it, so if two requests overlap, both replies are handled under the later
	 * tag.
	 */
	private String form=null;
	/**
	 * The handler's onStart shows this dialog and onFinish or onFailure dismisses it; the user
	 * cannot cancel it, so the screen stays blocked until a request ends.
	 */
	private ProgressDialog bar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.whootin);
		sharedImagePath=Environment.getExternalStorageDirectory()+"/EvneVik/"+"evnevik1.png";
		//get details
		preferences=getSharedPreferences("whootin", MODE_PRIVATE);
		// This lets the token and avatar keys written by the response handler drive page changes;
		// onDestroy undoes the registration.
		preferences.registerOnSharedPreferenceChangeListener(this);
		
		//back button
		Button btn_back=findViewById(R.id.btn_wback);
		btn_back.setOnClickListener(this);	
		
		bar=new ProgressDialog(this);
		bar.setMessage("Please wait..");
		bar.setCancelable(false);
		bar.setMax(100);
		bar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	
		//view flipper
		flipper= findViewById(R.id.viewFlipper1);
		//if online
		if(((SystemData) getApplicationContext()).isOnLine()){
			//call token
			if (preferences.contains("AccessToken")) {
				//old user
				flipper.setDisplayedChild(0);
				try {
					shareInitial();
				} catch (IOException e) {
					e.printStackTrace();
				}	
				
			} else {
				//new user
				Log.e("tsg","no access");
				// With no stored token the sign-in page opens; its button stays disabled until
				// both fields have text.
				flipper.setDisplayedChild(1);
				signinitial();
			}
			
		}else{
			//if no connection
			((SystemData) getApplicationContext()).toastSetText("     NO Internet Connection    ");
			// With no connection the screen closes at once, since every path here needs the
			// network.
			finish();
		}
		
	}
	/**
	 * Sets up the share page once: it shows a downscaled preview of the image to share, wires the
	 * share and logout buttons, and shows the cached thumbnail if one exists. With no cached
	 * thumbnail and no stored avatar URL it requests user details. The buttons are enabled here
	 * only when an avatar URL is already stored or on a repeat call, which downloadImages makes
	 * after saving the thumbnail.
	 */
	private void shareInitial() throws IOException {
		//get the top parent of view flipper
		View view = flipper.getChildAt(0);
		//set up the views..
		if(img_userthumb==null){
			img_userthumb = view.findViewById(R.id.img_userthumb);
			sharedImage=view.findViewById(R.id.img_shedimg);
			//image to share
			File photoFile = new File(sharedImagePath);
			if(photoFile.exists()){
				Log.e("tag","images fonded "+sharedImagePath);
				DisplayMetrics displaymetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				int height = displaymetrics.heightPixels;
				int width = displaymetrics.widthPixels;
				// This asks for a quarter of the screen in each dimension. For example, a
				// 1080x1920 screen asks for at least 270x480, so a 3000x4000 photo decodes at
				// sample size 8 to 375x500.
				sharedImage.setImageBitmap(decodeSampledBitmapFromResource(sharedImagePath,width/4, height/4));
			}else{ Log.e("tag","images not "+sharedImagePath);}
			//buttons
			Button btn_logout=view.findViewById(R.id.btn_logout);
			btn_wshare=view.findViewById(R.id.btn_wshare);
			//set listeners
			btn_wshare.setOnClickListener(this);
			btn_logout.setOnClickListener(this);
			//check for user thumb
			File file = new File(getFilesDir(),"whootinuserthumb.png");
			if(file.exists()){
				//get the bitmap
				Bitmap bitmap  = BitmapFactory.decodeFile(file.getAbsolutePath());
				img_userthumb.setImageBitmap(bitmap); 
				
			}else{
				//check for privious shared details
				if(preferences.contains("userthumb")){
					btn_wshare.setEnabled(true);
					btn_logout.setEnabled(true);
				}else{
					//get the user details
					String url = "https://whootin.com/api/v1/user.json";
					String type="get";
					String form="user_dtails";
					// The user_dtails tag adds the Authorization header. The reply stores
					// userthumb and username, and the userthumb change starts the avatar download.
					getServerRequest(type, url, null,form);
				}
				
			}
		}else{
			btn_wshare.setEnabled(true);
			view.findViewById(R.id.btn_logout).setEnabled(true);	
		}

	}
	/**
	 * Picks a power-of-two sample size that keeps the decoded bitmap at least the requested size
	 * in both dimensions. For 3000x4000 with a request of 270x480, the size goes 1, 2, 4, 8 and
	 * stops because 2000/8=250 is not above 480. Returns 1 when neither dimension exceeds its
	 * request.
	 */
	public static int calculateInSampleSize (BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // half height and half width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
		
	/**
	 * Decodes in two passes: the first reads only the image bounds into options, the second
	 * decodes pixels at the computed sample size, so a large photo never loads at full resolution.
	 */
	private Bitmap decodeSampledBitmapFromResource(String pathname,int reqWidth,int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathname, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(pathname, options);
    }
	    
	/**
	 * Scales a bitmap to exactly half the display width and half the display height, each axis on
	 * its own, so the aspect ratio follows the display rather than the image. For example, a
	 * 270x480 bitmap on a 1080x1920 display gets factors 2 and 2 and becomes 540x960.
	 */
	private Bitmap resized(Bitmap decodeFile) {
	     WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	     Display display = wm.getDefaultDisplay();
	     Bitmap original=decodeFile;

	     int width = original.getWidth();
	     int height = original.getHeight();
	     float scaleWidth = ((float) display.getWidth()/2) / width;
	     float scaleHeight = ((float) display.getHeight()/2) / height;

	     // create a matrix for the manipulation
	     Matrix matrix = new Matrix();
	     // resize the bit map
	     matrix.postScale(scaleWidth, scaleHeight);
	     // recreate the new Bitmap
	     Bitmap resizedBitmap = Bitmap.createBitmap(original, 0, 0, width, height, matrix, true);
	     return resizedBitmap;
	  }
	 

	/**
	 * Binds the sign-in page once, using edt_usrname as the already-bound marker, and disables
	 * sign-in until afterTextChanged sees text in both fields.
	 */
	private void signinitial() { 
		// setup signin views
		if(edt_usrname==null){
			View view = flipper.getChildAt(1);
			edt_usrname=view.findViewById(R.id.edt_username1);
			edt_password=view.findViewById(R.id.edt_password1);
			btn_signin=view.findViewById(R.id.btn_signin1);
			view.findViewById(R.id.btn_signup).setOnClickListener(this);
			btn_signin.setEnabled(false);
			btn_signin.setOnClickListener(this);
			
			edt_usrname.addTextChangedListener(this);
			edt_password.addTextChangedListener(this);			
		}

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The text fields exist only if the sign-in page was bound, so listeners are removed only
		// then.
		if(edt_usrname!=null){
			//remove listener
			edt_password.removeTextChangedListener(this);
			edt_usrname.removeTextChangedListener(this);
		}
		if(preferences!=null){
			preferences.unregisterOnSharedPreferenceChangeListener(this);
		}
	}
	@Override
	public void onClick(View view) {
		//back button
		if(view.getId() == R.id.btn_wback){
			finish();
		//sign in
		} else if(view.getId()==R.id.btn_signin1){
			// Sends the token request; onSuccess handles the reply under the "sign in" tag.
			getlogindetails();
		}else if(view.getId()==R.id.btn_logout){
			//logout
			view.setEnabled(false);
			btn_wshare.setEnabled(false);
			// Clearing this makes the next shareInitial bind the share page views again.
			img_userthumb=null;
			//set sign in view
			flipper.setDisplayedChild(1);
			signinitial();
			//clear preferances
			SharedPreferences.Editor edit= preferences.edit();
			// Removing AccessToken and userthumb fires onSharedPreferenceChanged, which takes no
			// action because contains() is now false for both keys.
			edit.remove("AccessToken");
			edit.remove("userthumb");
			edit.remove("username");
			edit.commit();
			//clear userthumb
			File file = new File(getFilesDir(),"whootinuserthumb.png");
			if(file.exists()){
				file.delete();
			}
			
		} else if(view.getId()==R.id.btn_wshare){
			//get a handle of file
			RequestParams params = new RequestParams();
			final File file = new File(sharedImagePath);
			// The stamp uses the 12-hour hh field and carries no AM/PM marker.
			CharSequence s  = DateFormat.format("MM/dd/yyyy_hh:mm:ss", new Date().getTime());
			try {
				// RequestParams throws FileNotFoundException here when the image file is absent,
				// which stops the share before any request goes out.
				params.put("image", file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				//nothing to post without the image
				((SystemData) getApplicationContext()).toastSetText("  EvneVik image not found  ");
				return;
			}
			params.put("status", "  Image posted by EvneVik @  "+s);
			//sharing
			String url = "https://whootin.com/api/v1/statuses/update.json";
			String type="post";
			String form="share";
			// The "share" tag adds the stored bearer token, and on success the handler shows a
			// toast and closes the screen.
			getServerRequest(type, url, params,form);
		
		} else if (view.getId()==R.id.btn_signup) {
		//sign up
			signupForm();
		} else if(view.getId()==R.id.btn_ssignin){
		//sign in
			flipper.setDisplayedChild(1);
		} else if(view.getId()==R.id.btn_ssignup){
		//sign up
			view.setEnabled(false);
			// The button stays disabled after this click; only signupcheck, run on text changes in
			// the form, enables it again.
			signupdetails();
			
		}
		
	}
	/**
	 * Reads the four sign-up fields, trimmed, and posts them with a consumer_key. If the reply has
	 * an error, field messages are shown; otherwise the sign-in page opens with the username
	 * filled in.
	 */
	private void signupdetails() {
	//sign up
		if(((SystemData) getApplicationContext()).isOnLine()){
			//get views..
			View view = flipper.getChildAt(2);
			RequestParams params = new RequestParams();
			params.put("username", ((TextView)view.findViewById(R.id.edt_susername)).getText().toString().trim());
			params.put("name", ((TextView)view.findViewById(R.id.edt_name)).getText().toString().trim());
			params.put("email", ((TextView)view.findViewById(R.id.edts_email)).getText().toString().trim());
			params.put("password", ((TextView)view.findViewById(R.id.edts_password)).getText().toString().trim());
			params.put("consumer_key", "YOUR_CLIENT_ID");
			//signup
			String url = "https://whootin.com/api/v1/users/new.json";
			String type="post";
			String form="signup";
			getServerRequest(type, url, params,form);
			
		}else{
			((SystemData) getApplicationContext()).toastSetText("     NO Internet Connection    ");
		}

	}
	

	/**
	 * Shows the sign-up page and, while btn_ssignup is null, wires the switch-back button, the
	 * submit button and mlistener on all four fields.
	 */
	private void signupForm() {
		//set sing up form view
		flipper.setDisplayedChild(2);
		if(btn_ssignup==null){
			View view = flipper.getChildAt(2);
			view.findViewById(R.id.btn_ssignin).setOnClickListener(this);
			((TextView)view.findViewById(R.id.edt_name)).addTextChangedListener(mlistener);
			((TextView)view.findViewById(R.id.edt_susername)).addTextChangedListener(mlistener);
			((TextView)view.findViewById(R.id.edts_email)).addTextChangedListener(mlistener);
			((TextView)view.findViewById(R.id.edts_password)).addTextChangedListener(mlistener);
			view.findViewById(R.id.btn_ssignup).setOnClickListener(this);
			
		}
	}
	/**
	 * Builds a password-grant token request from the trimmed fields; the client id and secret go
	 * in the same form body.
	 */
	private void getlogindetails() {
		//login details
		RequestParams params = new RequestParams();
		params.put("grant_type", "password");	
		params.put("client_id", "YOUR_CLIENT_ID");
		params.put("client_secret", "YOUR_CLIENT_SECRET");  
		params.put("username", edt_usrname.getText().toString().trim());
		params.put("password", edt_password.getText().toString().trim());
		//login: the password goes in the body of a POST over TLS, never in the url
		String url = "https://whootin.com/oauth/token";
		String type="post";	
		String form="sign in";
		getServerRequest(type, url, params,form);
		
	}

	@SuppressLint("NewApi") 
	private void getServerRequest(String type, String url, RequestParams params, String form) {
		// On API levels above HONEYCOMB_MR1 this sets the calling thread's StrictMode policy to
		// permit all operations.
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB_MR1){
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		//setup header values: the body sets its own content type
		AsyncHttpClient client = new AsyncHttpClient();
		client.addHeader("Accept","application/json");
		//authiriziation
		if(form.contains("user_dtails")||form.contains("share")){
			// The stored value already carries the "Bearer " prefix added at sign in; with no
			// token the header value is empty.
			client.addHeader("Authorization", preferences.getString("AccessToken",""));
		}
		//check for the request
		this.form=form;
		// The type is matched with contains, so only strings holding "get" or "post" pick a
		// method; any other value sends nothing.
		if(type.contains("get")){
			client.get(url, params, mAsyncHttpResponseHandler);
		}else if(type.contains("post")){
			client.post(url, params, mAsyncHttpResponseHandler);
		}
	}
	/**
	 * One handler serves every call to getServerRequest; each callback branches on the form field.
	 */
	private AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler(){
		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			Log.e("response", "ress:"+error);
			bar.dismiss();
			// A failed token request marks the username and clears the password, which also
			// disables sign-in through afterTextChanged until the password is typed again.
			if(form.contains("sign in")){
				if(edt_usrname!=null){
					edt_usrname.setError("Check the Spelling of "+edt_usrname.getText().toString());
					edt_password.setError("");
					edt_password.setText("");
				}
			}else if(form.contains("share")){
				Log.e("tag","shareeing error");
			}else if(form.contains("signup")){
				Log.e("tag","shareeing error");
			}
			
		}

		
		@Override
		public void onFinish() {
			super.onFinish();
			if(bar!=null)
				bar.dismiss();
		}

		@Override
		public void onStart() {
			super.onStart();
			if(bar!=null)
				bar.show();
		}

		@Override
		public void onSuccess(String response) {
			super.onSuccess(response);
			
			//the sign in response carries the access token
			if(!form.contains("sign in")){
				// Only replies other than the token reply reach the log.
				Log.e("response", "ress:"+response);
			}
			try {
				JSONObject obj = new JSONObject(response);
				//store details
				if(form.contains("sign in")){
					if(obj.has("access_token")){
						// Stored with the "Bearer " prefix so getServerRequest can send it as the
						// Authorization header unchanged. Committing it fires
						// onSharedPreferenceChanged, which opens the share page.
						String accesstoken = "Bearer "+obj.getString("access_token");
						SharedPreferences.Editor edit = preferences.edit();
						edit.putString("AccessToken", accesstoken);
						edit.commit();		
						//reset
						edt_usrname.setText("");
						edt_password.setText("");
					} else if(obj.has("error")){
						if(edt_usrname!=null){
							edt_usrname.setError("error");
							edt_password.setError("");
							edt_password.setText("");
						}
					}
				} else if(form.contains("user_dtails")){
					if(obj.has("avatar_url")){
						//store user details
						SharedPreferences.Editor edit = preferences.edit();
						// If avatar_url is present but username is absent, getString throws before
						// commit, so neither key is saved.
						edit.putString("userthumb", obj.getString("avatar_url"));
						edit.putString("username", obj.getString("username"));
						edit.commit();
					}
				} else if(form.contains("share")){
					//set toast message
					((SystemData) getApplicationContext()).toastSetText("  Image Posted sucessfully on Whootin     ");
					finish();
				} else if(form.contains("signup")){
					Log.e("tag", "msg"+response);
					if(obj.has("error")){
						// An error reply must carry a details object whose email and username
						// entries are arrays; only the first message of each is shown. A missing
						// details object throws and ends in the catch below.
						JSONObject details=obj.getJSONObject("details");
						View view= flipper.getChildAt(2);
						if(details.has("email")){
							((TextView)view.findViewById(R.id.edts_email)).setError(details.getJSONArray("email").get(0).toString());
						}
						if(details.has("username")){
							((TextView)view.findViewById(R.id.edt_susername)).setError(details.getJSONArray("username").get(0).toString());
						}
							
					}else{
						//registered sucessfully
						flipper.setDisplayedChild(1);
						((TextView)flipper.getChildAt(1).findViewById(R.id.edt_username1)).setText(obj.getString("username").toString());
						((SystemData) getApplicationContext()).toastSetText("  Whootin register successfully   ");
					}
				}
			} catch (JSONException e) {
				// Malformed JSON or a missing expected key ends handling here; the user sees only
				// the dialog closing in onFinish.
				e.printStackTrace();
			}
		}
		
	};
		
	
	/**
	 * Length checks use the raw text, while getlogindetails trims before sending.
	 */
	private void setEnableSignin(){
		//set button signin
		boolean b=(edt_usrname.getText().toString().length()>0 && edt_password.getText().toString().length()>0);
		if(b){
			btn_signin.setEnabled(true);
		}else{
			btn_signin.setEnabled(false);
			}
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}
	@Override
	public void afterTextChanged(Editable s) {
		// Both sign-in fields share this watcher, so an edit to either one re-evaluates the
		// button.
		setEnableSignin();
		
	}
	//watch listener for sign up
	private TextWatcher mlistener = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Runs on every keystroke in any of the four sign-up fields.
			signupcheck();
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		
			
		}
	};
	/**
	 * btn_ssignup is never assigned in this class, so the guard always passes. The submit button
	 * is enabled only while all four fields have text.
	 */
	protected void signupcheck() {
		//enable button 4 sign up
		if(btn_ssignup==null){	
			View view =flipper.getChildAt(2);
			boolean b =(((TextView)view.findViewById(R.id.edt_name)).getText().toString().length()>0&&
						((TextView)view.findViewById(R.id.edts_password)).getText().toString().length()>0&&
						((TextView)view.findViewById(R.id.edts_email)).getText().toString().length()>0&&
						((TextView)view.findViewById(R.id.edt_susername)).getText().toString().length()>0);
			if(b){
				view.findViewById(R.id.btn_ssignup).setEnabled(true);
		
			}else{
				view.findViewById(R.id.btn_ssignup).setEnabled(false);
			}
		}
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Keys are compared without case; only AccessToken and userthumb get a response.
		if(key.equalsIgnoreCase("AccessToken")){
			Log.e("tag","accesstoken changed");
			// Removals at logout also arrive here; the contains check ignores them.
			if(prefs.contains(key)){
				//get the user details
				flipper.setDisplayedChild(0);
				try {
					shareInitial();
				} catch (IOException e) {
					e.printStackTrace();
				}	
			}
		}else if(key.equalsIgnoreCase("userthumb")){
			Log.e("tag","userthumb changed");
			if(prefs.contains(key)){
				
				// The thumbnail download starts only when the avatar URL is written, not on a
				// fresh onCreate.
				downloadImages(prefs.getString(key, null));
					
			}	
		}
	}
	/**
	 * Fetches the avatar into img_userthumb and caches the raw bytes as whootinuserthumb.png in
	 * internal storage, so shareInitial can show it later without the network.
	 */
	private void downloadImages(String path) {
		AsyncHttpClient client=new AsyncHttpClient();
		//image check
		String[] allowedContentTypes = new String[] { "image/png", "image/jpeg" };
		bar.show();
		Log.e("tag",path);
		client.get(path, new BinaryHttpResponseHandler(allowedContentTypes) {

		    @Override
		    public void onSuccess(byte[] fileData) {
		    	bar.dismiss();
		    	//to bitmap
		    	Bitmap bitmap  = BitmapFactory.decodeByteArray(fileData, 0, fileData.length); 
		    	img_userthumb.setImageBitmap(bitmap); 
		    	//save image
		    	File file = new File(getFilesDir(),"whootinuserthumb.png");
		    	BufferedOutputStream bos;
				try {
					bos = new BufferedOutputStream(new FileOutputStream(file));
					// The bytes are written as received, so the cached file keeps the server's
					// image format whatever its name.
					bos.write(fileData);
			    	bos.flush();
			    	bos.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}catch (IOException e) {
					e.printStackTrace();
				}
		    	try {
					// img_userthumb is already set, so this call takes the else branch and enables
					// the share and logout buttons.
					shareInitial();
				} catch (IOException e) {
					e.printStackTrace();
				}
		      
		    }
		    
		    @Override
		    public void onFailure(Throwable error, byte[] content) {
		    	super.onFailure(error, content);
		    	bar.dismiss();
		    			    	
		    }
		    });
		
	}
	/**
	 * Rebuilds a bitmap with the same size and config. It copies the pixels to a memory-mapped
	 * temporary file on external storage, recycles the source, creates a fresh bitmap and copies
	 * the pixels back. The mapped region is rowBytes times height; for example, a 100x50 ARGB_8888
	 * bitmap has 400 row bytes, so 20000 bytes are mapped. If opening or mapping the file fails,
	 * the input comes back unrecycled.
	 */
	public Bitmap convertToMutable(Bitmap imgIn) {
	    try {
	        //this is the file going to use temporally to save the bytes. 
	        // This file will not be a image, it will store the raw image data.
	        File file = new File(Environment.getExternalStorageDirectory() + File.separator + "temp.tmp");

	        //Open an RandomAccessFile
	        //Make sure you have added uses-permission android:name="android.permission.WRITE_EXTERNAL_STORAGE"
	        //into AndroidManifest.xml file
	        RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");

	        // get the width and height of the source bitmap.
	        int width = imgIn.getWidth();
	        int height = imgIn.getHeight();
	        Bitmap.Config type = imgIn.getConfig();

	        //Copy the byte to the file
	        FileChannel channel = randomAccessFile.getChannel();
	        MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, imgIn.getRowBytes()*height);
	        imgIn.copyPixelsToBuffer(map);
	        //recycle the source bitmap, this will be no longer used.
	        imgIn.recycle();
	        System.gc();// try to force the bytes from the imgIn to be released

	        //Create a new bitmap to load the bitmap again. Probably the memory will be available. 
	        imgIn = Bitmap.createBitmap(width, height, type);
	        // Copying out leaves the buffer position at the end, so it is rewound before reading
	        // the pixels back.
	        map.position(0);
	        //load it back from temporary 
	        imgIn.copyPixelsFromBuffer(map);
	        //close the temporary file and channel , then delete that also
	        channel.close();
	        randomAccessFile.close();

	        // delete the temp file
	        file.delete();

	        } catch (FileNotFoundException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }

	    return imgIn;
	}
}
