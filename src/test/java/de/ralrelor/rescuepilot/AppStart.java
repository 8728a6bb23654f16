/*
 * Builds the activity named by the activity system property, optionally clicks the view named by
 * the click property, then prints the view tree and saves a PNG of the window. The main looper is
 * idled after setup and after the click, so posted and delayed work has run before the tree is
 * read.
 */
package de.ralrelor.rescuepilot;

import android.app.Activity;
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
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, its host here (Surefire's default run skips this class):
 * mvn -q test -Dtest=AppStart -Dactivity=LevelSelectActivity [-Dclick=btn_upgrades]
 * It prints the view tree and writes target/screens/&lt;Activity&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class AppStart {

	@Test
	public void start() throws Exception {
		// Defaults to MainMenuActivity; the name is relative to the app package.
		String name = System.getProperty("activity", "MainMenuActivity");
		// asSubclass fails with ClassCastException for a class that is not an Activity.
		Class<? extends Activity> cls = Class.forName("de.ralrelor.rescuepilot." + name).asSubclass(Activity.class);
		// setup() takes the activity through create, start and resume and makes it visible.
		Activity activity = Robolectric.buildActivity(cls).setup().get();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		String click = System.getProperty("click");
		if (click != null && !click.isEmpty()) {
			// The click name is a view id resource name, looked up in the app's own package.
			int id = activity.getResources().getIdentifier(click, "id", activity.getPackageName());
			activity.findViewById(id).performClick();
			shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		}
		View root = activity.getWindow().getDecorView();
		print(root, "");
		// createBitmap rejects a zero size, so a window without layout still yields a 1x1 image.
		int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		// mkdirs creates target/screens and any missing parents, and does nothing when it exists.
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			// PNG is lossless, so the quality 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen written to target/screens/" + name + ".png");
	}

	private static void print(View v, String indent) {
		String id = "";
		if (v.getId() != View.NO_ID) {
			try {
				// Ids without a resource entry throw Resources.NotFoundException, a
				// RuntimeException; the numeric id is printed instead.
				id = " #" + v.getResources().getResourceEntryName(v.getId());
			} catch (RuntimeException e) {
				id = " #" + v.getId();
			}
		}
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		String shown = v.getVisibility() == View.VISIBLE ? "" : " (hidden)";
		// One line per view: class, #id, quoted text for TextViews, (hidden) when not VISIBLE, and
		// [left,top widthxheight] relative to the parent.
		System.out.println(indent + v.getClass().getSimpleName() + id + text + shown + " [" + v.getLeft() + ","
				+ v.getTop() + " " + v.getWidth() + "x" + v.getHeight() + "]");
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				// Children get two more spaces, so the indentation mirrors the depth in the tree.
				print(g.getChildAt(i), indent + "  ");
			}
		}
	}
}
