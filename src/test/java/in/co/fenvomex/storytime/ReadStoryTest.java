/*
 * Checks the reader against the free story's four pages and FOX's three, with every clip lasting
 * 1000 ms. It covers narrated page turns, swipes, the end panel, the hanging menu and help, and
 * pause and resume of the background and narration players. It also covers reading from storage
 * and back navigation. wait() advances the main looper's clock, so delayed posts run without real
 * time passing.
 */
package in.co.fenvomex.storytime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer.State;

public class ReadStoryTest extends AppTest {

	/** The reader, opened from Main's Read Now with Read it myself (voice off) or Read to me. */
	ReadStory reader(boolean voice) {
		return click(click(launch(), R.id.imgReadNow), voice ? R.id.readtome : R.id.readmyself);
	}

	static void wait(int millis) {
		// idleFor moves the looper's clock ahead and runs every post that falls due within that
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static State state(MediaPlayer player) {
		return shadowOf(player).getState();
	}

	static void swipe(ReadStory reader, float fromX, float toX) {
		// A touch goes down at fromX and lifts at toX 50 ms later, with y fixed at 100; right to
		// left turns forward, left to right turns back.
		reader.viewFlow.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		reader.viewFlow.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	static void tap(ReadStory reader, int id) {
		reader.findViewById(id).performClick();
	}

	@Test
	public void readToMeNarratesEachPageTurnsItAndEndsWithTheEndPanel() {
		ReadStory reader = reader(true);
		// The free story has four pages; FOX, laid out from the server data, has three.
		assertEquals(4, reader.pgcnt);
		assertTrue(((ImageView) reader.viewFlow.getChildAt(0)).getDrawable() != null);
		assertEquals(State.STARTED, state(reader.bgplayer));
		// Page 0 turns between 1400 and 1500 ms after opening, and these two waits pin that
		// moment.
		wait(1400);
		assertEquals(0, reader.viewFlow.mCurrentScreen);
		wait(100);
		assertEquals(1, reader.viewFlow.mCurrentScreen);
		assertTrue(reader.player.isPlaying());
		// Each later page is reached 1000 ms after the one before, one clip's length.
		wait(1000);
		assertEquals(2, reader.viewFlow.mCurrentScreen);
		wait(1000);
		assertEquals(3, reader.viewFlow.mCurrentScreen);
		// The end panel comes up 700 to 800 ms after the last page is reached; it hides the
		// controls and stops the background music.
		wait(700);
		assertFalse(shown(reader.findViewById(R.id.relendhanging)));
		wait(100);
		assertTrue(shown(reader.findViewById(R.id.relendhanging)));
		assertFalse(shown(reader.findViewById(R.id.controls)));
		assertEquals(State.STOPPED, state(reader.bgplayer));
	}

	@Test
	public void readItMyselfTurnsPagesBySwipeAndLeavingTheLastPageInTimeCancelsTheEndPanel() {
		ReadStory reader = reader(false);
		// With the voice off nothing narrates, so no page turns by itself.
		wait(3000);
		assertEquals(0, reader.viewFlow.mCurrentScreen);
		assertFalse(reader.player.isPlaying());
		swipe(reader, 300, 20);
		assertEquals(1, reader.viewFlow.mCurrentScreen);
		swipe(reader, 20, 300);
		assertEquals(0, reader.viewFlow.mCurrentScreen);
		// A 2-pixel move is too short to count as a swipe.
		swipe(reader, 100, 98);
		assertEquals(0, reader.viewFlow.mCurrentScreen);
		// snapToScreen jumps straight to the last page, which starts the end panel's delay.
		reader.viewFlow.snapToScreen(3);
		wait(500);
		// Leaving the last page within that delay cancels the panel, which is still hidden a
		// second later.
		swipe(reader, 20, 300);
		wait(1000);
		assertFalse(shown(reader.findViewById(R.id.relendhanging)));
		swipe(reader, 300, 20);
		// Staying 800 ms brings the panel up; swiping back off the last page hides it and shows
		// the controls again.
		wait(800);
		assertTrue(shown(reader.findViewById(R.id.relendhanging)));
		swipe(reader, 20, 300);
		assertFalse(shown(reader.findViewById(R.id.relendhanging)));
		assertTrue(shown(reader.findViewById(R.id.controls)));
	}

	@Test
	public void theHangingMenuStopsThePlayersAndItsButtonsWork() {
		ReadStory reader = reader(true);
		wait(1500);
		// Opening the hanging menu stops the music and pauses narration, and the page does not
		// turn while the menu is up.
		tap(reader, R.id.controls);
		assertTrue(shown(reader.findViewById(R.id.relhanging)));
		assertEquals(State.STOPPED, state(reader.bgplayer));
		assertFalse(reader.player.isPlaying());
		wait(3000);
		assertEquals(1, reader.viewFlow.mCurrentScreen);
		tap(reader, R.id.closehangingmenu);
		assertFalse(shown(reader.findViewById(R.id.relhanging)));
		assertEquals(State.STARTED, state(reader.bgplayer));
		assertTrue(reader.player.isPlaying());

		tap(reader, R.id.controls);
		tap(reader, R.id.voice);
		// The voice button turns narration off and then shows the image for turning it back on.
		assertEquals("OFF", GlobalValues.historyVoice);
		assertEquals(R.drawable.voice_on, MainTest.imageOf((ImageView) reader.findViewById(R.id.voice)));
		// With narration off, the page waits for the reader instead of turning.
		wait(3000);
		assertEquals(1, reader.viewFlow.mCurrentScreen);
		tap(reader, R.id.controls);
		tap(reader, R.id.voice);
		assertEquals("ON", GlobalValues.historyVoice);
		assertTrue(reader.player.isPlaying());

		tap(reader, R.id.controls);
		tap(reader, R.id.help);
		assertTrue(shown(reader.findViewById(R.id.relativeHelp)));
		assertEquals(R.drawable.help_screen, MainTest.imageOf((ImageView) reader.findViewById(R.id.help_screen)));
		tap(reader, R.id.rightbtn);
		// The help's right button returns to the hanging menu.
		assertFalse(shown(reader.findViewById(R.id.relativeHelp)));
		assertTrue(shown(reader.findViewById(R.id.relhanging)));
		tap(reader, R.id.changestory);
		assertEquals(MyBooks.class.getName(), started(reader).getComponent().getClassName());
		// Change story opens My Books and closes the reader.
		assertTrue(reader.isFinishing());

		reader = reader(false);
		tap(reader, R.id.controls);
		tap(reader, R.id.home1);
		assertEquals(Main.class.getName(), started(reader).getComponent().getClassName());
	}

	@Test
	@Config(qualifiers = "w1024dp-h600dp")
	public void theHelpScreenTakesTheGalaxyImagesAt1024() {
		ReadStory reader = reader(false);
		tap(reader, R.id.controls);
		tap(reader, R.id.help);
		assertEquals(R.drawable.help_screen_galaxytab, MainTest.imageOf((ImageView) reader.findViewById(R.id.help_screen)));
		// At 1024 wide both the help picture and its button take the Galaxy images.
		assertEquals(R.drawable.help_screen_btn_galaxytab, MainTest.imageOf((ImageView) reader.findViewById(R.id.rightbtn)));
	}

	@Test
	public void theEndPanelReplaysGoesHomeChangesStoryOrCloses() {
		int[] buttons = { R.id.replay, R.id.endhome, R.id.endchangestory };
		Class<?>[] screens = { ReadStory.class, Main.class, MyBooks.class };
		for (int i = 0; i < buttons.length; i++) {
			ReadStory reader = reader(true);
			reader.viewFlow.snapToScreen(3);
			// 800 ms on the last page brings up the end panel, whose buttons are pressed in turn.
			wait(800);
			tap(reader, buttons[i]);
			Intent intent = started(reader);
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			if (i == 0) {
				assertEquals(FREE, intent.getStringExtra("com.storytime.storyid"));
				// Replay restarts the reader on the same story with the voice as it was.
				assertEquals("ON", intent.getStringExtra("com.storytime.voiceflag"));
			}
		}
		ReadStory reader = reader(false);
		reader.viewFlow.snapToScreen(3);
		// On the last page the controls button brings up the end panel straight away.
		tap(reader, R.id.controls);
		assertTrue(shown(reader.findViewById(R.id.relendhanging)));
		tap(reader, R.id.closeendimage);
		assertFalse(shown(reader.findViewById(R.id.relendhanging)));
		assertTrue(shown(reader.findViewById(R.id.controls)));
		// Closing the end panel brings back the controls and restarts the music.
		assertEquals(State.STARTED, state(reader.bgplayer));
	}

	@Test
	public void aDownloadedStoryIsReadFromStorageWithOrWithoutAudioAndOneWithoutImagesIsCorrupted() throws Exception {
		layOut(FOX);
		prefs().edit().putString("defaultStory", FOX).commit();
		ReadStory reader = reader(true);
		// FOX's three laid-out pages are read from the device despite the prefix in front of them.
		assertEquals(3, reader.pgcnt);
		assertTrue(((ImageView) reader.viewFlow.getChildAt(0)).getDrawable() != null);
		wait(1500);
		assertEquals(1, reader.viewFlow.mCurrentScreen);
		assertTrue(reader.player.isPlaying());

		// Without the audio folder, the story still turns from page 0 by 1500 ms.
		MyBooks.deleteNon_EmptyDir(new File(storyDir(FOX), "audio"));
		Intent intent = new Intent(app, ReadStory.class).putExtra("com.storytime.storyid", FOX)
				.putExtra("com.storytime.voiceflag", "ON");
		reader = Robolectric.buildActivity(ReadStory.class, intent).setup().get();
		wait(1500);
		assertEquals(1, reader.viewFlow.mCurrentScreen);

		// Without the page folder there is nothing to show, so the reader reports the story
		// corrupted, and the neutral button goes to Main.
		MyBooks.deleteNon_EmptyDir(new File(storyDir(FOX), "android_images"));
		reader = Robolectric.buildActivity(ReadStory.class, intent).setup().get();
		assertTrue(message(dialog()).contains("corrupted"));
		answer(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(Main.class.getName(), started(reader).getComponent().getClassName());
	}

	@Test
	public void pauseStopsBothPlayersAndResumeStartsThemAgain() {
		ReadNow readNow = click(launch(), R.id.imgReadNow);
		readNow.findViewById(R.id.readtome).performClick();
		// The reader is built from the started intent directly, to keep the controller that drives
		// pause and resume.
		ActivityController<ReadStory> controller = Robolectric.buildActivity(ReadStory.class, started(readNow)).setup();
		ReadStory reader = controller.get();
		wait(1500);
		controller.pause();
		assertEquals(State.STOPPED, state(reader.bgplayer));
		assertEquals(State.STOPPED, state(reader.player));
		controller.resume();
		assertEquals(State.STARTED, state(reader.bgplayer));
		assertEquals(State.STARTED, state(reader.player));
	}

	@Test
	public void backFollowsTheHistory() throws Exception {
		layOut(FOX);
		prefs().edit().putString("defaultStory", FOX).commit();
		String[] below = { "MyBooks", "ReadNow", "MoreBooks", "Main" };
		Class<?>[] screens = { MyBooks.class, ReadNow.class, MoreBooks.class, Main.class };
		for (int i = 0; i < below.length; i++) {
			ReadStory reader = reader(false);
			// Inserting at size - 1 puts the entry just below ReadStory at the top of history, so
			// back starts it; going back to Read Now passes the default story.
			GlobalValues.history.add(GlobalValues.history.size() - 1, below[i]);
			reader.onBackPressed();
			Intent intent = started(reader);
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			if (i == 1)
				assertEquals(FOX, intent.getStringExtra("com.storytime.storyid"));
		}
	}
}
