/*
 * Robolectric tests for DesignActivity, started on a 300x400 test photo passed as a plain path.
 * pick() presses a sticker button and runs GalleryActivity with the captured intent. It then taps
 * one sticker, feeds the result back and returns the ImageView added last to toplayer. fl() adds
 * up both flippers' pages, so 0 means both show their first child and 2 means the edit tools are
 * up. ads() wraps the interstitial's listener to count closes and still calls the original.
 */
package com.evnevik.nua.app;

import static android.app.Activity.*;
import static android.os.Looper.getMainLooper;
import static com.evnevik.nua.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.*;
import android.net.Uri;
import android.view.*;
import android.widget.*;
import com.google.android.gms.ads.*;
import java.io.File;
import java.lang.reflect.Field;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class DesignTest {
	static DesignActivity start() throws Exception {
		return Robolectric.buildActivity(DesignActivity.class, new Intent().setData(Uri.parse(photo(300, 400).getPath()))).setup().get();
	}

	static void c(Activity a, int id) { a.findViewById(id).performClick(); }

	/**
	 * Stickers sit in an AbsoluteLayout, so the x, y, width and height of these params are the
	 * sticker's placement.
	 */
	static AbsoluteLayout.LayoutParams p(View v) { return (AbsoluteLayout.LayoutParams) v.getLayoutParams(); }

	/**
	 * The sticker image is read from the background bitmap; the tests treat a non-null foreground
	 * drawable as the sign that a sticker is selected.
	 */
	static Bitmap bm(View v) { return ((BitmapDrawable) v.getBackground()).getBitmap(); }

	/**
	 * Alpha at a fractional spot in the sticker bitmap; for example, (.85, .5) samples the right
	 * side of the middle row, which shows which side is opaque after flips and turns.
	 */
	static int al(View v, double x, double y) { Bitmap b = bm(v); return Color.alpha(b.getPixel((int) (x * b.getWidth()), (int) (y * b.getHeight()))); }

	static int fl(Activity a) {
		return ((ViewFlipper) a.findViewById(R.id.viewFlipper1)).getDisplayedChild() + ((ViewFlipper) a.findViewById(R.id.viewFlipper2)).getDisplayedChild();
	}

	/**
	 * Index of the strongest channel: 0 red, 1 green, 2 blue; a tie goes to the later channel.
	 */
	static int dom(int c) { int r = Color.red(c), g = Color.green(c), b = Color.blue(c); return r > g && r > b ? 0 : g > b ? 1 : 2; }

	static String text(Dialog d) { return ((TextView) d.findViewById(R.id.textView2)).getText().toString(); }

	static void tap(View s) {
		// Idles the main looper first, so pending layout changes have placed the sticker before
		// its centre is read.
		shadowOf(getMainLooper()).idle();
		// Centre of the sticker in toplayer coordinates: a 64x64 sticker at (128,200) gives
		// (160,232).
		float x = p(s).x + p(s).width / 2f, y = p(s).y + p(s).height / 2f;
		// Action 0 is DOWN and 1 is UP, sent to the parent layer, which handles the touches.
		touch((View) s.getParent(), 0, x, y);
		touch((View) s.getParent(), 1, x, y);
	}

	static ImageView pick(DesignActivity a, int set, int k, int d) {
		c(a, set == 1 ? R.id.btn_budys1 : R.id.btn_budys2);
		Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
		// The for-result launch must also be the only plain started activity, so nothing else was
		// started with it.
		assertSame(i, shadowOf(a).getNextStartedActivity());
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(GalleryActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(set, i.getIntExtra("pos", 0));
		Activity g = Robolectric.buildActivity(GalleryActivity.class, i).setup().get();
		ViewGroup list = g.findViewById(R.id.gallery_list);
		// Each sticker array holds three entries.
		assertEquals(3, list.getChildCount());
		list.getChildAt(k).performClick();
		assertEquals(RESULT_OK, shadowOf(g).getResultCode());
		assertEquals(String.valueOf(d), shadowOf(g).getResultIntent().getStringExtra("images"));
		// Delivers Gallery's result as the system would; the new sticker is then the last child of
		// toplayer.
		shadowOf(a).receiveResult(i, RESULT_OK, shadowOf(g).getResultIntent());
		ViewGroup l = a.findViewById(R.id.toplayer);
		ImageView s = (ImageView) l.getChildAt(l.getChildCount() - 1);
		assertTrue(bm(s).sameAs(BitmapFactory.decodeResource(a.getResources(), d)));
		assertNotNull(s.getDrawable());
		// After a pick, both flippers show their second page.
		assertEquals(2, fl(a));
		return s;
	}

	static int[] ads(DesignActivity a) throws Exception {
		// Reflection reaches the private interstitialAd and the ad's listener field, so both names
		// must match those classes.
		Field f = DesignActivity.class.getDeclaredField("interstitialAd"), g = InterstitialAd.class.getDeclaredField("listener");
		f.setAccessible(true);
		g.setAccessible(true);
		InterstitialAd ad = (InterstitialAd) f.get(a);
		AdListener o = (AdListener) g.get(ad);
		int[] n = {0};
		// The wrapper still calls the original onAdClosed, so the activity's own handling of the
		// close still runs.
		ad.setAdListener(new AdListener() { public void onAdClosed() { n[0]++; o.onAdClosed(); } });
		return n;
	}

	@Test // Gallery picks land centred and selected; the ad shows on the first pick, after a cancel and after done
	public void stickers() throws Exception {
		DesignActivity a = start();
		AbsoluteLayout l = a.findViewById(R.id.toplayer);
		int[] n = ads(a);
		ImageView s = pick(a, 1, 0, R.drawable.sticker1);
		assertEquals(1, n[0]);
		// A new sticker is 64x64 and centred: a layer 320 wide gives x = 128.
		assertEquals((l.getWidth() - 64) / 2, p(s).x);
		assertEquals((l.getHeight() - 64) / 2, p(s).y);
		c(a, R.id.btn_flip);
		ImageView t = pick(a, 2, 2, R.drawable.sticker6);
		c(a, R.id.btn_flip);
		assertEquals(BitmapFactory.decodeResource(a.getResources(), R.drawable.sticker6).getPixel(32, 32), bm(t).getPixel(32, 32));
		assertEquals(1, n[0]);
		// Picking a second sticker deselects the first one.
		assertNull(s.getDrawable());
		c(a, R.id.btn_budys1);
		// A cancelled gallery adds no sticker.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), RESULT_CANCELED, null);
		assertEquals(2, l.getChildCount());
		pick(a, 1, 1, R.drawable.sticker2);
		assertEquals(2, n[0]);
		c(a, R.id.btn_done);
		// Done returns both flippers to their first page.
		assertEquals(0, fl(a));
		pick(a, 2, 0, R.drawable.sticker4);
		assertEquals(3, n[0]);
	}

	@Test // Tap selects, drag moves, pinch clamps and turns, flip, duplicate, arrange, undo, delete, clear
	public void edit() throws Exception {
		DesignActivity a = start();
		AbsoluteLayout l = a.findViewById(R.id.toplayer);
		ImageView s = pick(a, 2, 1, R.drawable.sticker5);
		// ddback deselects the sticker and closes the edit tools.
		c(a, R.id.btn_ddback);
		assertEquals(0, fl(a));
		assertNull(s.getDrawable());
		tap(s);
		tap(s);
		assertEquals(2, fl(a));
		assertNotNull(s.getDrawable());
		int x = p(s).x, y = p(s).y;
		// Action 2 is MOVE: a drag of (30,20) that starts anywhere on the layer moves the selected
		// sticker by the same amount.
		touch(l, 0, 10, 10);
		touch(l, 2, 10, 10);
		touch(l, 2, 40, 30);
		touch(l, 1, 40, 30);
		assertEquals(x + 30, p(s).x);
		assertEquals(y + 20, p(s).y);
		// Before the flip the sticker is opaque on its right and clear on its left; the flip swaps
		// the two sides.
		assertTrue(al(s, .85, .5) > 128 && al(s, .15, .5) < 128);
		c(a, R.id.btn_flip);
		assertTrue(al(s, .15, .5) > 128 && al(s, .85, .5) < 128);
		// After the flip, the flip button's background takes this colour.
		assertEquals(0xFF66BB66, ((GradientDrawable) a.findViewById(R.id.btn_flip).getBackground()).getColor().getDefaultColor());
		touch(l, 0, 100, 50);
		// Fingers 40 px apart close to 2 px apart, a 1/20 ratio; 64/20 would be 3.2, but the width
		// stops at about 6.
		touch(l, 2, 100, 50, 140, 50);
		touch(l, 2, 100, 50, 102, 50);
		assertEquals(6, p(s).width, 1);
		// Spreading to 400 px straight down would give 6·200 = 1200, but the width stops at 96;
		// the 90° clockwise turn brings the opaque left side to the top.
		touch(l, 2, 100, 50, 100, 450);
		assertEquals(96, p(s).width, 1);
		assertTrue(al(s, .5, .12) > 128 && al(s, .5, .88) < 128);
		touch(l, 1, 100, 50);
		// Duplicate copies the selected sticker at an offset of (+5, −5) and selects the copy.
		c(a, R.id.btn_duplicate);
		assertEquals(2, l.getChildCount());
		ImageView d = (ImageView) l.getChildAt(1);
		assertNull(s.getDrawable());
		assertNotNull(d.getDrawable());
		assertTrue(bm(d).sameAs(bm(s)));
		assertEquals(p(s).x + 5, p(d).x);
		assertEquals(p(s).y - 5, p(d).y);
		// Arrange moves the selected sticker to the bottom of the stack, index 0.
		c(a, R.id.btn_arrange);
		assertSame(d, l.getChildAt(0));
		// Undo removes the duplicate and leaves the original alone.
		c(a, R.id.btn_undo);
		assertEquals(1, l.getChildCount());
		assertSame(s, l.getChildAt(0));
		// With nothing selected, Duplicate adds nothing.
		c(a, R.id.btn_duplicate);
		assertEquals(1, l.getChildCount());
		tap(s);
		tap(s);
		// Delete removes the selected sticker and closes the tools.
		c(a, R.id.btn_delete);
		assertEquals(0, l.getChildCount());
		assertEquals(0, fl(a));
		pick(a, 1, 0, R.drawable.sticker1);
		pick(a, 1, 1, R.drawable.sticker2);
		// Clear removes every sticker at once.
		c(a, R.id.btn_clear);
		assertEquals(0, l.getChildCount());
		assertEquals(0, fl(a));
	}

	@Test // Next toasts with no sticker, else saves photo and sticker and opens ScocialActivity with the path
	public void save() throws Exception {
		DesignActivity a = start();
		File f = new File(a.getFilesDir(), "EvneVik/evnevik_output.png");
		// With no sticker, Next only shows a toast: no activity starts and no file is written.
		c(a, R.id.btn_next);
		assertEquals("  Design your EvneVik..  ", ShadowToast.getTextOfLatestToast());
		shadowOf(getMainLooper()).idle();
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(f.exists());
		pick(a, 1, 2, R.drawable.sticker3);
		shadowOf(getMainLooper()).idle();
		// The threads that draw into toplayer are collected across Next; afterwards the set must
		// hold only the test thread.
		Set<Thread> t = drawers(a.findViewById(R.id.toplayer));
		c(a, R.id.btn_next);
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(ScocialActivity.class.getName(), i.getComponent().getClassName());
		// The output goes under the app's files directory, and its path is the intent data.
		assertEquals(f.getPath(), i.getData().getPath());
		assertEquals(Collections.singleton(Thread.currentThread()), t);
		View l = a.findViewById(R.id.toplayer);
		Bitmap b = BitmapFactory.decodeFile(f.getPath());
		int w = l.getWidth(), h = l.getHeight();
		assertEquals(w, b.getWidth());
		// The photo gives red on the left and blue on the right; the middle must be
		// green-dominant, so the saved image holds the sticker on top of the photo.
		assertEquals(0, dom(b.getPixel(w / 8, h / 2)));
		assertEquals(2, dom(b.getPixel(w * 7 / 8, h / 2)));
		assertEquals(1, dom(b.getPixel(w / 2, h / 2)));
	}

	@Test // Back button's OK returns to MainActivity; back key's No keeps the screen, its OK finishes
	public void back() throws Exception {
		DesignActivity a = start();
		c(a, R.id.btn_back);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("You Will Lose Your Current Images", text(d));
		// OK on the back button's dialog starts MainActivity and finishes this screen.
		d.findViewById(R.id.dbtn_ok).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
		a = start();
		a.onBackPressed();
		d = ShadowDialog.getLatestDialog();
		assertEquals("Are you Sure Want to Close the App?", text(d));
		// No only dismisses the dialog; a second back press shows it again.
		d.findViewById(R.id.dbtn_no).performClick();
		assertFalse(d.isShowing());
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(d.isShowing());
		d.findViewById(R.id.dbtn_ok).performClick();
		assertTrue(a.isFinishing());
		// Closing with the back key starts no other screen.
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
