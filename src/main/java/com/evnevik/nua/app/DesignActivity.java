/*
 * Shows a photo, passed as a file path in the intent data, as the background of an absolute
 * layout, and lets the user stack drawable images on it, then save the composite as a PNG and open
 * a sharing screen with its path. A picker activity returns a resource id and a start scale to
 * onActivityResult, and addImagetoMainLayer turns them into an ImageView tagged with an
 * ImagesDetails record. The selection (mainview, its tag mainObj, and the cached decode bitmap1)
 * is shared by the button handler, the gesture listener and the layout's onTouch, which drags,
 * pinch-scales and rotates it through updatetheimageView. An interstitial ad may run before the
 * picker, so the picker intent is held in a field until the ad closes.
 */
package com.evnevik.nua.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evnevik.nua.app.utils.TouchManager;
import com.evnevik.nua.app.utils.Vector2D;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class DesignActivity extends Activity implements View.OnClickListener,
		View.OnTouchListener {

	/**
	 * Set by the gesture callbacks and returned from onDown for images that are not selected, so
	 * it decides whether they consume a touch.
	 */
	private boolean gestureFlag = false;
	/**
	 * Request code shared by both picker buttons; onActivityResult only acts on results carrying
	 * it.
	 */
	private int BUDY = 1;
	private AbsoluteLayout layout = null;
	private Matrix transform = new Matrix();
	/**
	 * Decoded resource of the selected image, kept so pinch renders do not decode it again; every
	 * change of selection must null it, or the next render would draw the previous image.
	 */
	private Bitmap bitmap1 = null;
	/**
	 * Pending picker intent, kept in a field because AdsListener.onAdClosed starts it after the
	 * ad.
	 */
	private Intent intent;
	/**
	 * While true, a loaded ad is shown before the picker; onAdClosed clears it, and a cancelled
	 * picker or the deselect buttons set it again.
	 */
	private boolean adsflag = true;
	private InterstitialAd interstitialAd;
	/**
	 * Start scale from the last picker result; at 1.0 a new image is shown at its raw size without
	 * a render.
	 */
	private float size = 1.0f;

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.btn_back) {

			// One dialog is reused for two prompts, so its text is set on every show; the dialog's
			// OK handler decides what to do from that text.
			if (cdd == null) {
				cdd = new CustomDialogClass(this);
				cdd.setTitleown("You Will Lose Your Current Images");
				cdd.show();
			} else {
				cdd.setTitleown("You Will Lose Your Current Images");
				cdd.show();
			}

		} else if (v.getId() == R.id.btn_next) {

			// Saving needs at least one child view; the background photo alone is not a child.
			if (layout.getChildCount() > 0) {
				new BackgroundImageSave().execute("");

			} else {
				((SystemData) getApplicationContext())
						.toastSetText("  Design your EvneVik..  ");
			}

		} else if (v.getId() == R.id.btn_budys1) {

			intent = new Intent(this, GalleryActivity.class);
			intent.putExtra("pos", 1);
			// When an ad is ready the picker opens from AdsListener.onAdClosed instead of here.
			if (adsflag && interstitialAd.isLoaded()) {
				interstitialAd.show();
			} else {
				startActivityForResult(intent, BUDY);
			}

		} else if (v.getId() == R.id.btn_budys2) {

			intent = new Intent(this, GalleryActivity.class);
			
			intent.putExtra("pos", 2);
			if (adsflag && interstitialAd.isLoaded()) {
				interstitialAd.show();
			} else {
				startActivityForResult(intent, BUDY);
			}

		} else if (v.getId() == R.id.btn_ddback || v.getId() == R.id.btn_done) {

			// Deselects without removing: drops the frame overlay, the cached bitmap and the
			// selection, and returns both flippers to their first child.
			if (mainview != null) {
				mainview.setImageResource(0);
				mainObj = null;
				bitmap1 = null;
				mainview = null;
				adsflag = true;
			}
			flipper1.setDisplayedChild(0);
			flipper2.setDisplayedChild(0);

		} else if (v.getId() == R.id.btn_clear) {

			// Removes every image and resets the selection; the background drawable stays.
			items.clear();
			layout.removeAllViews();
			mainview = null;
			mainObj = null;
			if (bitmap1 != null) {
				bitmap1.recycle();
			}
			bitmap1 = null;
			flipper1.setDisplayedChild(0);
			flipper2.setDisplayedChild(0);

		} else if (v.getId() == R.id.btn_undo) {

			// Undo follows insertion order in items, not drawing order, so a view sent back by
			// btn_arrange is still undone by when it was added.
			if (items.size() > 0) {
				ImageView view = items.get(items.size() - 1);
				if (mainview != null) {
					if (view == mainview) {
						mainObj = null;
						bitmap1 = null;
						mainview = null;
					}
				}
				layout.removeView(items.get(items.size() - 1));
				items.remove(items.size() - 1);
				if (items.size() == 0) {
					flipper1.setDisplayedChild(0);
					flipper2.setDisplayedChild(0);
				}
			} else {
				flipper1.setDisplayedChild(0);
				flipper2.setDisplayedChild(0);
			}

		} else if (v.getId() == R.id.btn_delete) {

			if (mainview != null) {
				items.remove(mainview);
				layout.removeView(mainview);
				mainview = null;
				mainObj = null;
				if (bitmap1 != null) {
					bitmap1.recycle();
					bitmap1 = null;
				}
				flipper1.setDisplayedChild(0);
				flipper2.setDisplayedChild(0);
			}

		} else if (v.getId() == R.id.btn_arrange) {
			// Removing and re-adding at index 0 draws the selected view beneath all others.
			if (mainview != null) {
				layout.removeView(mainview);
				layout.addView(mainview, 0);
			}
		} else if (v.getId() == R.id.btn_flip) {
			if (mainview != null) {
				// Toggles mirroring, then re-renders so the negative x scale is applied.
				if (mainObj.flip) {
					mainObj.flip = false;
				} else {
					mainObj.flip = true;
				}
				updatetheimageView(mainObj, true);
			}
		} else if (v.getId() == R.id.btn_duplicate) {

			if (mainview != null) {
				getDuplicateobj(mainObj);
			}
		}
	}

	/**
	 * Image views in the order they were added; only undo and delete read or shrink it.
	 */
	private ArrayList<ImageView> items;
	/**
	 * Tag record of the selected view; null exactly when mainview is null in the selection paths.
	 */
	private ImagesDetails mainObj;
	private ImageView mainview;
	/**
	 * Drag position and touch tracker, recreated on each ACTION_DOWN from the selected image's
	 * centre.
	 */
	private Vector2D position;
	private TouchManager touchManager;

	/**
	 * Per-image state kept as the view's tag: resource id, centre point in layout coordinates,
	 * rotation in radians, scale, child count at creation, the size of the last rendered bitmap,
	 * and mirroring.
	 */
	public class ImagesDetails {

		Integer imagesid;
		Point point;
		float degree;
		float scale;
		int pos;
		int bwidth, bheight;
		boolean flip;

		public ImagesDetails(Integer id, Point p, float deg, float scal,
				int posit, int width, int height, boolean flipped) {
			super();

			imagesid = id;
			point = p;
			degree = deg;
			scale = scal;
			pos = posit;
			bwidth = width;
			bheight = height;
			flip = flipped;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.designactivity);
		mGestureListener = new GestureListener();
		mGestureDetector = new GestureDetector(DesignActivity.this,
				mGestureListener);
		items = new ArrayList<ImageView>();
		items.clear();

		// The background, images and touch handling all live on this one layout.
		layout = findViewById(R.id.toplayer);

		Intent intent = getIntent();
		Uri u = intent.getData();

		// The intent must carry data; its string form is used directly as a file path.
		Log.e("path", u.toString());

		setimagetolayer(u.toString());

		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_next).setOnClickListener(this);

		findViewById(R.id.btn_budys1).setOnClickListener(this);
		findViewById(R.id.btn_budys2).setOnClickListener(this);

		flipper1 = findViewById(R.id.viewFlipper1);
		flipper2 = findViewById(R.id.viewFlipper2);

		// Touches that images pass on, and touches on empty space, reach onTouch here.
		layout.setOnTouchListener(this);

		findViewById(R.id.btn_ddback).setOnClickListener(this);
		findViewById(R.id.btn_done).setOnClickListener(this);
		findViewById(R.id.btn_clear).setOnClickListener(this);
		findViewById(R.id.btn_undo).setOnClickListener(this);
		findViewById(R.id.btn_delete).setOnClickListener(this);
		findViewById(R.id.btn_arrange).setOnClickListener(this);
		findViewById(R.id.btn_flip).setOnClickListener(this);
		findViewById(R.id.btn_duplicate).setOnClickListener(this);

		// Loading now gives the ad time to be ready by the first picker tap.
		interstitialAd = new InterstitialAd(DesignActivity.this);
		interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);
		interstitialAd.setAdListener(new AdsListener());

	}

	/**
	 * Decodes the whole file at full size and sets it as the layout background, so it is part of
	 * every saved snapshot.
	 */
	private void setimagetolayer(String path) {

		File file = new File(path);
		Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		

		layout.setBackgroundDrawable(new BitmapDrawable(myBitmap));
	}

	/**
	 * Copies an image with the same resource, rotation, scale and mirroring, offset 5 px right and
	 * 5 px up: a source centred at (200, 300) gives a copy at (205, 295). No layout params are set
	 * here; the render at the end places and sizes it. bitmap1 is not reset, and it can only hold
	 * the source's decode, which is the same resource.
	 */
	private void getDuplicateobj(ImagesDetails original) {

		ImageView newImages = new ImageView(this);
		Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(),
				original.imagesid);
		newImages.setBackgroundDrawable(new BitmapDrawable(bitmap));
		newImages.setImageResource(R.drawable.crop_rect1);
		newImages.setOnTouchListener(mlistener);

		ImagesDetails details = new ImagesDetails(original.imagesid,
				new Point(original.point.x + 5, original.point.y - 5),
				original.degree, original.scale, layout.getChildCount(),
				bitmap.getWidth(), bitmap.getHeight(), original.flip);
		newImages.setTag(details);

		layout.addView(newImages);
		position = new Vector2D();
		position.set(details.point.x, details.point.y);
		touchManager = new TouchManager(2);

		if (mainview != null) {
			mainview.setImageResource(0);
			mainObj = null;
		}

		mainview = newImages;
		mainview.setImageResource(R.drawable.crop_rect1);
		mainObj = (ImagesDetails) mainview.getTag();
		items.add(newImages);

		// The copy becomes the selection before rendering, because updatetheimageView always draws
		// into mainview.
		gestureFlag = false;

		updatetheimageView(mainObj, true);
	}

	/**
	 * Adds a picked resource centred in the layout. With a 720x1000 layout and a 200x100 bitmap,
	 * the centre is (360, 500) and the view is placed at (260, 450).
	 */
	private void addImagetoMainLayer(Integer id) {

		ImageView newImages = new ImageView(this);
		Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), id);
		newImages.setBackgroundDrawable(new BitmapDrawable(bitmap));
		newImages.setImageResource(R.drawable.crop_rect1);

		newImages.setOnTouchListener(mlistener);
		ImagesDetails details = new ImagesDetails(id, new Point(
				layout.getWidth() / 2, layout.getHeight() / 2), 0, size,
				layout.getChildCount(), bitmap.getWidth(), bitmap.getHeight(),
				false);

		newImages.setTag(details);

		newImages.setLayoutParams(new AbsoluteLayout.LayoutParams(bitmap
				.getWidth(), bitmap.getHeight(), (layout.getWidth() / 2)
				- (bitmap.getWidth() / 2), (layout.getHeight() / 2)
				- (bitmap.getHeight() / 2)));

		layout.addView(newImages);
		position = new Vector2D();
		position.set(details.point.x, details.point.y);
		touchManager = new TouchManager(2);

		if (mainview != null) {
			mainview.setImageResource(0);
			mainObj = null;
		}

		// The new image is selected, so bitmap1 must not keep the last selection's resource.
		bitmap1 = null;
		mainview = newImages;
		mainview.setImageResource(R.drawable.crop_rect1);
		mainObj = (ImagesDetails) mainview.getTag();
		items.add(newImages);

		flipper1.setDisplayedChild(1);
		flipper2.setDisplayedChild(1);
		gestureFlag = false;

		// A render is needed only to shrink; at scale 1.0 with no rotation the raw bitmap already
		// matches.
		if (size < 1.0f)
			updatetheimageView(mainObj, true);
	}

	private GestureDetector mGestureDetector;
	private GestureListener mGestureListener;

	/**
	 * Reloads after every close or load failure so an ad is ready for the next picker tap.
	 */
	public class AdsListener extends AdListener {

		@Override
		public void onAdClosed() {

			super.onAdClosed();

			AdRequest adRequest = new AdRequest.Builder().build();
			interstitialAd.loadAd(adRequest);
			// Only the first close after adsflag was set starts the picker; clearing it makes
			// later picker taps skip the ad.
			if (adsflag) {
				adsflag = false;
				startActivityForResult(intent, BUDY);
			}
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			super.onAdFailedToLoad(errorCode);

			AdRequest adRequest = new AdRequest.Builder().build();
			interstitialAd.loadAd(adRequest);
		}

		@Override
		public void onAdLeftApplication() {

			super.onAdLeftApplication();
		}

		@Override
		public void onAdLoaded() {

			super.onAdLoaded();
		}

		@Override
		public void onAdOpened() {
			super.onAdOpened();
		}
	}

	/**
	 * The touch listeners store the touched view in view before each event, so the callbacks can
	 * tell an image from the layout.
	 */
	class GestureListener extends GestureDetector.SimpleOnGestureListener {

		private View view;

		public void setonView(View view) {
			this.view = view;
		}

		/**
		 * A tap on an image selects it: the old selection loses its frame, bitmap1 is cleared so
		 * the next render decodes the new resource, and the flip button shows the image's
		 * mirroring.
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent ev) {

			currentGestureDetected = "onSingleTapUp";
			if (view.getId() != R.id.toplayer) {

				if (mainview != null) {
					mainview.setImageResource(0);
					mainObj = null;
				}

				bitmap1 = null;
				mainview = (ImageView) view;
				mainview.setImageResource(R.drawable.crop_rect1);
				mainObj = (ImagesDetails) mainview.getTag();
				if (mainObj.flip) {
					findViewById(R.id.btn_flip).setBackgroundResource(
							R.drawable.xml_btnflip1);
				} else {
					findViewById(R.id.btn_flip).setBackgroundResource(
							R.drawable.xml_btnflip);
				}
				flipper1.setDisplayedChild(1);
				flipper2.setDisplayedChild(1);
				gestureFlag = false;
			} else if (view.getId() == R.id.toplayer) {

				gestureFlag = true;

			} else
				gestureFlag = true;

			return true;
		}

		@Override
		public boolean onDown(MotionEvent ev) {
			currentGestureDetected = "onDown";

			// Returning false for the selected image lets the touch fall through to the layout's
			// onTouch, which drags and pinches it. Unselected images consume the touch only when
			// gestureFlag is set.
			if (view == mainview)
				return false;

			return gestureFlag;
		}

		/**
		 * A double tap selects an image the same way as a single tap; on the layout it clears
		 * gestureFlag where a single tap sets it.
		 */
		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			currentGestureDetected = "onDoubleTapEvent";

			if (view.getId() != R.id.toplayer) {
				if (mainview != null) {
					mainview.setImageResource(0);
					mainObj = null;
				}

				bitmap1 = null;
				mainview = (ImageView) view;
				mainview.setImageResource(R.drawable.crop_rect1);
				mainObj = (ImagesDetails) mainview.getTag();
				if (mainObj.flip) {
					findViewById(R.id.btn_flip).setBackgroundResource(
							R.drawable.xml_btnflip1);
				} else {
					findViewById(R.id.btn_flip).setBackgroundResource(
							R.drawable.xml_btnflip);
				}
				flipper1.setDisplayedChild(1);
				flipper2.setDisplayedChild(1);
				gestureFlag = false;
			} else if (view.getId() == R.id.toplayer) {

				gestureFlag = false;
			} else
				gestureFlag = true;

			return true;
		}
	}

	/**
	 * Attached to every image view; its result decides whether the image keeps the touch or the
	 * layout receives it.
	 */
	private View.OnTouchListener mlistener = new View.OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {

			mGestureListener.setonView(v);
			return mGestureDetector.onTouchEvent(event);
		}
	};

	String currentGestureDetected;

	private ViewFlipper flipper1;
	private ViewFlipper flipper2;

	/**
	 * The gesture detector sees every event first; movement only applies while an image is
	 * selected. Returning true keeps the MOVE events coming to this layout.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		mGestureListener.setonView(v);
		mGestureDetector.onTouchEvent(event);
		if (mainview != null && mainObj != null) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				position = new Vector2D();
				position.set(mainObj.point.x, mainObj.point.y);
				touchManager = new TouchManager(2);
				break;
			case MotionEvent.ACTION_MOVE:
				// One pointer drags the centre by the pointer's delta; two pointers scale and
				// rotate, and further pointers are ignored.
				touchManager.update(event);
				if (touchManager.getPressCount() >= 1) {
					// Move
					if (touchManager.getPressCount() == 1) {
						position.add(touchManager.moveDelta(0));

						// With a visible right edge of 720 and bwidth 200, the centre may move
						// from -40 to 760 on x; out-of-range steps leave the view where it is.
						Rect p = new Rect();
						layout.getLocalVisibleRect(p);

						// keep the centre within the layout plus a fifth of the image size
						if (position.getX() >= 0 - (mainObj.bwidth / 5)
								&& position.getX() <= p.right
										+ (mainObj.bwidth / 5)
								&& position.getY() >= 0 - (mainObj.bheight / 5)
								&& position.getY() <= p.bottom
										+ (mainObj.bheight / 5)) {
							mainObj.point = new Point((int) position.getX(),
									(int) position.getY());

							updatetheimageView(mainObj, false);

						}
					} else if (touchManager.getPressCount() == 2) {
						// Scale follows the change in finger distance: a span growing from 100 to
						// 150 px multiplies scale by 1.5. The zero check avoids a division when
						// both fingers start at one point.
						Vector2D t0t1 = touchManager.getVector(0, 1);
						Vector2D t0t1Previous = touchManager
								.getPreviousVector(0, 1);
						float currLen = t0t1.getLength();
						float prevLen = t0t1Previous.getLength();
						if (prevLen != 0.0f) {

							mainObj.scale *= (currLen / prevLen);

						}
						// The signed angle between the previous and current finger vectors is in
						// radians, matching degree, which the renderer converts.
						mainObj.degree -= Vector2D.getSignedAngleBetween(t0t1,
								t0t1Previous);

						updatetheimageView(mainObj, true);
					}
				}
			}
		}
		return true;
	}

	// render redraws the scaled, flipped and rotated bitmap; otherwise the view is only moved
	private void updatetheimageView(ImagesDetails details, boolean render) {

		if (render) {
			transform.reset();

			System.gc();
			if (bitmap1 == null) {
				BitmapFactory.Options options1 = new BitmapFactory.Options();
				// The bounds-only flag is set and cleared again before decoding, so this ends as a
				// full decode at sample size 1.
				options1.inJustDecodeBounds = true;
				options1.inSampleSize = 1;
				options1.inJustDecodeBounds = false;
				options1.inTempStorage = new byte[16 * 1024];

				bitmap1 = BitmapFactory.decodeResource(getResources(),
						details.imagesid, options1);
			}

			Bitmap bitmap = bitmap1;

			// Scale is kept within 0.1 to 1.5; a pinch to 2.0 is stored back as 1.5, so later
			// pinches start from the clamp.
			if (details.scale < 0.1f) {
				details.scale = 0.1f;
			}
			if (details.scale > 1.5) {

				details.scale = 1.5f;
			}
			if (details.flip) {
				// A negative x scale mirrors the image; the flip button background is updated here
				// so it always matches the rendered state.
				transform.postScale(details.scale * -1.0f, details.scale);
				findViewById(R.id.btn_flip)
						.setBackgroundResource(R.drawable.xml_btnflip1);
			} else {
				transform.postScale(details.scale, details.scale);
				findViewById(R.id.btn_flip)
						.setBackgroundResource(R.drawable.xml_btnflip);
			}

			transform.postRotate(getDegreesFromRadians(details.degree),
					bitmap.getWidth() / 2, bitmap.getHeight() / 2);

			transform.postTranslate(-(bitmap.getWidth() / 2.0f),
					-(bitmap.getHeight() / 2.0f));

			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), transform, true);
			mainview.setBackgroundDrawable(new BitmapDrawable(bitmap));

			details.bwidth = bitmap.getWidth();
			details.bheight = bitmap.getHeight();

			layout.updateViewLayout(mainview, new AbsoluteLayout.LayoutParams(
					bitmap.getWidth(), bitmap.getHeight(), details.point.x
							- (bitmap.getWidth() / 2), details.point.y
							- (bitmap.getHeight() / 2)));
		} else {
			layout.updateViewLayout(mainview, new AbsoluteLayout.LayoutParams(
					details.bwidth, details.bheight, details.point.x
							- (details.bwidth / 2), details.point.y
							- (details.bheight / 2)));
		}
	}

	/**
	 * Converts radians to degrees for Matrix.postRotate; for example, pi/2 gives 90.
	 */
	private float getDegreesFromRadians(float degree) {
		return (float) (degree * 180.0 / Math.PI);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == BUDY && resultCode == RESULT_OK) {
			// The picker returns the resource id as a string extra; Integer.valueOf throws if it
			// is not a number.
			Integer id = Integer
					.valueOf(data.getStringExtra("images"));

			size = data.getFloatExtra("size", 1.0f);

			addImagetoMainLayer(id);
		} else if (requestCode == BUDY && resultCode == RESULT_CANCELED) {
			// Cancelling the picker allows an ad again on the next picker tap.
			adsflag = true;
		}
	}

	/**
	 * onPreExecute takes the snapshot and shows a spinner on the UI thread, doInBackground writes
	 * the PNG, and onPostExecute opens the sharing screen with the file's path as data.
	 */
	public class BackgroundImageSave extends AsyncTask {

		private ProgressDialog bar;
		private String path;
		private Bitmap snapshot;
		private boolean saved;

		@Override
		protected Object doInBackground(Object... arg0) {

			// One fixed file under the app's files directory is replaced by each save and deleted
			// in onDestroy.
			File save_Image = new File(getFilesDir(), "EvneVik");
			if (!save_Image.exists()) {
				save_Image.mkdir();
			}
			File save_Image1 = new File(save_Image, "evnevik_output.png");
			path = save_Image1.getAbsolutePath();
			if (save_Image1.exists()) {
				save_Image1.delete();
			}

			OutputStream fout = null;

			try {
				fout = new FileOutputStream(save_Image1);
				// PNG is lossless, so the quality value has no effect; saved stays false if
				// compress fails or an exception is thrown first.
				saved = snapshot.compress(Bitmap.CompressFormat.PNG, 100, fout);
				fout.flush();
				fout.close();

			} catch (FileNotFoundException e) {

				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			bar.dismiss();
			// A failed write keeps the design on screen, so no share screen opens on a missing file.
			if (!saved) {
				((SystemData) getApplicationContext())
						.toastSetText("  EvneVik not saved..  ");
				return;
			}
			Intent intent = new Intent(DesignActivity.this,
					ScocialActivity.class);
			intent.setData(Uri.parse(path));
			startActivity(intent);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The drawing cache captures the background photo and every image, including the
			// frame shown on the selected one. It is drawn here on the UI thread and copied, since
			// disabling the cache recycles it; doInBackground only writes the copy.
			layout.setDrawingCacheEnabled(true);
			layout.buildDrawingCache(true);
			snapshot = Bitmap.createBitmap(layout.getDrawingCache());
			layout.setDrawingCacheEnabled(false);
			bar = new ProgressDialog(DesignActivity.this);
			bar.setMessage("     Please Wait....     ");
			bar.setCancelable(false);
			bar.setMax(100);
			bar.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			bar.show();
		}
	}

	/**
	 * The OK button acts on the message text: the lose-images prompt returns to MainActivity and
	 * finishes this screen, and any other message only finishes. Changing either message string
	 * means changing the match below as well.
	 */
	public class CustomDialogClass extends Dialog implements
			android.view.View.OnClickListener {

		private Button btn_yes, btn_no;

		public CustomDialogClass(Context context) {
			super(context, R.style.CustomDialogTheme);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setGravity(Gravity.CENTER);
			setContentView(R.layout.alert_box);
			findViewById(R.id.dbtn_ok).setOnClickListener(this);
			findViewById(R.id.dbtn_no).setOnClickListener(this);

		}

		@Override
		public void onClick(View arg0) {

			if (arg0.getId() == R.id.dbtn_no) {
				dismiss();

			} else if (arg0.getId() == R.id.dbtn_ok) {

				if (((TextView) findViewById(R.id.textView2)).getText()
						.toString()
						.contains("You Will Lose Your Current Images")) {

					dismiss();

					Intent intent = new Intent(DesignActivity.this,
							MainActivity.class);
					startActivity(intent);
					finish();
				} else {
					finish();
					dismiss();
				}

			}

		}

		/**
		 * Must be called before show; the OK handler reads this text to choose its action.
		 */
		public void setTitleown(String string) {

			((TextView) findViewById(R.id.textView2)).setText(string);
		}

	}

	private CustomDialogClass cdd;

	/**
	 * Back uses the shared dialog with the close message, so OK only finishes this activity.
	 */
	@Override
	public void onBackPressed() {

		if (cdd == null) {
			cdd = new CustomDialogClass(this);
			cdd.setTitleown("Are you Sure Want to Close the App?");
			cdd.show();

		} else {
			cdd.setTitleown("Are you Sure Want to Close the App?");
			cdd.show();
		}
	}

	/**
	 * Deletes the saved PNG, so the output file is kept only while this activity exists.
	 */
	@Override
	protected void onDestroy() {

		super.onDestroy();

		File save_Image = new File(getFilesDir(), "EvneVik");
		if (!save_Image.exists()) {
			save_Image.mkdir();
		}
		File save_Image1 = new File(save_Image, "evnevik_output.png");

		if (save_Image1.exists()) {
			save_Image1.delete();
		}
	}

}
