/*
 * Resolves the class named by the intent's component, builds it with Robolectric, and reads the
 * window only after `system.run()`. The print and the picture therefore reflect what that call
 * drives, including content fetched from `MediaHost`, which is started first. `print` walks the
 * view tree depth first and skips every subtree that is not visible. The PNG is drawn from the
 * decor view at the size the qualifier in `@Config` gives it.
 */
package com.dralerio.lagureggaejawa;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts one screen as Android's launcher would, with the media host running, prints the texts it shows and saves
 * a picture of it as target/SCREEN.png. Not part of the test run: `mvn test -Dtest=Launcher -Dscreen=Audio600838`.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	@Test
	public void launch() throws Exception {
		MediaHost.start();
		AndroidSystem system = new AndroidSystem();
		// Without `-Dscreen`, the class name at the next line becomes
		// `com.dralerio.lagureggaejawa.Audio600837`. A name with no such class makes
		// `Class.forName` throw, and `asSubclass` throws if the class is not an `Activity`.
		String screen = System.getProperty("screen", "Audio600837");
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(system.app, "com.dralerio.lagureggaejawa." + screen);
		Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup().get();
		system.run();
		View window = activity.getWindow().getDecorView();
		System.out.println("== " + screen + ": " + activity.getTitle());
		print(window);
		// The bitmap takes the decor view's laid-out size, so it must follow `setup()`. A zero
		// width or height makes `createBitmap` throw.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		File png = new File("target", screen + ".png");
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality argument of 100 has no effect here.
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== saved " + png.getAbsolutePath());
	}

	private static void print(View view) {
		// Returning on `INVISIBLE` or `GONE` also hides every descendant's text, even a child
		// whose own visibility is `VISIBLE`.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			// Children print in index order after their parent, giving a pre-order listing of the
			// screen's texts.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
