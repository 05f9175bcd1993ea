/*
 * Launches the app, walks the home screen's view tree depth first and prints each shown
 * ImageView's entry name along with the image it holds.
 */
package in.co.fenvomex.storytime;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;

/**
 * The start (not one of the tests): runs the app under Robolectric, its host, from Main's launcher
 * intent, and prints what the home screen shows. mvn test -Dtest=StartMain
 */
public class StartMain extends AppTest {

	@Test
	public void start() {
		System.out.println("Story Time, home screen:");
		print(launch().getWindow().getDecorView());
	}

	private void print(View view) {
		// Groups are only descended, never printed; views with no id (NO_ID is -1) are skipped,
		// since they have no resource entry name to print.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
		else if (view instanceof ImageView && view.getId() > 0 && shown(view))
			System.out.println("  " + app.getResources().getResourceEntryName(view.getId()) + ": "
					+ app.getResources().getResourceEntryName(MainTest.imageOf((ImageView) view)));
	}
}
