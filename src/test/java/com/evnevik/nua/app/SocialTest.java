package com.evnevik.nua.app;

import static com.evnevik.nua.app.R.id.*;
import static com.evnevik.nua.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.widget.ImageView;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SocialTest {
	static Bitmap thumb(Activity a) { return ((BitmapDrawable) ((ImageView) a.findViewById(imgs_userthumb)).getDrawable()).getBitmap(); }

	@Test // sign-in fetches and caches the picture, share returns OK; the cache skips the fetch; logout; offline
	public void social() throws Exception {
		whootinServer();
		Intent i = ShareTest.via(btn_fb);
		Social a = Robolectric.buildActivity(Social.class, i).setup().get();
		File c = new File(a.getFilesDir(), "facebookuserthumb.png");
		waitFor(() -> a.findViewById(btn_sshare).isEnabled());
		assertTrue(a.findViewById(btns_logout).isEnabled());
		assertEquals(0xFF000000 | "facebook".hashCode(), thumb(a).getPixel(0, 0));
		assertTrue(c.exists());
		a.findViewById(btn_sshare).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("facebook", shadowOf(a).getResultIntent().getStringExtra("provider"));
		assertNotNull(shadowOf(a).getResultIntent().getStringExtra("result"));
		assertTrue(a.isFinishing());
		Files.copy(new File(photo(4, 4).getPath()).toPath(), c.toPath(), StandardCopyOption.REPLACE_EXISTING);
		long n = c.length();
		Social b = Robolectric.buildActivity(Social.class, i).setup().get();
		assertTrue(b.findViewById(btn_sshare).isEnabled());
		Thread.sleep(300);
		waitFor(() -> true);
		assertEquals(4, thumb(b).getWidth());
		assertEquals(n, c.length());
		b.findViewById(btns_logout).performClick();
		assertFalse(c.exists());
		assertTrue(b.isFinishing());
		shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		Social d = Robolectric.buildActivity(Social.class, i).setup().get();
		assertEquals("NO Internet Connection", ShadowToast.getTextOfLatestToast().trim());
		assertFalse(d.findViewById(btn_sshare).isEnabled());
	}
}
