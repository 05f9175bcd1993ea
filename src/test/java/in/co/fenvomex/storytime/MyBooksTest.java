/*
 * Checks My Books over stories recorded in the prefs: its rows, previews and buttons, and reading
 * with the default choice. It also covers re-downloading an incomplete story, resuming without
 * fetching again what is already saved, refusing a story whose size is not a number, deleting, and
 * back navigation by history.
 */
package in.co.fenvomex.storytime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class MyBooksTest extends AppTest {

	@Test
	public void myBooksListsTheStoredStoriesAndReadsTheFreeOne() throws Exception {
		// Launching first seeds the free story's title and description, which row 0 shows.
		launch();
		layOut(FOX);
		record(FOX, 3, 2, "0.62");
		record(HARE, 3, 2, "1.25");
		// FOX's preview is copied into the app's data folder so that its row shows it.
		new File(GlobalValues.appImgPath + FOX).mkdirs();
		Files.copy(data.resolve("Data/v1.1/" + FOX + "/Preview-iPhone@2x.jpg"), new File(GlobalValues.appImgPath + FOX + "/preview.jpg").toPath());
		MyBooks books = click(launch(), R.id.imgMybooks);
		ListView list = (ListView) books.findViewById(R.id.listshowstory);
		// There are four rows: the free story, FOX, HARE, and a last row that opens More Books.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals(GlobalValues.freeStoryTitle, ((TextView) row(books, 0).findViewById(R.id.textheader)).getText());
		assertEquals(GlobalValues.freeStoryDesc, ((TextView) row(books, 0).findViewById(R.id.txtdesc)).getText());
		assertEquals(FOX, ((TextView) row(books, 1).findViewById(R.id.textheader)).getText());
		assertEquals(96, previewWidth(row(books, 0)));
		assertEquals(96, previewWidth(row(books, 1)));
		assertFalse(shown(row(books, 0).findViewById(R.id.delbtn)));
		assertTrue(shown(row(books, 1).findViewById(R.id.delbtn)));
		assertFalse(shown(row(books, 2).findViewById(R.id.freetag)));
		// Reusing row 0's view for FOX must still show the delete button, so a recycled row resets
		// what it hid.
		assertTrue(shown(list.getAdapter().getView(1, row(books, 0), list).findViewById(R.id.delbtn)));

		tap(row(books, 0), R.id.btn);
		assertEquals(FREE, started(books).getStringExtra("com.storytime.storyid"));
		books = click(launch(), R.id.imgMybooks);
		tap(row(books, 1), R.id.btn);
		assertEquals(ReadNow.class.getName(), started(books).getComponent().getClassName());
		// Reading from My Books makes that story the default.
		assertEquals(FOX, prefs().getString("defaultStory", null));

		books = click(launch(), R.id.imgMybooks);
		row(books, 3).performClick();
		assertEquals(MoreBooks.class.getName(), started(books).getComponent().getClassName());
		books = click(launch(), R.id.imgMybooks);
		books.findViewById(R.id.backbtn).performClick();
		assertEquals(Main.class.getName(), started(books).getComponent().getClassName());
	}

	@Test
	public void anIncompleteStoryIsDownloadedAgainAndANetworkErrorOffersToResume() throws Exception {
		// FOX is recorded but nothing of it is on the device, so reading offers to download it
		// again.
		record(FOX, 3, 2, "0.62");
		byte[] page = Files.readAllBytes(data.resolve("Data/v1.1/" + FOX + "/iPhone@2x/1.jpg"));
		// Page 1 is removed from the server so that the download stops partway and offers to
		// resume.
		Files.delete(data.resolve("Data/v1.1/" + FOX + "/iPhone@2x/1.jpg"));
		MyBooks books = click(launch(), R.id.imgMybooks);
		tap(row(books, 1), R.id.btn);
		assertTrue(message(dialog()).contains("download it again"));
		answer(DialogInterface.BUTTON_POSITIVE);
		await(() -> message(dialog()).contains("resume"));
		// Page 0 is already saved; overwriting it with zeros of the same length, and finding them
		// unchanged after resuming, shows that the resume keeps files it already has.
		File saved = new File(storyDir(FOX), "android_images/0.jpg");
		byte[] kept = new byte[(int) saved.length()];
		Files.write(saved.toPath(), kept);
		Files.write(data.resolve("Data/v1.1/" + FOX + "/iPhone@2x/1.jpg"), page);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(ReadNow.class.getName(), awaitStarted(books).getComponent().getClassName());
		assertArrayEquals(kept, Files.readAllBytes(saved.toPath()));
		// The resumed download completes with three pages and two clips.
		assertEquals(3, new File(storyDir(FOX), "android_images").list().length);
		assertEquals(2, new File(storyDir(FOX), "audio").list().length);
		assertEquals(FOX, prefs().getString("defaultStory", null));
	}

	@Test
	public void aStoryWithoutAReadableSizeCannotBeDownloaded() throws Exception {
		// A size of NA is not a readable number, so the download is refused with an error before
		// any folder is made.
		record(FOX, 3, 2, "NA");
		MyBooks books = click(launch(), R.id.imgMybooks);
		tap(row(books, 1), R.id.btn);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Some problem occurred.Please Retry!", message(dialog()));
		assertFalse(books.progDialog.isShowing());
		assertFalse(storyDir(FOX).exists());
	}

	@Test
	public void deleteRemovesTheStoryAndRefreshesTheList() throws Exception {
		layOut(FOX);
		record(FOX, 3, 2, "0.62");
		prefs().edit().putString("defaultStory", FOX).commit();
		MyBooks books = click(launch(), R.id.imgMybooks);
		tap(row(books, 1), R.id.delbtn);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(storyDir(FOX).exists());
		assertEquals(FREE, prefs().getString("mystories", null));
		// The story's count keys are removed along with it.
		assertFalse(prefs().contains(FOX + "_imgcnt"));
		assertEquals(FREE, prefs().getString("defaultStory", null));
		// The list is refreshed in place, leaving the free story and the More Books row.
		assertEquals(2, ((ListView) books.findViewById(R.id.listshowstory)).getAdapter().getCount());
	}

	@Test
	public void backFollowsTheHistory() {
		// historyVoice is static and setUp does not reset it, so it is fixed here.
		GlobalValues.historyVoice = "OFF";
		String[] below = { "ReadStory", "ReadNow", "MoreBooks", "Main" };
		Class<?>[] screens = { ReadStory.class, ReadNow.class, MoreBooks.class, Main.class };
		for (int i = 0; i < below.length; i++) {
			MyBooks books = click(launch(), R.id.imgMybooks);
			// Inserting at 1 puts the entry between Main and My Books, and back starts it.
			GlobalValues.history.add(1, below[i]);
			books.onBackPressed();
			assertEquals(screens[i].getName(), started(books).getComponent().getClassName());
		}
	}
}
