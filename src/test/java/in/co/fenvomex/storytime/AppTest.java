/*
 * Sets up every screen test the same way: before each test it gives the fake SD card free space
 * and makes media play, copies stubs/server/data into a fresh temporary folder, starts StoryServer
 * on it and points GlobalValues at its URLs. Helpers then launch Main, follow each started intent
 * by building the activity it names, and poll the main looper while background downloads run.
 * History and the prefs outlive a single screen, so setUp clears history, and serve() must run
 * again after any server restart.
 */
package in.co.fenvomex.storytime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import storyserver.StoryServer;

/**
 * The host as a phone would be: external storage mounted with room, media that plays (each clip
 * lasting a second), the app's data folder, and the story server stand-in serving a copy of
 * stubs/server/data. Screens are followed as the app starts them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * FREE is the story Main seeds on first run; FOX and HARE are catalogue rows 1 and 2, the
	 * first free to download and the second priced.
	 */
	static final String FREE = "st_theantandthegrasshopper", FOX = "st_thefoxandthegrapes",
			HARE = "st_thetortoiseandthehare";
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	Application app;
	Path data;
	StoryServer server;

	@Before
	public void setUpDevice() throws IOException {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Total, free and available blocks are all equal, so every space check before a download
		// passes; MoreBooksTest registers zero free blocks to make it fail.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		// Every clip lasts 1000 ms and prepares at once, which fixes the page-turn timings that
		// ReadStoryTest asserts.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		GlobalValues.appImgPath = app.getApplicationInfo().dataDir + "/";
		// History is static, so without clearing it one test's screens would steer the next test's
		// back presses.
		GlobalValues.history.clear();
		data = folder.getRoot().toPath();
		Path stories = Paths.get("stubs/server/data");
		// Files.walk lists the root first, which already exists, and lists each folder before its
		// contents, so copying a folder creates it empty before its files are copied in.
		try (Stream<Path> files = Files.walk(stories).skip(1)) {
			for (Path f : (Iterable<Path>) files::iterator)
				Files.copy(f, data.resolve(stories.relativize(f).toString()));
		}
		serve();
	}

	/** Starts the story server stand-in on the data and points the app at it. */
	void serve() throws IOException {
		server = StoryServer.start(data);
		// Both URLs carry the new server's address, so they must be set again after every restart.
		GlobalValues.serverImgpath = server.url() + "Data/v1.1/";
		GlobalValues.jsonPath = server.url() + "Data/v1.1/StoryTime-InApp.json";
	}

	@After
	public void stopServer() {
		server.stop();
	}

	SharedPreferences prefs() {
		return app.getSharedPreferences("StoryInfo", 0);
	}

	/** Main, started from the launcher as Android starts the app. */
	Main launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(Main.class, intent).setup().get();
	}

	/** The intent that the screen started last, or null. */
	Intent started(Activity from) {
		// getNextStartedActivity removes the intent it returns, so a second call yields the one
		// started before it, or null.
		return shadowOf(from).getNextStartedActivity();
	}

	/** Starts the screen that the given one asked for. */
	@SuppressWarnings("unchecked")
	<T extends Activity> T next(Activity from) {
		Intent intent = started(from);
		try {
			// The cast is unchecked: if the started screen is not the type the caller assigns it
			// to, the failure shows as a ClassCastException at the caller.
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	<T extends Activity> T click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		return next(screen);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the background work that it waits for has posted its result. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// At most 1000 rounds of 10 ms, about ten seconds; idling after each sleep runs what
		// background threads posted to the main looper, which the condition usually depends on.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		// Checked once more so that a condition met during the last round still passes.
		if (!done.getAsBoolean())
			throw new AssertionError("timed out");
	}

	File storyDir(String id) {
		return new File(Environment.getExternalStorageDirectory(), "StoryTime/" + id);
	}

	/** Lays out a story from the server's data as the downloads write it: pages behind the prefix. */
	void layOut(String id) throws IOException {
		Path from = data.resolve("Data/v1.1/" + id);
		String[][] folders = { { "iPhone@2x", "android_images" }, { "iPad", "galaxy_images" }, { "Audio", "audio" } };
		for (String[] folder : folders) {
			File to = new File(storyDir(id), folder[1]);
			to.mkdirs();
			for (File f : from.resolve(folder[0]).toFile().listFiles()) {
				// Pages get GlobalValues.garbageval's bytes ahead of their content; clips are
				// stored as they are.
				byte[] prefix = folder[1].equals("audio") ? new byte[0] : GlobalValues.garbageval.getBytes();
				// The first write creates or truncates the file with the prefix, and the second
				// appends the server's bytes after it.
				Files.write(new File(to, f.getName()).toPath(), prefix);
				Files.write(new File(to, f.getName()).toPath(), Files.readAllBytes(f.toPath()), StandardOpenOption.APPEND);
			}
		}
	}

	/** Records a downloaded story as the app does once it is fetched. */
	void record(String id, int pages, int clips, String size) {
		// mystories is a comma-separated id list that starts from FREE when absent: on empty
		// prefs, record(FOX) then record(HARE) gives FREE,FOX,HARE. The title is the id itself,
		// which MyBooksTest reads back as the row header.
		prefs().edit().putString("mystories", prefs().getString("mystories", FREE) + "," + id)
				.putString(id + "_title", id).putString(id + "_desc", "").putString(id + "_size", size)
				.putInt(id + "_imgcnt", pages).putInt(id + "_audcnt", clips).commit();
	}

	/** Row i of a story list, as its adapter makes it. */
	static View row(Activity screen, int i) {
		ListView list = (ListView) screen.findViewById(R.id.listshowstory);
		// With no view to reuse, the adapter builds a new row on each call, so every row()
		// reflects the adapter's current state.
		return list.getAdapter().getView(i, null, list);
	}

	/** Waits for the screen to start another, as it does once a download ends. */
	static Intent awaitStarted(Activity screen) throws InterruptedException {
		// peek leaves the intent queued so that the get below can return it.
		await(() -> shadowOf(screen).peekNextStartedActivity() != null);
		return shadowOf(screen).getNextStartedActivity();
	}

	/** The width of the preview that a row shows: 96 for a phone's preview image. */
	static int previewWidth(View row) {
		return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.imgpreview)).getDrawable()).getBitmap().getWidth();
	}

	/** More Books, opened from Main, once its list is filled. */
	MoreBooks moreBooks() throws InterruptedException {
		MoreBooks more = click(launch(), R.id.imgMorebooks);
		// Waiting for an adapter means rows can be built before the caller reads them.
		await(() -> ((ListView) more.findViewById(R.id.listshowstory)).getAdapter() != null);
		return more;
	}

	static void tap(View row, int id) {
		row.findViewById(id).performClick();
	}

	/** Presses a button of the dialog shown last. */
	static void answer(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	static AlertDialog dialog() {
		// The latest dialog may already be dismissed; callers that need a live one also check
		// isShowing.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	static boolean shown(View view) {
		return view.getVisibility() == View.VISIBLE;
	}
}
