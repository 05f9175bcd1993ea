/*
 * Exercises More Books against StoryServer, covering the catalogue rows and their buttons,
 * previews, and downloads written under the prefix. It also covers the catalogue kept in the prefs
 * for when the server is down, a download paused by a server error and then resumed, SD card
 * checks, deleting, and back navigation by history. assertDownloaded is the shared check that a
 * download finished and was recorded.
 */
package in.co.fenvomex.storytime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

public class MoreBooksTest extends AppTest {

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Each of pages 0 to 2 must be the prefix followed by the server's bytes unchanged. Both clips
	 * must be saved, and the story must be listed, made the default and no longer pending.
	 */
	void assertDownloaded(String id, String server, String folder) throws Exception {
		for (int i = 0; i < 3; i++) {
			byte[] page = Files.readAllBytes(data.resolve("Data/v1.1/" + id + "/" + server + "/" + i + ".jpg"));
			byte[] saved = Files.readAllBytes(new File(storyDir(id), folder + "/" + i + ".jpg").toPath());
			assertEquals(GlobalValues.garbageval, new String(saved, 0, 5));
			assertArrayEquals(page, java.util.Arrays.copyOfRange(saved, 5, saved.length));
		}
		assertEquals(2, new File(storyDir(id), "audio").list().length);
		assertTrue(prefs().getString("mystories", "").contains(id));
		assertEquals(id, prefs().getString("defaultStory", null));
		assertNull(prefs().getString("pendingdownload", null));
	}

	@Test
	public void moreBooksListsTheCatalogueAndDownloadsAFreeStoryIntoReadNow() throws Exception {
		MoreBooks more = moreBooks();
		// The fetched catalogue is kept under morebooksjson; the server-down test lists from it.
		assertTrue(prefs().getString("morebooksjson", "").contains(HARE));
		String[] titles = { "The Ant And The Grasshopper", "The Fox And The Grapes", "The Tortoise And The Hare" };
		String[] buttons = { "read", "download", "buy" };
		for (int i = 0; i < 3; i++) {
			assertEquals(titles[i], text(row(more, i), R.id.textheader));
			assertEquals(buttons[i], row(more, i).findViewById(R.id.btn).getTag());
			// Only row 1 shows the free tag: row 0 is the story already held, and row 2 has a
			// price.
			assertEquals(i == 1, shown(row(more, i).findViewById(R.id.freetag)));
		}
		// This is the phone size; at 1024 wide the same row shows the Galaxy size, 0.75 MB.
		assertEquals("0.62 MB", text(row(more, 1), R.id.txtdownloadvalue));
		assertEquals(" $ 0.99", text(row(more, 2), R.id.txtpricevalue));
		assertTrue(shown(row(more, 2).findViewById(R.id.linprice)));
		assertFalse(shown(row(more, 1).findViewById(R.id.linprice)));

		File preview = new File(GlobalValues.appImgPath + FOX + "/preview.jpg");
		// Previews load in the background, so the test waits for both the saved file and the
		// in-memory image.
		await(() -> preview.exists() && more.arrPreviewImg[1] != null);
		// The preview is saved without the prefix, byte for byte as the server's phone preview.
		assertEquals(Files.size(data.resolve("Data/v1.1/" + FOX + "/Preview-iPhone@2x.jpg")), preview.length());
		assertEquals(96, previewWidth(row(more, 1)));

		tap(row(more, 1), R.id.btn);
		assertEquals(ReadNow.class.getName(), awaitStarted(more).getComponent().getClassName());
		assertDownloaded(FOX, "iPhone@2x", "android_images");
		assertEquals("0.62", prefs().getString(FOX + "_size", null));
		assertEquals(3, prefs().getInt(FOX + "_imgcnt", 0));
		assertEquals(2, prefs().getInt(FOX + "_audcnt", 0));
		assertEquals("read", row(moreBooks(), 1).findViewById(R.id.btn).getTag());
	}

	@Test
	@Config(qualifiers = "w1024dp-h600dp")
	public void at1024TheSizeAndPagesAreTheGalaxyOnes() throws Exception {
		MoreBooks more = moreBooks();
		assertEquals("0.75 MB", text(row(more, 1), R.id.txtdownloadvalue));
		tap(row(more, 1), R.id.btn);
		awaitStarted(more);
		assertDownloaded(FOX, "iPad", "galaxy_images");
	}

