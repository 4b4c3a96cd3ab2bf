/*
 * Runs WelcomeScreen under Robolectric against a chosen server, waits for its startup work, then
 * prints the window's texts and renders the window to a PNG. The server URLs and the package
 * signature are set first, before the activity is built. After that the main looper is pumped so
 * queued work can run. Only then is the decor view read and drawn.
 */
package cz.velsazo;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import cz.velsazo.screen.WelcomeScreen;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android's launcher would, with Robolectric as the host: WelcomeScreen against
 * the server at -Dvelsazo.server (default http://127.0.0.1:8080/). Prints the texts that the window
 * shows and saves a picture of it as target/start.png. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void launch() throws Exception {
		String web = System.getProperty("velsazo.server", "http://127.0.0.1:8080/").replaceAll("/*$", "");
		C.API_URL = web + "/api/";
		C.WEB_URL = web + "/";
		C.WEB_URL1 = web;
		C.UPLOAD_URL = web + "/api/upload/index.php";

		// The host's part: an installed app has a signature, whose hash WelcomeScreen logs.
		PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
		info.signatures = new Signature[] { new Signature("0123456789abcdef") };

		WelcomeScreen screen = Robolectric.buildActivity(WelcomeScreen.class).setup().visible().get();
		// Twenty rounds of idling, with 50 ms sleeps, take about one second in all. Idle alone
		// runs only what is already queued. The sleeps let work from other threads post its
		// results to the main looper before the next round.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		View window = screen.getWindow().getDecorView();
		System.out.println("WelcomeScreen shows: " + AppTest.texts(window));

		// The decor view is measured and laid out at exactly 480×800 to match the bitmap below.
		// This gives the draw a known size.
		window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		window.layout(0, 0, 480, 800);
		Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		// The relative path resolves against the working directory, which is the module root under
		// Maven. Maven has already created target by test time.
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// The quality argument has no effect for PNG, which is lossless.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + png.getAbsolutePath());
	}
}
