/*
 * Robolectric tests for Crop_Activity, started on a 300x400 test photo. start() rebuilds the
 * screen and caches the second_Crop container, which the other helpers read. click() waits until
 * that container has the expected children and its first child is laid out. state() checks the
 * flipper page, which of Scale and Crop is enabled, and the child count, all as one state number.
 * next() presses Next and checks the DesignActivity launch before decoding the saved PNG.
 */
package com.evnevik.nua.app;

import static android.view.MotionEvent.*;
import static com.evnevik.nua.app.FrameTest.*;
import static com.evnevik.nua.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.*;
import android.net.Uri;
import android.view.*;
import android.widget.ViewFlipper;
import com.edmodo.cropper.CropImageView;
import com.evnevik.nua.app.utils.SandboxView;
import java.io.File;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class CropTest {
	Crop_Activity a;
	Uri u;
	ViewGroup sc;

	void start() throws Exception {
		a = Robolectric.buildActivity(Crop_Activity.class, new Intent().setData(u = photo(300, 400))).setup().get();
		sc = a.findViewById(R.id.second_Crop);
	}

	View f(int id) {
		return a.findViewById(id);
	}

	void click(int id, int kids) throws Exception {
		f(id).performClick();
		// Polls instead of asserting at once, so the check still holds if the view is added or
		// measured later; a width of 0 means it has not been laid out yet.
		waitFor(() -> sc.getChildCount() == kids && sc.getChildAt(0).getWidth() > 0);
	}

	void state(int s) {
		assertEquals(s, ((ViewFlipper) f(R.id.cropviewFlipper1)).getDisplayedChild());
		assertEquals(s == 0, f(R.id.crop_btn_scalew).isEnabled());
		assertEquals(s == 1, f(R.id.crop_btn_cropw).isEnabled());
		// State 0 has one child in second_Crop; state 1 adds the SandboxView as a second child.
		assertEquals(s + 1, sc.getChildCount());
	}

	Bitmap next() throws Exception {
		f(R.id.crop_btn_next).performClick();
		waitFor(() -> a.isFinishing());
		Intent n = shadowOf(a).getNextStartedActivity();
		String p = new File(a.getFilesDir(), "EvneVik/evnevik1.png").getPath();
		assertEquals(DesignActivity.class.getName(), n.getComponent().getClassName());
		// The data is the plain file path, so its toString equals getPath.
		assertEquals(p, n.getData().toString());
		assertTrue((n.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		return BitmapFactory.decodeFile(p);
	}

	// Next centres the crop on a 320x470 canvas; in state 1 it saves the scale view, drawn on the UI thread.
	@Test
	public void save() throws Exception {
		start();
		state(0);
		Bitmap k = ((CropImageView) f(R.id.CropImageView)).getCroppedImage();
		// The red-blue border sits at the same x in the top and bottom rows, so the crop came out
		// upright.
		assertEquals(edge(k, 0), edge(k, k.getHeight() - 1));
		Bitmap b = next();
		// Only the area is compared, so either orientation of the 320x470 canvas passes.
		assertEquals(320 * 470, b.getWidth() * b.getHeight());
		// In px, '.' means clear, 'R' red and 'B' blue; the points at x 20 and 300 and at y 40 and
		// 430 are clear, so the crop sits centred with empty space around it.
		assertEquals("..RB..", px(b, 20, 235, 160, 40, 100, 235, 220, 235, 300, 235, 160, 430));
		start();
		click(R.id.crop_btn_scalew, 2);
		int w = sc.getWidth(), h = sc.getHeight();
		Set<Thread> d = drawers(sc);
		b = next();
		assertEquals(Collections.singleton(Thread.currentThread()), d);
		// In state 1 the saved image has exactly the scale view's size.
		assertEquals(w + "x" + h, b.getWidth() + "x" + b.getHeight());
		assertEquals(".RB.", px(b, 10, h / 2, 100, h / 2, 220, h / 2, 310, h / 2));
	}

	// Scale, a pinch, Crop: the scaled view is the new source; back restores, then leaves.
	@Test
	public void scaleCropBack() throws Exception {
		start();
		CropImageView c = a.findViewById(R.id.CropImageView);
		click(R.id.crop_btn_scalew, 2);
		state(1);
		View v = sc.getChildAt(0);
		assertTrue(v instanceof SandboxView);
		// The two fingers start 200√2 px apart on a diagonal and move to 100√2 apart along the
		// same line, so the scale halves and the angle does not change.
		touch(v, ACTION_DOWN, 60, 100);
		touch(v, ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT, 60, 100, 260, 300);
		touch(v, ACTION_MOVE, 110, 150, 210, 250);
		click(R.id.crop_btn_cropw, 1);
		state(0);
		// After cropping the shrunken view, row 150 shows red and blue between clear margins.
		assertEquals(".RB.", px(c.getCroppedImage(), 20, 150, 100, 150, 160, 150, 240, 150));
		click(R.id.crop_btn_scalew, 2);
		// Opening Scale a second time shows second_frame.
		assertEquals(View.VISIBLE, f(R.id.second_frame).getVisibility());
		// Back in state 1 drops the scale view and restores the crop source from before the pinch,
		// so x 20 is red again with no margin.
		click(R.id.crop_btn_back, 1);
		state(0);
		assertEquals("RB", px(c.getCroppedImage(), 20, 150, 220, 150));
		// Back in state 0 leaves the screen and reopens CropActivity with the original photo Uri.
		f(R.id.crop_btn_back).performClick();
		Intent n = shadowOf(a).getNextStartedActivity();
		assertEquals(CropActivity.class.getName(), n.getComponent().getClassName());
		assertEquals(u, n.getData());
		assertTrue(a.isFinishing());
	}
}
