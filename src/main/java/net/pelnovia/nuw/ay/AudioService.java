package net.pelnovia.nuw.ay;

/**
 * The playback side, as far as the playlist service reaches it: these hooks keep the playlist that
 * playback follows. Playback itself is left to the rest of the app.
 */
public class AudioService {

	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
