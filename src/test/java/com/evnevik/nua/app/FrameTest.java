/*
 * Robolectric tests for MainActivity's pick flow and CropActivity's framing screen, plus the px
 * and edge helpers that CropTest imports. start() builds CropActivity on a 300x400 test photo and
 * returns frameback's first child, the view that takes the touches. next() presses Next, waits for
 * the finish and decodes the PNG handed to DesignActivity.
 */
package com.evnevik.nua.app;

import static android.view.MotionEvent.*;
import static com.evnevik.nua.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import android.net.Uri;
import android.view.*;
import java.io.File;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FrameTest {
	/**
	 * ACTION_POINTER_DOWN for pointer index 1: the action index sits in the bits above
	 * ACTION_POINTER_INDEX_SHIFT.
	 */
	static final int PD = ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT;
	Uri u;
	CropActivity a;

	/**
	 * One letter per (x, y) pair: '.' for alpha under 128, 'R' when red beats blue, otherwise 'B';
	 * for example, a clear pixel then a blue one gives ".B".
	 */
	static String px(Bitmap b, int... xy) {
		String s = "";
		for (int i = 0; i < xy.length; i += 2) {
			int c = b.getPixel(xy[i], xy[i + 1]);
			s += Color.alpha(c) < 128 ? '.' : Color.red(c) > Color.blue(c) ? 'R' : 'B';
		}
		return s;
	}

	// The first x in row y where blue outweighs red: the photo's red-blue border.
	static int edge(Bitmap b, int y) {
		int x = 0;
		while (Color.blue(b.getPixel(x, y)) <= Color.red(b.getPixel(x, y))) x++;
		return x;
	}

	View start() throws Exception {
		a = Robolectric.buildActivity(CropActivity.class, new Intent().setData(u = photo(300, 400))).setup().get();
		return ((ViewGroup) a.findViewById(R.id.frameback)).getChildAt(0);
	}

	Intent click(int id) {
		a.findViewById(id).performClick();
		// Both crop and back finish CropActivity when they start the next screen.
		assertTrue(a.isFinishing());
		return shadowOf(a).getNextStartedActivity();
	}

	Bitmap next() throws Exception {
		a.findViewById(R.id.btn_next).performClick();
		waitFor(() -> a.isFinishing());
		Intent n = shadowOf(a).getNextStartedActivity();
		String p = new File(a.getFilesDir(), "EvneVik/evnevik1.png").getPath();
		assertEquals(DesignActivity.class.getName(), n.getComponent().getClassName());
		// The data is the file path string itself.
		assertEquals(p, n.getData().toString());
		return BitmapFactory.decodeFile(p);
	}

	// Pick asks the gallery; a cancel stays, a picked Uri opens CropActivity.
	@Test
	public void pick() {
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		m.findViewById(R.id.btn_pick).performClick();
		ShadowActivity s = shadowOf(m);
		Intent p = s.getNextStartedActivityForResult().intent;
		assertSame(p, s.getNextStartedActivity());
		assertEquals(Intent.ACTION_PICK, p.getAction());
		assertEquals(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, p.getData());
		// A cancelled result starts nothing.
		s.receiveResult(p, Activity.RESULT_CANCELED, null);
		assertNull(s.getNextStartedActivity());
		Uri u = Uri.parse("content://media/external/images/media/7");
		s.receiveResult(p, Activity.RESULT_OK, new Intent().setData(u));
		Intent c = s.getNextStartedActivity();
		assertEquals(CropActivity.class.getName(), c.getComponent().getClassName());
		assertEquals(u, c.getData());
	}

	// A dragged photo saves its framed part; crop and back buttons.
	@Test
	public void frame() throws Exception {
		View v = start();
		// A one-finger drag of +100 px in x pushes the photo right and leaves a clear strip at the
		// left edge of the output.
		touch(v, ACTION_DOWN, 100, 200);
		touch(v, ACTION_MOVE, 150, 210);
		touch(v, ACTION_MOVE, 200, 200);
		touch(v, ACTION_UP, 200, 200);
		// Drawn on the UI thread only; a photo with no orientation is not turned, so its border stays upright.
		Set<Thread> d = drawers(a.findViewById(R.id.frameback));
		Bitmap b = next();
		assertEquals(Collections.singleton(Thread.currentThread()), d);
		assertEquals(".RRB", px(b, 20, 130, 100, 130, 200, 130, 250, 130));
		assertEquals(edge(b, 0), edge(b, b.getHeight() - 1));
		start();
		Intent n = click(R.id.crop_btn_crop);
		assertEquals(Crop_Activity.class.getName(), n.getComponent().getClassName());
		assertEquals(u, n.getData());
		start();
		assertEquals(MainActivity.class.getName(), click(R.id.btn_back).getComponent().getClassName());
	}

	// Two fingers: spreading scales the photo up, turning clockwise turns it clockwise.
	@Test
	public void pinchTurn() throws Exception {
		View v = start();
		// One finger first drags the photo 100 px right; a new DOWN then starts a fresh gesture
		// for the pinch.
		touch(v, ACTION_DOWN, 100, 240);
		touch(v, ACTION_MOVE, 200, 240);
		touch(v, ACTION_DOWN, 100, 240);
		touch(v, PD, 100, 240, 200, 240);
		// The fingers go from 100 to 200 px apart, which doubles the scale, so the photo covers
		// the left edge again and x 20 reads red.
		touch(v, ACTION_MOVE, 50, 240, 250, 240);
		assertEquals("RRB", px(next(), 20, 130, 200, 130, 250, 130));
		v = start();
		// The second finger swings round the first from (260,200) through (231,271) to (160,300),
		// about 100 px away each time: a 90° clockwise turn with no scale change.
		touch(v, ACTION_DOWN, 160, 200);
		touch(v, PD, 160, 200, 260, 200);
		touch(v, ACTION_MOVE, 160, 200, 231, 271);
		touch(v, ACTION_MOVE, 160, 200, 160, 300);
		// After the quarter turn, the red that was on the left is on top and the blue is below.
		assertEquals("RB", px(next(), 160, 60, 100, 230));
	}
}
