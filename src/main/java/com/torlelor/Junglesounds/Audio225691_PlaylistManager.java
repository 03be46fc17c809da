/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, reporting each
 * outcome through local broadcasts and a status kept in shared preferences. LOAD reads a file
 * through Playlist.Storage and rejects it when older than a max age; EXPAND appends items from
 * four string-array resources to the static current playlist; SAVE writes that same playlist.
 * CANCEL is handled in onStartCommand on the main thread, flagging the loader or expander that the
 * worker thread is running. AudioService is told about each loaded or expanded playlist, and
 * static helpers let other components read the stored status.
 */
package com.torlelor.Junglesounds;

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

public class Audio225691_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread; it
	 * holds the Storage of the latest load or save.
	 */
	private volatile Playlist.Storage playlistLoader;

	private volatile Playlist.Expander playlistExpander;

	/**
	 * Set by CANCEL and never reset, so every later LOAD or EXPAND handled by this instance
	 * reports cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so the loaded playlist outlives this service instance; LOAD and EXPAND set it, SAVE
	 * and EXPAND read it.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio225691_PlaylistManager() {
		super("Audio225691_PlaylistManager");
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Audio225691_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return Audio225691_PlaylistManager.currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish; the loader field then holds the Storage made by
		// savePlaylist.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.playlistLoader != null && (this.playlistLoader.state == Playlist.Storage.State.PENDING || this.playlistLoader.state == Playlist.Storage.State.RUNNING)) {
				this.playlistLoader.state = Playlist.Storage.State.CANCELLED;
			}
		}

		if (this.playlistExpander != null && (this.playlistExpander.state == Playlist.Expander.State.PENDING || this.playlistExpander.state == Playlist.Expander.State.RUNNING)) {
			this.playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action;

			action = intent.getAction();

			if ("com.torlelor.Junglesounds.Audio225691.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;

				if (this.playlistLoader != null) {
					this.playlistLoader.state = Playlist.Storage.State.CANCELLED;
				}

				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}

				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action;
			
			action = intent.getAction();

			if ("com.torlelor.Junglesounds.Audio225691.PlaylistManager.action.LOAD".equals(action)) {
				final Playlist playlist;
				final String filename;
				final long maxAgeMillis;
				
				this.setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra("com.torlelor.Junglesounds.PlaylistManager.extra.FILENAME");	
				// One day when the extra is absent; createLoadIntent passes 0, which turns the age
				// check off.
				maxAgeMillis = intent.getLongExtra("com.torlelor.Junglesounds.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				// A null or empty name gives ERROR_LOADING, and the ERROR broadcast then carries
				// no filename if it was null.
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					
					return;
				}
				
				playlist = this.loadPlaylist(filename, maxAgeMillis);

				// Cancellation is checked first, so a playlist loaded just before a cancel is
				// dropped and currentPlaylist keeps its old value.
				if (this.cancelled || playlistLoader != null && playlistLoader.isCancelled() || this.playlistExpander != null && this.playlistExpander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
				} else if (playlist != null){
					if (playlist != null) {
						final Intent playlistLoadedBroadcastIntent;
						
						playlistLoadedBroadcastIntent= new Intent();

						playlistLoadedBroadcastIntent.setAction("com.torlelor.Junglesounds.Audio225691.PlaylistManager.broadcast.PLAYLIST_LOADED");
						playlistLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						Audio225691_PlaylistManager.currentPlaylist = playlist;
						
						playlistLoadedBroadcastIntent.putExtra("com.torlelor.Junglesounds.PlaylistManager.extra.FILENAME", filename);
						playlistLoadedBroadcastIntent.putExtra("com.torlelor.Junglesounds.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						
						this.broadcaster.sendBroadcast(playlistLoadedBroadcastIntent);
					}
					
				} else {
					// The status extra holds what loadPlaylist set: STALE, NOT_FOUND or
					// ERROR_LOADING, or still LOADING when the storage ended FAILED.
					final Intent playlistNotLoadedBroadcastIntent;

					playlistNotLoadedBroadcastIntent = new Intent();
					playlistNotLoadedBroadcastIntent.setAction("com.torlelor.Junglesounds.Audio225691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					playlistNotLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistNotLoadedBroadcastIntent.putExtra("com.torlelor.Junglesounds.PlaylistManager.extra.STATUS", this.status.name());
					playlistNotLoadedBroadcastIntent.putExtra("com.torlelor.Junglesounds.PlaylistManager.extra.FILENAME", filename);

					this.broadcaster.sendBroadcast(playlistNotLoadedBroadcastIntent);
				}
			} else if ("com.torlelor.Junglesounds.Audio225691.PlaylistManager.action.EXPAND".equals(action)) {
				final Playlist origPlaylist;
				this.setStatus(PlaylistStatus.EXPANDING);
				
				origPlaylist = Audio225691_PlaylistManager.currentPlaylist;

				if (origPlaylist != null) {
					Playlist playlist;
					final String playlistId;
					final int filesResId;
					final int titlesResId;
					final int descsResId;
					final int typesResId;
					final String filename;
					final boolean saveAfterExpanding;
					
					playlist = null;
					playlistId = origPlaylist.id;
					
					// Each id must name a string-array resource, since getStringArray is called on
					// all four.
					filesResId = intent.getIntExtra("com.torlelor.Junglesounds.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.torlelor.Junglesounds.PlaylistManager.extra.TITLES_RES_ID", 0);
					descsResId = intent.getIntExtra("com.torlelor.Junglesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					typesResId = intent.getIntExtra("com.torlelor.Junglesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.torlelor.Junglesounds.PlaylistManager.extra.FILENAME");	
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.torlelor.Junglesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else {
						final Resources res;

						if (origPlaylist != null) {
							res = this.getResources();
						} else {
							res = null;
						}

						if (res != null) {
							this.playlistExpander = new Playlist.Expander(origPlaylist.id, origPlaylist.name);

							if (this.playlistExpander != null) {
								final String[] filenames;
								final String[] titles;
								final String[] descriptions;
								final String[] trackTypes;
								
								filenames = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descsResId);
								trackTypes = res.getStringArray(typesResId);

								// These are assigned straight from the original, so the expanded
								// playlist keeps its properties, metadata, settings and extras.
								this.playlistExpander.properties = origPlaylist.properties;
								this.playlistExpander.metadata = origPlaylist.metadata;
								this.playlistExpander.settings = origPlaylist.settings;
								this.playlistExpander.extras = origPlaylist.extras;

								playlist = this.playlistExpander.addItems(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Catches a cancel from onStartCommand or onDestroy that arrived during
					// addItems or build.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else if (playlist != null){
						this.setStatus(PlaylistStatus.EXPANDED);
						
						final Intent playlistExpandedBroadcastIntent;

						// AudioService receives the expanded playlist, before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {		
							playlistExpandedBroadcastIntent= new Intent();
	
							playlistExpandedBroadcastIntent.setAction("com.torlelor.Junglesounds.Audio225691.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistExpandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
							Audio225691_PlaylistManager.currentPlaylist = playlist;
							
							playlistExpandedBroadcastIntent.putExtra("com.torlelor.Junglesounds.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							
							this.broadcaster.sendBroadcast(playlistExpandedBroadcastIntent);
						}
						
						// Saving follows the broadcast, so receivers get PLAYLIST_EXPANDED before
						// PLAYLIST_SAVED or ERROR.
						if (saveAfterExpanding) {
							this.savePlaylist(playlist, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, and the ERROR broadcast
					// carries neither filename nor id.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if ("com.torlelor.Junglesounds.Audio225691.PlaylistManager.action.SAVE".equals(action)) {
				final String filename;
				
				this.setStatus(PlaylistStatus.SAVING);
				
				filename = intent.getStringExtra("com.torlelor.Junglesounds.PlaylistManager.extra.FILENAME");
				// Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
				// ERROR_SAVING.
				this.savePlaylist(Audio225691_PlaylistManager.currentPlaylist, filename);
			} else if ("com.torlelor.Junglesounds.Audio225691.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}

	/**
	 * Returns a Playlist only when the load ends neither cancelled nor FAILED and is within the
	 * max age; otherwise returns null, with the status showing the reason where one was set.
	 * Example: maxAgeMillis 86400000 and a timestamp two days old gives age 172800000, so the
	 * result is STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist;
		
		playlist = null;
		
		this.playlistLoader = new Playlist.Storage();

		if (this.playlistLoader != null) {
			try {
				final long now;

				// Taken before the load, so the time spent reading does not add to the age.
				now = System.currentTimeMillis();
				
				// load playlist
				this.playlistLoader.load(this, filename);

				if (!this.playlistLoader.isCancelled() && this.playlistLoader.state != Playlist.Storage.State.FAILED) {
					final long age; // in milliseconds

					age = now - this.playlistLoader.timestamp;

					// A negative age means the stored timestamp is in the future, which also
					// counts as stale; a max age of 0 or less skips the check.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {						
						playlist = new Playlist(this.playlistLoader, this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (final FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Replaces playlistLoader with a Storage wrapping the playlist; success sets SAVED and sends
	 * PLAYLIST_SAVED, while a null playlist, a null or empty name, or an IOException falls through
	 * to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist != null && filename!= null && !"".equals(filename)) {
			// Set here as well because the EXPAND path calls this directly.
			this.setStatus(PlaylistStatus.SAVING);
			
			this.playlistLoader = new Playlist.Storage(playlist);

			if (this.playlistLoader != null) {
				try {
					this.playlistLoader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastSaved(filename);
					
					return;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}

		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * Keeps the field and the preferences in step, so getStatus in another component sees the same
	 * value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		this.saveStatus("STATUS", status);
	}

	private void saveStatus(final String name, final PlaylistStatus status) {
		final SharedPreferences prefs;

		prefs = this.getSharedPreferences("com.torlelor.Junglesounds.Audio225691.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null) {
			final SharedPreferences.Editor editor;

			editor = prefs.edit();

			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously on the worker thread, so the new status is stored
				// once setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus result;
		
		result = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = context.getSharedPreferences("com.torlelor.Junglesounds.Audio225691.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status;
		
		status = getStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status;
		
		status = getStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent;

		intent = new Intent("com.torlelor.Junglesounds.Audio225691.PlaylistManager.action.LOAD", null, context, Audio225691_PlaylistManager.class);

		intent.putExtra("com.torlelor.Junglesounds.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.torlelor.Junglesounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // 0 = no max age

		return intent;
	}

	private void broadcastSaved(final String filename) {
		final Intent playlistSavedBroadcastIntent;
		
		playlistSavedBroadcastIntent= new Intent();

		playlistSavedBroadcastIntent.setAction("com.torlelor.Junglesounds.Audio225691.PlaylistManager.broadcast.PLAYLIST_SAVED");
		playlistSavedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		playlistSavedBroadcastIntent.putExtra("com.torlelor.Junglesounds.PlaylistManager.extra.FILENAME", filename);

		this.broadcaster.sendBroadcast(playlistSavedBroadcastIntent);		
	}

	/**
	 * The status name is always sent; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent;
		
		broadcastIntent = new Intent();
		
		broadcastIntent.setAction("com.torlelor.Junglesounds.Audio225691.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra("com.torlelor.Junglesounds.PlaylistManager.extra.STATUS", this.status.name());

		if (filename != null) {
			broadcastIntent.putExtra("com.torlelor.Junglesounds.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			broadcastIntent.putExtra("com.torlelor.Junglesounds.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		this.broadcaster.sendBroadcast(broadcastIntent);
		
	}

	/**
	 * Every action and broadcast string in this service starts with this prefix; the extras use a
	 * different one.
	 */
	public static String getActionPrefix() {
		return "com.torlelor.Junglesounds.Audio225691.PlaylistManager.";
	}
}