	@Test
	public void withTheServerDownTheKeptCatalogueIsListedAndWithoutOneANetworkErrorGoesHome() throws Exception {
		moreBooks();
		// With the server stopped, the catalogue kept in the prefs still fills the list of a new
		// More Books.
		server.stop();
		assertEquals("The Fox And The Grapes", text(row(moreBooks(), 1), R.id.textheader));

		// With no kept catalogue and a running server that lacks the JSON, the fetch fails and a
		// network error dialog appears.
		prefs().edit().remove("morebooksjson").commit();
		Files.delete(data.resolve("Data/v1.1/StoryTime-InApp.json"));
		serve();
		MoreBooks more = click(launch(), R.id.imgMorebooks);
		await(() -> networkErrors() > 0);
		// Extra time and an idle pass show that the failure raises exactly one dialog.
		Thread.sleep(200);
		idle();
		assertEquals(1, networkErrors());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Main.class.getName(), started(more).getComponent().getClassName());
	}

	static long networkErrors() {
		return ShadowDialog.getShownDialogs().stream()
				.filter(d -> d instanceof AlertDialog && message((AlertDialog) d).contains("network error")).count();
	}

	@Test
	public void aServerErrorPausesTheDownloadWhichResumesOnYesOrWhenTheScreenOpensAgain() throws Exception {
		// Clip 2 is removed from the server so that FOX's download fails partway; its bytes are
		// kept to be put back later.
		Path clip = data.resolve("Data/v1.1/" + FOX + "/Audio/2.mp3");
		byte[] bytes = Files.readAllBytes(clip);
		Files.delete(clip);
		MoreBooks more = moreBooks();
		tap(row(more, 1), R.id.btn);
		await(() -> dialog() != null && message(dialog()).contains("resume"));
		// The interrupted story is remembered under pendingdownload.
		assertEquals(FOX, prefs().getString("pendingdownload", null));
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Main.class.getName(), started(more).getComponent().getClassName());

		more = moreBooks();
		// Opening the screen again with a download pending offers to resume; isShowing makes sure
		// this is the new dialog, not the one answered above.
		await(() -> dialog() != null && message(dialog()).contains("resume") && dialog().isShowing());
		// The clip is restored before Yes so that the resumed download can finish.
		Files.write(clip, bytes);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(ReadNow.class.getName(), awaitStarted(more).getComponent().getClassName());
		assertDownloaded(FOX, "iPhone@2x", "android_images");
	}

	@Test
	public void storageMissingOrTooFullStopsADownloadWithItsDialog() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		MoreBooks more = moreBooks();
		tap(row(more, 1), R.id.btn);
		assertEquals("Please Check SD Card", message(dialog()));
		// The progress dialog is not left up when the check fails.
		assertFalse(more.progDialog.isShowing());
		tap(row(more, 2), R.id.btn);
		assertEquals("Please Check SD Card", message(dialog()));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Zero free and available blocks make the space check fail while the card is mounted.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 0, 0);
		tap(row(more, 1), R.id.btn);
		assertEquals("Not enough space on SD Card", message(dialog()));
		assertFalse(more.progDialog.isShowing());
		tap(row(more, 2), R.id.btn);
		assertEquals("Not enough space on SD Card", message(dialog()));
		assertFalse(storyDir(FOX).exists());
	}

	@Test
	public void aDownloadedStoryReadsIfWholeElseOffersToDownloadAgainAndDeletes() throws Exception {
		// FOX is laid out and recorded as a finished download would leave it.
		layOut(FOX);
		record(FOX, 3, 2, "0.62");
		prefs().edit().putString("defaultStory", FOX).commit();
		MoreBooks more = moreBooks();
		assertTrue(shown(row(more, 1).findViewById(R.id.delbtn)));
		assertFalse(shown(row(more, 0).findViewById(R.id.delbtn)));
		tap(row(more, 1), R.id.btn);
		assertEquals(ReadNow.class.getName(), started(more).getComponent().getClassName());

		more = moreBooks();
		// Removing one page makes the story incomplete, so the read button offers to download it
		// again.
		new File(storyDir(FOX), "android_images/2.jpg").delete();
		tap(row(more, 1), R.id.btn);
		assertTrue(message(dialog()).contains("download it again"));
		answer(DialogInterface.BUTTON_POSITIVE);
		awaitStarted(more);
		assertDownloaded(FOX, "iPhone@2x", "android_images");

		more = moreBooks();
		tap(row(more, 1), R.id.delbtn);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(storyDir(FOX).exists());
		// Deleting drops FOX from the list and from its keys, and makes the free story the default
		// again.
		assertEquals(FREE, prefs().getString("mystories", null));
		assertNull(prefs().getString(FOX + "_title", null));
		assertEquals(FREE, prefs().getString("defaultStory", null));
		assertEquals("download", row(more, 1).findViewById(R.id.btn).getTag());
	}

	@Test
	public void backFollowsTheHistory() throws Exception {
		String[] below = { "ReadStory", "ReadNow", "MyBooks", "Main" };
		Class<?>[] screens = { ReadStory.class, ReadNow.class, MyBooks.class, Main.class };
		for (int i = 0; i < below.length; i++) {
			MoreBooks more = moreBooks();
			// Inserting at 1 puts the entry between Main and More Books in history, and back
			// starts that entry's screen.
			GlobalValues.history.add(1, below[i]);
			more.onBackPressed();
			assertEquals(screens[i].getName(), started(more).getComponent().getClassName());
		}
		MoreBooks more = moreBooks();
		// With history back to Main and More Books, the back button, reached through the decor
		// view, goes to Main.
		tap(more.getWindow().getDecorView(), R.id.backbtn);
		assertEquals(Main.class.getName(), started(more).getComponent().getClassName());
	}
}
