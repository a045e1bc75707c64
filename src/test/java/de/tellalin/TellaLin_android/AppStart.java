package de.tellalin.TellaLin_android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part of a phone. Runs the server stand-in on this machine, points the app
 * at it, launches the manifest's MAIN/LAUNCHER activity and follows the screens that the app opens itself;
 * prints each screen's visible texts and saves a PNG of it under target/start/.
 * Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		StandInServer server = StandInServer.start(Files.createTempDirectory("standin").toFile());
		try {
			File out = new File("target/start");
			out.mkdirs();
			Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
					.queryIntentActivities(intent, 0);
			intent.setClassName(launchers.get(0).activityInfo.packageName, launchers.get(0).activityInfo.name);
			for (int n = 1; intent != null && n <= 5; n++) {
				Activity activity = Robolectric.buildActivity(
						Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
						.setup().get();
				String name = activity.getClass().getSimpleName();
				System.out.println("== Screen " + n + ": " + name + (activity.isFinishing() ? " (finishing)" : ""));
				View root = activity.getWindow().getDecorView();
				printTexts(root);
				File png = new File(out, n + "-" + name + ".png");
				savePng(root, png);
				System.out.println("   picture: " + png.getPath());
				// the screen the app opens next; requests to the system (no component) are only named
				intent = shadowOf(activity).getNextStartedActivity();
				while (intent != null && intent.getComponent() == null) {
					System.out.println("   asks the system: " + intent.getAction());
					intent = shadowOf(activity).getNextStartedActivity();
				}
			}
		} finally {
			server.stop();
		}
	}

	static void printTexts(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			String text = t.getText().toString();
			if (text.isEmpty() && t instanceof EditText && t.getHint() != null)
				text = "[" + t.getHint() + "]";
			if (!text.isEmpty())
				System.out.println("   " + text.replace('\n', ' '));
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i));
	}

	static void savePng(View root, File file) throws Exception {
		int w = 1080, h = 1920;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream os = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
	}
}
