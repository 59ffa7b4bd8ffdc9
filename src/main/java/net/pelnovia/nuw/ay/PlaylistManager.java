/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time. Each step is recorded as a status, both in a field and under the STATUS key of a private
 * SharedPreferences file, which the static helpers read from other components. Outcomes go out as
 * local broadcasts carrying the filename, playlist id or status name. The loaded or expanded
 * playlist is kept in a static field shared by all instances. A CANCEL intent acts at once in
 * onStartCommand by flagging the running task, and the worker checks these flags after each job.
 */
package net.pelnovia.nuw.ay;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

	/**
	 * Gives UNKNOWN when no status has been written; a stored string that is not a constant name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = cw.getSharedPreferences("net.pelnovia.nuw.ay.Audioplayer_1582097132_7a7baf7f99.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			String name = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(name);
		}
		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

    static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.FileTask playlistLoader;
	
	private volatile Playlist.Expander expander;
	
	/**
	 * Once set by a CANCEL intent it stays true for this instance, so any LOAD or EXPAND handled
	 * later by the same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status;

	private LocalBroadcastManager broadcaster;

	/**
	 * Static so the playlist outlives this service instance; it is replaced only after a
	 * successful load or expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Creates an IntentService.
	 */
	public PlaylistManager() {
		super("PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A task in the middle of saving is left alone, so the write can finish; any pending or
		// running expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.state == Playlist.FileTask.State.PENDING ) {
					playlistLoader.state = Playlist.FileTask.State.CANCELLED;
				} else if (playlistLoader.state == Playlist.FileTask.State.RUNNING ) {
					playlistLoader.state = Playlist.FileTask.State.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.state == Playlist.Expander.State.PENDING) {
				expander.cancel();
			} else if (expander.state == Playlist.Expander.State.RUNNING ) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	public static String getPrefix() {
		return "net.pelnovia.nuw.ay.Audioplayer_1582097132_7a7baf7f99.PlaylistManager.";
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread as soon as the intent arrives, while
		// onHandleIntent would see it only after the current job. The intent still goes to super
		// and is queued, then ignored by the worker.
		if (intent != null) {
			if ((PlaylistManager.getPrefix() + "action.CANCEL").equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.FileTask.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((PlaylistManager.getPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("net.pelnovia.nuw.ay.PlaylistManager.extra.FILENAME");
				// The default age limit is one day.
				final long maxAgeMillis = intent.getLongExtra("net.pelnovia.nuw.ay.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					final Playlist result = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked only after loadPlaylist returns, so a cancelled load
					// reports CANCELLED_LOADING even if a playlist was read.
					if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
						return;
					}
					if (result != null) {
						if (result != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							broadcast.putExtra("net.pelnovia.nuw.ay.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("net.pelnovia.nuw.ay.PlaylistManager.extra.PLAYLIST_ID", result.id);
							broadcaster.sendBroadcast(broadcast);
						}
					} else {
						final Intent broadcast = new Intent();
						broadcast.setAction(PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is NOT_FOUND, STALE or ERROR_LOADING as set by loadPlaylist,
						// or still LOADING when the loader ended in its ERROR state without an
						// exception.
						broadcast.putExtra("net.pelnovia.nuw.ay.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("net.pelnovia.nuw.ay.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(broadcast);
					}
				} else {
					// A null or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				}
			} else if ((PlaylistManager.getPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist result = getCurrentPlaylist();
				Playlist expansion = null;
				String playlistID = null;
				if (result != null) {
					playlistID = result.id;
					// Each id defaults to 0 when the extra is absent; Resources.getStringArray
					// throws NotFoundException for an id it cannot resolve.
					int filesResId = intent.getIntExtra("net.pelnovia.nuw.ay.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("net.pelnovia.nuw.ay.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descrResId = intent.getIntExtra("net.pelnovia.nuw.ay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("net.pelnovia.nuw.ay.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("net.pelnovia.nuw.ay.PlaylistManager.extra.FILENAME");
					// A null filename still passes this test, so with the flag set the later
					// savePlaylist call reports ERROR_SAVING.
					final boolean saveAfter = ( !"".equals(filename) && intent.getBooleanExtra("net.pelnovia.nuw.ay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) );
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, result.id);
						return;
					} else if (result != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.Expander(result.id, result.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descrResId);
								String[] types = resources.getStringArray(typesResId);
								// Playback position, shuffle and repeat are copied from the
								// current playlist so the expansion resumes at the same place.
								expander.currentTrack = result.currentTrack;
								expander.currentPosition = result.currentPosition;
								expander.shuffle = result.shuffle;
								expander.repeat = result.repeat;
								expansion = expander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistID);
						return;
					} else {
						if (expansion != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expansion before listeners get the
							// PLAYLIST_EXPANDED broadcast.
							AudioService.onPlaylistExpanded(expansion);
							if (expansion != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expansion;
								broadcast.putExtra("net.pelnovia.nuw.ay.PlaylistManager.extra.PLAYLIST_ID", expansion.id);
								broadcaster.sendBroadcast(broadcast);
							}
							// When saving follows, the status moves on from EXPANDED to SAVING and
							// then to SAVED or ERROR_SAVING.
							if (saveAfter) {
								savePlaylist(expansion, filename);
							}
							return;
						}
					}
				}
				// Reached when there is no current playlist, getResources returned null, or build
				// produced no playlist.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, playlistID);
			} else if ((PlaylistManager.getPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra("net.pelnovia.nuw.ay.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ((PlaylistManager.getPrefix() + "action.CANCEL").equals(action)) {
				// already handled in onStartCommand
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// Null or empty input is reported as ERROR_SAVING without creating a task.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The save task is kept in playlistLoader so a CANCEL intent can mark it; onDestroy
			// skips it while the status is SAVING.
			playlistLoader = new Playlist.FileTask(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSaved(filename);
				} catch (IOException e) {
					setStatus(PlaylistStatus.ERROR_SAVING);
					e.printStackTrace();
					sendError(filename, null);
				}
			}
		}
	}

	/**
	 * The field is used in outgoing broadcasts, and the preference value is read by the static
	 * helpers; commit writes synchronously, so the value is stored when this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences("net.pelnovia.nuw.ay.Audioplayer_1582097132_7a7baf7f99.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The time is taken before loading, and age is that time minus the file's timestamp. A
	 * negative age, meaning a timestamp in the future, is treated as stale. Example: with a
	 * one-day limit (86,400,000 ms), a file saved two days ago has age 172,800,000, which gives
	 * STALE and null.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist result = null;
		playlistLoader = new Playlist.FileTask();
		if (playlistLoader != null) {
			PlaylistStatus playlistLoaded = null;
			try {
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && (playlistLoader.state != Playlist.FileTask.State.ERROR)) {
					long age = now - playlistLoader.timestamp;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						result = new Playlist(playlistLoader, this);
						// FRESH is set only on success; a cancelled load or one whose loader ended
						// in ERROR without an exception sets no status here, so the status stays
						// LOADING.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						playlistLoaded = PlaylistStatus.STALE;
					}
				}
			} catch (FileNotFoundException e) {
				playlistLoaded = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				playlistLoaded = PlaylistStatus.ERROR_LOADING;
			}
			if (playlistLoaded != null) {
				setStatus(playlistLoaded);
			}
		}
		return result;
	}
	
	/**
	 * Each error broadcast carries the current status name, plus the filename and the playlist id
	 * when they are not null.
	 */
	private void sendError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(PlaylistManager.getPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("net.pelnovia.nuw.ay.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("net.pelnovia.nuw.ay.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("net.pelnovia.nuw.ay.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	private void sendPlaylistSaved(final String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("net.pelnovia.nuw.ay.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(broadcast);
	}

	static Intent createLoadIntent(Context context, String filename) {
		final Intent loadIntent = new Intent(PlaylistManager.getPrefix() + "action.LOAD", null, context,
				PlaylistManager.class);
		loadIntent.putExtra("net.pelnovia.nuw.ay.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 makes loadPlaylist accept the saved file however old it is.
		loadIntent.putExtra("net.pelnovia.nuw.ay.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

}
