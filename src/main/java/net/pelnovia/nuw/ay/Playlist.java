package net.pelnovia.nuw.ay;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its tracks and where playback stands in it.
 */
public class Playlist {

	public static class Track {
		public final String file;
		public final String title;
		public final String description;
		public final String type;

		Track(String file, String title, String description, String type) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	public final String id;
	public final String title;
	public int currentTrack;
	public long currentPosition;
	public boolean shuffle;
	public boolean repeat;
	public final List<Track> tracks = new ArrayList<>();

	private Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	/**
	 * Builds the playlist from the file that the task loaded.
	 */
	public Playlist(FileTask task, Context context) {
		this(task.json.optString("id"), task.json.optString("title"));
		currentTrack = task.json.optInt("currentTrack");
		currentPosition = task.json.optLong("currentPosition");
		shuffle = task.json.optBoolean("shuffle");
		repeat = task.json.optBoolean("repeat");
		JSONArray array = task.json.optJSONArray("tracks");
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject track = array.optJSONObject(i);
			if (track != null) {
				tracks.add(new Track(track.optString("file"), track.optString("title"),
						track.optString("description"), track.optString("type")));
			}
		}
	}

	/**
	 * Saves a playlist to, or loads one from, the app's files as JSON. The file holds the time it
	 * was saved.
	 */
	public static class FileTask {
		public enum State { PENDING, RUNNING, FINISHED, CANCELLED, ERROR }

		/**
		 * Volatile, since the service cancels from the main thread.
		 */
		public volatile State state = State.PENDING;
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;

		public FileTask() {
		}

		public FileTask(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Content that is not a saved playlist ends in state ERROR.
		 * @throws java.io.FileNotFoundException when there is no such file
		 */
		public void load(Context context, String filename) throws IOException {
			if (isCancelled()) {
				return;
			}
			state = State.RUNNING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(filename)) {
				byte[] buffer = new byte[4096];
				int count;
				while ((count = in.read(buffer)) > 0 && !isCancelled()) {
					bytes.write(buffer, 0, count);
				}
			}
			try {
				json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
				if (!isCancelled()) {
					state = State.FINISHED;
				}
			} catch (JSONException e) {
				state = State.ERROR;
			}
		}

		public void save(Context context, String filename) throws IOException {
			state = State.RUNNING;
			try {
				JSONArray tracks = new JSONArray();
				for (Track track : playlist.tracks) {
					tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
							.put("description", track.description).put("type", track.type));
				}
				timestamp = System.currentTimeMillis();
				JSONObject saved = new JSONObject().put("timestamp", timestamp)
						.put("id", playlist.id).put("title", playlist.title)
						.put("currentTrack", playlist.currentTrack).put("currentPosition", playlist.currentPosition)
						.put("shuffle", playlist.shuffle).put("repeat", playlist.repeat).put("tracks", tracks);
				try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					out.write(saved.toString().getBytes("UTF-8"));
				}
				state = State.FINISHED;
			} catch (JSONException e) {
				state = State.ERROR;
				throw new IOException(e);
			}
		}
	}

	/**
	 * Builds a playlist from the app's track lists, one track per file.
	 */
	public static class Expander {
		public enum State { PENDING, RUNNING, FINISHED, CANCELLED }

		public volatile State state = State.PENDING;
		public int currentTrack;
		public long currentPosition;
		public boolean shuffle;
		public boolean repeat;
		private final Playlist playlist;

		public Expander(String id, String title) {
			playlist = new Playlist(id, title);
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (state == State.PENDING) {
				state = State.RUNNING;
			}
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
			}
			return this;
		}

		public Playlist build() {
			playlist.currentTrack = currentTrack;
			playlist.currentPosition = currentPosition;
			playlist.shuffle = shuffle;
			playlist.repeat = repeat;
			if (!isCancelled()) {
				state = State.FINISHED;
			}
			return playlist;
		}
	}
}
