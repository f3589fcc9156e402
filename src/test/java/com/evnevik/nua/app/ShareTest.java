/*
 * Robolectric tests for ScocialActivity and RedditActivity. open() starts the share screen on a
 * 300x400 test photo. click() presses a button, waits until something starts, takes the for-result
 * record and clears the rest, so each button's intent is read on its own. snap() is the
 * external-storage snapshot that the share buttons send.
 */
package com.evnevik.nua.app;

import static android.content.Intent.*;
import static com.evnevik.nua.app.R.id.*;
import static com.evnevik.nua.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import java.io.File;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	static File snap() { return new File(Environment.getExternalStorageDirectory(), "EvneVik/evnevik1.png"); }
	/**
	 * Trims because the app pads some toast texts with spaces; a null, when no toast has shown,
	 * becomes "".
	 */
	static String toast() { String t = ShadowToast.getTextOfLatestToast(); return t == null ? "" : t.trim(); }
	static ScocialActivity open() throws Exception {
		return Robolectric.buildActivity(ScocialActivity.class, new Intent().setData(Uri.parse(photo(300, 400).getPath()))).setup().get();
	}
	// Clicks a share button on a fresh share screen and returns the intent it starts.
	static Intent via(int id) throws Exception { return click(open(), id).intent; }
	static IntentForResult click(Activity a, int id) throws Exception {
		ShadowActivity s = shadowOf(a);
		a.findViewById(id).performClick();
		waitFor(() -> s.peekNextStartedActivity() != null);
		IntentForResult r = s.getNextStartedActivityForResult();
		// Clearing leaves no stale launch to satisfy the next button's wait.
		s.clearNextStartedActivities();
		return r;
	}

	@Test // Save, mail with the snapshot's pixels, the share targets and back
	public void share() throws Exception {
		ScocialActivity a = open();
		// The thread set is taken before Save; once the toast shows, it must hold only the test
		// thread.
		Set<Thread> d = drawers(a.findViewById(imagelayer));
		a.findViewById(btn_savegallery).performClick();
		// Polls for the toast rather than asserting straight after the click.
		waitFor(() -> toast().equals("EvneVik Saved in Gallery.."));
		assertEquals(Collections.singleton(Thread.currentThread()), d);
		ShadowContentResolver cr = shadowOf(a.getContentResolver());
		// Save inserts a MediaStore row whose display name is the snapshot's file name.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cr.getInsertStatements().get(0).getUri());
		assertEquals("evnevik1.png", cr.getInsertStatements().get(0).getContentValues().get(MediaStore.MediaColumns.DISPLAY_NAME));
		// Mail wraps an ACTION_SEND in a chooser, and the inner send is the EXTRA_INTENT.
		Intent c = click(a, btn_mail).intent, m = c.getParcelableExtra(EXTRA_INTENT);
		assertEquals(ACTION_CHOOSER, c.getAction());
		assertEquals(ACTION_SEND, m.getAction());
		assertEquals("image/png", m.getType());
		assertEquals(Uri.fromFile(snap()), m.getParcelableExtra(EXTRA_STREAM));
		Bitmap b = BitmapFactory.decodeFile(snap().getPath());
		int h = b.getHeight() / 2;
		// The snapshot is 320 wide, with the photo's red at the far left and its blue at the far
		// right of the middle row.
		assertEquals(320, b.getWidth());
		assertEquals(Color.RED, b.getPixel(5, h));
		assertEquals(Color.BLUE, b.getPixel(314, h));
		// Each row holds a button, the activity it must start for a result, and the expected
		// provider extra; Whootin gets none.
		for (Object[] t : new Object[][] { { btn_fb, Social.class, "facebook" }, { btn_twitter, Social.class, "twitter" }, { btn_whootin, Whootin.class, null }, { btn_reddit, RedditActivity.class, "reddit" } }) {
			IntentForResult r = click(a, (int) t[0]);
			Intent i = r.intent;
			// Each target is started for a result with a positive request code.
			assertTrue(r.requestCode > 0);
			assertEquals(((Class<?>) t[1]).getName(), i.getComponent().getClassName());
			assertEquals(t[2], i.getStringExtra("provider"));
		}
		a.findViewById(btn_back).performClick();
		assertTrue(a.isFinishing());
	}

	@Test // offline every target but Save toasts and starts nothing
	public void offline() throws Exception {
		ScocialActivity a = open();
		// A null active network makes SystemData.isOnLine return false.
		shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		for (int id : new int[] { btn_mail, btn_fb, btn_twitter, btn_whootin, btn_reddit }) {
			a.findViewById(id).performClick();
		}
		// One toast per offline button, five in all, each with the same text.
		assertEquals(5, ShadowToast.shownToastCount());
		assertEquals("NO Internet Connection..", toast());
		a.findViewById(btn_savegallery).performClick();
		waitFor(() -> toast().equals("EvneVik Saved in Gallery.."));
		// Save still writes the snapshot while offline.
		assertTrue(snap().exists());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test // Reddit hands the snapshot to the reddit app and returns OK
	public void reddit() throws Exception {
		// RedditActivity gets the exact intent that ScocialActivity started, so its provider extra
		// is "reddit".
		Activity r = Robolectric.buildActivity(RedditActivity.class, via(btn_reddit)).setup().get();
		Intent s = shadowOf(r).getNextStartedActivity(), o = shadowOf(r).getResultIntent();
		assertEquals(ACTION_SEND, s.getAction());
		assertEquals("image/png", s.getType());
		assertEquals("com.reddit.frontpage", s.getPackage());
		assertEquals(Uri.fromFile(snap()), s.getParcelableExtra(EXTRA_STREAM));
		// The snapshot is written before the reddit share runs.
		assertTrue(snap().length() > 0);
		// RESULT_OK comes from the branch where startActivity did not throw.
		assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
		assertEquals("reddit", o.getStringExtra("provider"));
		assertNotNull(o.getStringExtra("result"));
		assertTrue(r.isFinishing());
	}
}
