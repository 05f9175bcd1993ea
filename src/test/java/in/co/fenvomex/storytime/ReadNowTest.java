/*
 * Checks Read Now for the default story: its background by screen width, and the two reading
 * buttons that open ReadStory with the voice off or on. It also covers the hanging menu, a story
 * whose first page is missing, and back navigation by history.
 */
package in.co.fenvomex.storytime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class ReadNowTest extends AppTest {

	static Bitmap background(ReadNow readNow) {
		return ((BitmapDrawable) readNow.findViewById(R.id.linearReadNowBg).getBackground()).getBitmap();
	}

	@Test
	public void readNowShowsTheFreeStoryAndOpensTheReaderWithTheVoiceOffOrOn() {
		ReadNow readNow = click(launch(), R.id.imgReadNow);
		// The free story's background is 320 wide at phone width.
		assertEquals(320, background(readNow).getWidth());
		// Opening Read Now puts it on history after Main.
		assertEquals(Arrays.asList("Main", "ReadNow"), GlobalValues.history);

		String[] buttons = { "OFF", "ON" };
		int[] ids = { R.id.readmyself, R.id.readtome };
		for (int i = 0; i < ids.length; i++) {
			readNow = click(launch(), R.id.imgReadNow);
			readNow.findViewById(ids[i]).performClick();
			Intent intent = started(readNow);
			assertEquals(ReadStory.class.getName(), intent.getComponent().getClassName());
			assertEquals(FREE, intent.getStringExtra("com.storytime.storyid"));
			// Read it myself sends OFF and Read to me sends ON, and the choice is also kept in
			// historyVoice.
			assertEquals(buttons[i], intent.getStringExtra("com.storytime.voiceflag"));
			assertEquals(buttons[i], GlobalValues.historyVoice);
		}
		Main home = click(click(launch(), R.id.imgReadNow), R.id.home);
		// The Main started by the home button stays open.
		assertFalse(home.isFinishing());
	}

	@Test
	public void infoCloseAndTheMenuKeyShowAndHideTheHangingMenu() {
		ReadNow readNow = click(launch(), R.id.imgReadNow);
		assertFalse(shown(readNow.findViewById(R.id.relativehanging)));
		readNow.findViewById(R.id.info).performClick();
		assertTrue(shown(readNow.findViewById(R.id.relativehanging)));
		assertFalse(shown(readNow.findViewById(R.id.info)));
		readNow.findViewById(R.id.closeimage).performClick();
		assertFalse(shown(readNow.findViewById(R.id.relativehanging)));
		assertTrue(shown(readNow.findViewById(R.id.info)));
		// A full menu key press, down then up, opens the hanging menu as the info button does.
		readNow.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		readNow.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertTrue(shown(readNow.findViewById(R.id.relativehanging)));
		assertFalse(shown(readNow.findViewById(R.id.info)));
	}

	@Test
	@Config(qualifiers = "w1024dp-h600dp")
	public void aDownloadedStoryShowsItsFirstGalaxyPageBehindThePrefix() throws Exception {
		layOut(FOX);
		prefs().edit().putString("defaultStory", FOX).commit();
		Main main = launch();
		// At 1024 wide the first Galaxy page is read from the file that layOut wrote, with the
		// prefix ahead of the page's bytes, and gives a 512-wide background.
		assertEquals(512, background(click(main, R.id.imgReadNow)).getWidth());
	}

	@Test
	public void aDownloadedStoryWithoutItsFirstPageIsCorruptedAndGoesHome() {
		// FOX is the default but nothing was laid out, so its first page is missing and Read Now
		// reports the story corrupted.
		prefs().edit().putString("defaultStory", FOX).commit();
		ReadNow readNow = click(launch(), R.id.imgReadNow);
		assertTrue(message(dialog()).contains("corrupted"));
		// The neutral button closes Read Now and starts Main.
		answer(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(readNow.isFinishing());
		assertEquals(Main.class.getName(), started(readNow).getComponent().getClassName());
	}

	@Test
	public void backFollowsTheHistory() throws Exception {
		prefs().edit().putString("defaultStory", FOX).commit();
		// ON is set so that the ReadStory intent's voice flag can be checked below.
		GlobalValues.historyVoice = "ON";
		String[] below = { "ReadStory", "MyBooks", "MoreBooks", "Main" };
		Class<?>[] screens = { ReadStory.class, MyBooks.class, MoreBooks.class, Main.class };
		layOut(FOX);
		for (int i = 0; i < below.length; i++) {
			ReadNow readNow = click(launch(), R.id.imgReadNow);
			GlobalValues.history.add(1, below[i]);
			readNow.onBackPressed();
			Intent intent = started(readNow);
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			if (i == 0) {
				// Going back to ReadStory carries the default story and historyVoice's setting.
				assertEquals(FOX, intent.getStringExtra("com.storytime.storyid"));
				assertEquals("ON", intent.getStringExtra("com.storytime.voiceflag"));
			}
		}
		GlobalValues.history.clear();
		ReadNow readNow = click(launch(), R.id.imgReadNow);
		// With Read Now alone in history, back has nothing below it and starts Main.
		GlobalValues.history.clear();
		GlobalValues.history.push("ReadNow");
		readNow.onBackPressed();
		assertEquals(Main.class.getName(), started(readNow).getComponent().getClassName());
	}
}
