/*
 * Robolectric tests of PlaylistManager, an IntentService that saves, loads, expands and cancels
 * work on the current playlist and reports by local broadcast and by a stored status. setUp
 * registers a receiver for its five broadcasts and installs a two-track playlist with track 1,
 * position 5000 and shuffle on, which tests save and read back. run hands one intent to a fresh
 * service, idles the looper so broadcasts arrive and returns the last one; received is cleared
 * first, so each call sees only its own broadcasts. The current playlist and the stored status
 * persist across calls within a test.
 */
package net.pelnovia.nuw.ay;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Action and broadcast names are built as PREFIX plus "action." or "broadcast." plus the name.
	 */
	private static final String PREFIX = PlaylistManager.getPrefix();
	private static final String EXTRA = "net.pelnovia.nuw.ay.PlaylistManager.extra.";

	private final List<Intent> received = new ArrayList<>();
	private Application app;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
			filter.addAction(PREFIX + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// Four parallel arrays with one entry per track: file, title, description and type.
		Playlist playlist = new Playlist.Expander("list", "My list")
				.addTracks(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"}, new String[] {"a", "b"}, new String[] {"audio", "audio"})
				.build();
		// Values other than the defaults, so a load can show that they were restored.
		playlist.currentTrack = 1;
		playlist.currentPosition = 5000;
		playlist.shuffle = true;
		PlaylistManager.setCurrentPlaylist(playlist);
	}

	@After
	public void tearDown() {
		// The broadcast manager outlives each test: its receiver goes with it.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	private Intent intent(String action, String filename) {
		return new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", filename);
	}

	/**
	 * Hands the intent to a new service as Android does, and returns the last broadcast it sent.
	 */
	private Intent run(Intent intent) {
		received.clear();
		Robolectric.buildIntentService(PlaylistManager.class, intent).create().handleIntent();
		shadowOf(getMainLooper()).idle();
		// If the service sent nothing, get(-1) throws IndexOutOfBoundsException.
		return received.get(received.size() - 1);
	}

	private PlaylistStatus status() {
		// Reads the status the service stored for this application.
		return PlaylistManager.readStatus(app);
	}

	@Test
	public void savesTheCurrentPlaylist() {
		Intent saved = run(intent("SAVE", "p10"));
		assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", saved.getAction());
		assertEquals("p10", saved.getStringExtra(EXTRA + "FILENAME"));
		assertTrue(app.getFileStreamPath("p10").exists());

		// With no current playlist, SAVE reports ERROR_SAVING and writes no file.
		PlaylistManager.setCurrentPlaylist(null);
		Intent error = run(intent("SAVE", "p10b"));
		assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
		assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
		assertFalse(app.getFileStreamPath("p10b").exists());
	}

	@Test
	public void loadsASavedPlaylist() {
		run(intent("SAVE", "p11"));
		PlaylistManager.setCurrentPlaylist(null);

		// Uses the service's own factory for the load intent, as callers in the app would.
		Intent loaded = run(PlaylistManager.createLoadIntent(app, "p11"));
		assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
		assertEquals("list", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist playlist = PlaylistManager.getCurrentPlaylist();
		assertEquals("My list", playlist.title);
		assertEquals("b.mp3", playlist.tracks.get(1).file);
		assertEquals(1, playlist.currentTrack);
		assertEquals(5000, playlist.currentPosition);
		assertTrue(playlist.shuffle);
		// The loaded playlist is also installed as AudioService.playlist, and the status becomes
		// FRESH.
		assertSame(playlist, AudioService.playlist);
		assertEquals(PlaylistStatus.FRESH, status());
	}

	@Test
	public void refusesStaleMissingAndUnnamedPlaylists() throws Exception {
		run(intent("SAVE", "p11"));
		// Sleeping 5 ms makes the file older than the 1 ms maximum age, so LOAD answers
		// PLAYLIST_NOT_LOADED with STALE.
		Thread.sleep(5);
		Intent stale = run(intent("LOAD", "p11").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
		assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
		assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
		// A name with no file gives NOT_FOUND; an empty name gives ERROR with ERROR_LOADING.
		assertEquals("NOT_FOUND", run(intent("LOAD", "none")).getStringExtra(EXTRA + "STATUS"));
		Intent unnamed = run(intent("LOAD", ""));
		assertEquals(PREFIX + "broadcast.ERROR", unnamed.getAction());
		assertEquals("ERROR_LOADING", unnamed.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void expandsTheCurrentPlaylistFromTheArrays() {
		Intent expand = intent("EXPAND", "p12")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		// Expansion and saving run in one intent: PLAYLIST_EXPANDED is the first broadcast and
		// PLAYLIST_SAVED the last.
		assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", run(expand).getAction());
		assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
		assertEquals("list", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist expansion = PlaylistManager.getCurrentPlaylist();
		assertSame(expansion, AudioService.playlist);
		String[] files = app.getResources().getStringArray(R.array.track_files);
		assertEquals(files.length, expansion.tracks.size());
		assertEquals(files[0], expansion.tracks.get(0).file);
		// Track index, position and shuffle carry over from the playlist that was expanded.
		assertEquals(1, expansion.currentTrack);
		assertEquals(5000, expansion.currentPosition);
		assertTrue(expansion.shuffle);
		assertTrue(app.getFileStreamPath("p12").exists());

		PlaylistManager.setCurrentPlaylist(null);
		// With no current playlist and no arrays, EXPAND reports ERROR_EXPANDING.
		assertEquals("ERROR_EXPANDING", run(intent("EXPAND", "p12")).getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void cancelEndsALoadOrAnExpansion() {
		run(intent("SAVE", "p13"));
		// The instance is built with a LOAD intent, but CANCEL is delivered through onStartCommand
		// before that intent is handled, so the load ends with CANCELLED_LOADING.
		IntentServiceController<PlaylistManager> controller =
				Robolectric.buildIntentService(PlaylistManager.class, intent("LOAD", "p13")).create();
		controller.get().onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
		received.clear();
		controller.handleIntent();
		shadowOf(getMainLooper()).idle();
		assertEquals("CANCELLED_LOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));

		received.clear();
		// The same instance is still cancelled, so an EXPAND passed straight to onHandleIntent
		// ends with CANCELLED_EXPANDING, and that is the stored status.
		controller.get().onHandleIntent(intent("EXPAND", null));
		shadowOf(getMainLooper()).idle();
		assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
	}

	@Test
	public void readsTheStoredStatus() throws Exception {
		// Before any work has run in this test, the status reads as UNKNOWN.
		assertEquals(PlaylistStatus.UNKNOWN, status());
		// Content that is no playlist ends the load without a result, the status left as LOADING.
		try (FileOutputStream out = app.openFileOutput("p14", Context.MODE_PRIVATE)) {
			out.write("not a playlist".getBytes("UTF-8"));
		}
		assertEquals("LOADING", run(intent("LOAD", "p14")).getStringExtra(EXTRA + "STATUS"));
		// LOADING counts as loading-or-expanding, but not as saving-or-expanding or as expanding.
		assertTrue(PlaylistManager.isLoadingOrExpanding(app));
		assertFalse(PlaylistManager.isSavingOrExpanding(app));
		assertFalse(PlaylistManager.isExpanding(app));

		// A SAVE replaces the stuck LOADING with SAVED, so loading-or-expanding reads false.
		run(intent("SAVE", "p14"));
		assertEquals(PlaylistStatus.SAVED, status());
		assertFalse(PlaylistManager.isLoadingOrExpanding(app));
	}
}
