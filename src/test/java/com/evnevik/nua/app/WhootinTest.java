package com.evnevik.nua.app;

import static com.evnevik.nua.app.R.id.*;
import static com.evnevik.nua.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ViewFlipper;
import java.io.File;
import java.net.URL;
import java.util.Scanner;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WhootinTest {
	Whootin a;
	ViewFlipper f;
	Whootin open(Intent i) { a = Robolectric.buildActivity(Whootin.class, i).setup().get(); f = a.findViewById(viewFlipper1); return a; }
	EditText e(int id) { return a.findViewById(id); }
	boolean on(int id) { return a.findViewById(id).isEnabled(); }
	void click(int id) { a.findViewById(id).performClick(); }
	// Shares from child 0 and returns the server's posts by user u.
	JSONArray share(String u) throws Exception {
		assertTrue(on(btn_wshare));
		click(btn_wshare);
		waitFor(a::isFinishing);
		assertEquals("Image Posted sucessfully on Whootin", ShadowToast.getTextOfLatestToast().trim());
		JSONArray p = new JSONArray(new Scanner(new URL("http://127.0.0.1/posts").openStream()).useDelimiter("\\A").next()), r = new JSONArray();
		for (int k = 0; k < p.length(); k++) if (p.getJSONObject(k).getString("user").equals(u)) r.put(p.getJSONObject(k));
		assertEquals(ShareTest.snap().length(), r.getJSONObject(r.length() - 1).getLong("image_size"));
		assertTrue(r.getJSONObject(r.length() - 1).getString("status").contains("Image posted by EvneVik"));
		return r;
	}
	void signIn(String u, String p) throws Exception {
		e(edt_username1).setText(u);
		assertFalse(on(btn_signin1));
		e(edt_password1).setText(p);
		assertTrue(on(btn_signin1));
		click(btn_signin1);
	}

	@Test // sign up, taken names, wrong and right sign-in, picture, share, logout, returning user, offline
	public void whootin() throws Exception {
		whootinServer();
		Intent i = ShareTest.via(btn_whootin);
		open(i);
		assertEquals(1, f.getDisplayedChild());
		click(btn_signup);
		assertEquals(2, f.getDisplayedChild());
		String u = "u" + System.nanoTime();
		int[] ids = { edt_name, edt_susername, edts_email, edts_password };
		String[] v = { "Ann", u, u + "@x.org", "pw" };
		for (int k = 0; k < 4; k++) {
			assertFalse(on(btn_ssignup));
			e(ids[k]).setText(v[k]);
		}
		assertTrue(on(btn_ssignup));
		click(btn_ssignup);
		waitFor(() -> f.getDisplayedChild() == 1);
		assertEquals(u, e(edt_username1).getText().toString());
		click(btn_signup);
		e(edt_name).setText("Bob");
		click(btn_ssignup);
		waitFor(() -> e(edts_email).getError() != null);
		assertEquals("has already been taken", e(edts_email).getError().toString());
		assertEquals("has already been taken", e(edt_susername).getError().toString());
		click(btn_ssignin);
		signIn(u, "bad");
		waitFor(() -> e(edt_username1).getError() != null);
		assertEquals(1, f.getDisplayedChild());
		File c = new File(a.getFilesDir(), "whootinuserthumb.png");
		SharedPreferences s = a.getSharedPreferences("whootin", 0);
		for (int k = 0; k < 2; k++) {
			signIn(u, "pw");
			waitFor(() -> f.getDisplayedChild() == 0 && c.exists() && on(btn_logout));
			assertTrue(s.getString("AccessToken", "").startsWith("Bearer "));
			assertEquals(0xFF000000 | u.hashCode(), ((BitmapDrawable) ((ImageView) a.findViewById(img_userthumb)).getDrawable()).getBitmap().getPixel(0, 0));
			if (k == 0) {
				click(btn_logout);
				assertEquals(1, f.getDisplayedChild());
				assertFalse(s.contains("AccessToken") || c.exists());
			}
		}
		assertEquals(1, share(u).length());
		open(i);
		assertEquals(0, f.getDisplayedChild());
		assertEquals(2, share(u).length());
		shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		open(i);
		assertEquals("NO Internet Connection", ShadowToast.getTextOfLatestToast().trim());
		assertTrue(a.isFinishing());
	}
}
