/*
 * Checks what Main does on launch and from its buttons: it seeds the free story into the prefs,
 * cuts history back to Main, starts each screen, and picks the phone or Galaxy images by screen
 * width.
 */
package in.co.fenvomex.storytime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class MainTest extends AppTest {

	@Test
	public void firstRunAndAnEmptiedListSeedTheFreeStory() {
		launch();
		assertEquals(FREE, prefs().getString("mystories", null));
		assertEquals(GlobalValues.freeStoryTitle, prefs().getString(FREE + "_title", null));
		assertEquals(GlobalValues.freeStoryDesc, prefs().getString(FREE + "_desc", null));
		assertEquals(FREE, prefs().getString("defaultStory", null));

		// Emptying the list and dropping the title makes the next launch seed both again, while
		// the default story, still set, stays FOX.
		prefs().edit().putString("mystories", "").remove(FREE + "_title").putString("defaultStory", FOX).commit();
		launch();
		assertEquals(FREE, prefs().getString("mystories", null));
		assertEquals(GlobalValues.freeStoryTitle, prefs().getString(FREE + "_title", null));
		assertEquals(FOX, prefs().getString("defaultStory", null));
	}

	@Test
	public void eachButtonOpensItsScreenWithHistoryStartingAtMain() {
		int[] buttons = { R.id.imgMybooks, R.id.imgMorebooks, R.id.imgReadNow, R.id.imgfreeBook };
		Class<?>[] screens = { MyBooks.class, MoreBooks.class, ReadNow.class, MoreBooks.class };
		for (int i = 0; i < buttons.length; i++) {
			// A stale entry is pushed first to show that launching Main cuts history back to Main
			// alone.
			GlobalValues.history.push("ReadNow");
			Main main = launch();
			main.findViewById(buttons[i]).performClick();
			Intent intent = started(main);
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			assertEquals(Arrays.asList("Main"), GlobalValues.history);
			assertTrue(main.isFinishing());
			if (buttons[i] == R.id.imgReadNow)
				assertEquals(FREE, intent.getStringExtra("com.storytime.storyid"));
		}
	}

	@Test
	public void phoneWidthTakesTheStandardLayout() {
		Main main = launch();
		// With no qualifiers the screen is 320 wide, which takes the standard images; the 1024
		// qualifier in the next test takes the Galaxy ones.
		assertEquals(320, GlobalValues.width);
		assertEquals(R.drawable.free_stories, imageOf((ImageView) main.findViewById(R.id.imgfreeBook)));
	}

	@Test
	@Config(qualifiers = "w1024dp-h600dp")
	public void width1024TakesTheGalaxyLayout() {
		Main main = launch();
		assertEquals(1024, GlobalValues.width);
		assertEquals(R.drawable.free_stories_galaxy, imageOf((ImageView) main.findViewById(R.id.imgfreeBook)));
	}

	static int imageOf(ImageView view) {
		// Returns the resource id the drawable was loaded from, which tells which image the view
		// shows.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}
}
