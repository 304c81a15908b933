/*
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread and reports
 * each outcome as a local broadcast carrying file name, playlist id or status extras. Every status
 * change goes through setStatus, which updates the volatile field and commits it to a private
 * preferences file, so the static status checks work without a service instance. A successful load
 * or expand replaces the static current playlist before broadcasting, and SAVE writes whatever
 * playlist is current at that moment. CANCEL is acted on in onStartCommand on the main thread,
 * where it flags the running loader or expander, instead of waiting in the queue.
 */
package com.dralerio.lagureggaecoverterbaru;

import static com.dralerio.lagureggaecoverterbaru.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dralerio.lagureggaecoverterbaru.Playlist.PlaylistExpander;
import com.dralerio.lagureggaecoverterbaru.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background and broadcasts the results. Also holds the
 * static current playlist.
 */
public class Audio596278_PlaylistManager  extends IntentService
{
	/**
	 * Shared across service instances: set by a successful load or expand or by
	 * setCurrentPlaylist, and read as the input of EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread by a CANCEL intent and read on the worker thread; it is never reset,
	 * so it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * The loader, expander and status are volatile because onStartCommand and onDestroy read or
	 * cancel them on the main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistExpander expander;
	private volatile PlaylistLoader    loader;
	private volatile PlaylistStatus    status = PlaylistStatus.UNKNOWN;
	
	public Audio596278_PlaylistManager()
	{
		super("Audio596278_PlaylistManager");
	}
	
	/**
	 * Builds an intent to load a playlist from the passed file name immediately, no matter its age.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		// A max age of 0 makes loadPlaylist skip the age test, which is what makes this load
		// happen regardless of the file's timestamp.
		Intent intent = new Intent("com.example.lagureggaecoverterbaru.Audio596278.PlaylistManager.action.LOAD", null, context,
				Audio596278_PlaylistManager.class);
		intent.putExtra("com.example.lagureggaecoverterbaru.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.example.lagureggaecoverterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Loads a playlist from the passed file name. A playlist older than the passed maximum age is
	 * not loaded and the status becomes STALE.
	 * 
	 * @param fileName
	 * @param maxAgeMilliseconds
	 *            0 or negative to load a playlist no matter its age.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		// The loader is stored in the field rather than a local so that CANCEL or onDestroy can
		// mark it cancelled while open or read is running.
		loader = new PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before open, so the age is measured from when the load
				// started.
				long now = System.currentTimeMillis();
				loader.open(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long playlistAge = now - loader.timestamp;
					// Reads as maxAge <= 0 OR (0 <= age <= maxAge); for example, with a max age of
					// 86400000 a file written 90000000 ms ago is STALE, and a timestamp in the
					// future gives a negative age, which is also STALE.
					if (maxAgeMilliseconds <= 0 || playlistAge >= 0
							&& playlistAge <= maxAgeMilliseconds)
					{
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						
						// The audio service is told about the playlist here, before onHandleIntent
						// checks for cancellation and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Returns the playlist status that is saved into the preferences file. This may be different
	 * from the status field if a new status is being saved while the status is queried.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// UNKNOWN is returned when no status has ever been saved; a stored name that is not a
		// PlaylistStatus constant makes valueOf throw.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.example.lagureggaecoverterbaru.Audio596278.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null)
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	public static String getActionPrefix()
	{
		// Action strings start with this prefix, while the extra keys use a different one without
		// the Audio596278 segment.
		return "com.example.lagureggaecoverterbaru.Audio596278.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio596278_PlaylistManager.currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String fileName)
	{
		boolean saved = false;
		// A null or empty file name, or no playlist, skips writing and falls through to the
		// ERROR_SAVING branch below.
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null)
				return;
			try
			{
				loader.write(this, fileName);
				// SAVED is recorded and broadcast only after write returns; an IOException leaves
				// saved false and turns into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
				saved = true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// Every status goes to both places, so the field answers this instance and the preferences
		// answer static callers; commit writes synchronously, so a later readStatus sees it.
		saveStatus("STATUS", status);
	}
	
	private void broadcastSaved(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.lagureggaecoverterbaru.Audio596278.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.lagureggaecoverterbaru.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Saves the passed status under the passed key into the preferences file.
	 */
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences("com.example.lagureggaecoverterbaru.Audio596278.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null)
			{
				prefsEdit.putString(key, status.name());
				prefsEdit.commit();
			}
		}
	}
	
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.lagureggaecoverterbaru.Audio596278.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status field tells receivers why it failed, so callers must set the status
		// before broadcasting an error.
		intent.putExtra("com.example.lagureggaecoverterbaru.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			intent.putExtra("com.example.lagureggaecoverterbaru.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			intent.putExtra("com.example.lagureggaecoverterbaru.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == LOADING || status == EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == SAVING || status == EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A running save is left to finish; only a read or write during another status is marked
		// cancelled.
		if (status != SAVING)
		{
			if (loader != null && (loader.isReading() || loader.isWriting()))
				loader.state = PlaylistLoader.State.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if ("com.example.lagureggaecoverterbaru.Audio596278.PlaylistManager.action.LOAD".equals(action))
			{
				// The status is set before the file name is validated, so a missing name still
				// passes through LOADING before ERROR_LOADING.
				setStatus(LOADING);
				
				String fileName = intent.getStringExtra("com.example.lagureggaecoverterbaru.PlaylistManager.extra.FILENAME");
				long maxPlaylistAge = intent.getLongExtra("com.example.lagureggaecoverterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (fileName != null && !"".equals(fileName))
				{
					Playlist playlist = loadPlaylist(fileName, maxPlaylistAge);
					
					// Cancellation wins even when the load succeeded: the playlist is dropped and
					// CANCELLED_LOADING is broadcast instead.
					if (cancelled || loader != null && loader.isCancelled() || expander != null
							&& expander.isCancelled())
					{
						setStatus(CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else
					{
						if (playlist != null)
						{
							Intent returnIntent = new Intent();
							returnIntent.setAction("com.example.lagureggaecoverterbaru.Audio596278.PlaylistManager.broadcast.PLAYLIST_LOADED");
							returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast so receivers
							// calling getCurrentPlaylist get the new one.
							currentPlaylist = playlist;
							returnIntent.putExtra("com.example.lagureggaecoverterbaru.PlaylistManager.extra.FILENAME", fileName);
							returnIntent.putExtra("com.example.lagureggaecoverterbaru.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(returnIntent);
						}
						else
						{
							Intent returnIntent = new Intent();
							returnIntent.setAction("com.example.lagureggaecoverterbaru.Audio596278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status is whatever loadPlaylist left: NOT_FOUND, STALE or
							// ERROR_LOADING, or still LOADING if the loader failed or was
							// cancelled without throwing.
							returnIntent.putExtra("com.example.lagureggaecoverterbaru.PlaylistManager.extra.STATUS", status.name());
							returnIntent.putExtra("com.example.lagureggaecoverterbaru.PlaylistManager.extra.FILENAME", fileName);
							broadcastManager.sendBroadcast(returnIntent);
						}
					}
				}
				else
				{
					setStatus(ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}

			else if ("com.example.lagureggaecoverterbaru.Audio596278.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(EXPANDING);
				
				// Copied into a local so the rest of the expansion uses one playlist even if
				// setCurrentPlaylist runs meanwhile.
				Playlist current = currentPlaylist;
				if (current == null)
				{
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					String currentPlaylistId = current.id;
					// Each resource-id extra defaults to 0 when absent, and all four are passed to
					// getStringArray, so a caller must supply every one.
					int filesResourceId = intent.getIntExtra(
							"com.example.lagureggaecoverterbaru.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResourceId = intent.getIntExtra(
							"com.example.lagureggaecoverterbaru.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResourceId = intent.getIntExtra(
							"com.example.lagureggaecoverterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResourceId = intent.getIntExtra(
							"com.example.lagureggaecoverterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.example.lagureggaecoverterbaru.PlaylistManager.extra.FILENAME");
					// Saving is requested only by the boolean extra and a non-empty name; a null
					// name passes this test and ends in ERROR_SAVING inside savePlaylist.
					boolean saveAfterExpanding = !"".equals(fileName)
							&& intent.getBooleanExtra(
									"com.example.lagureggaecoverterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist playlist;
					if (cancelled)
					{
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}
					else if (current != null)
					{
						String[] files = null;
						String[] titles = null;
						String[] descriptions = null;
						String[] types = null;
						Resources res = getResources();
						if (res != null)
						{
							// Held in the field so CANCEL can call cancel on it while expand runs.
							expander = new PlaylistExpander(current.id, current.title);
							if (expander != null)
							{
								files = res.getStringArray(filesResourceId);
								titles = res.getStringArray(titlesResourceId);
								descriptions = res.getStringArray(descriptionsResourceId);
								types = res.getStringArray(trackTypesResourceId);
								
								expander.title = current.title;
								expander.category = current.category;
								expander.description = current.description;
								expander.language = current.language;
								playlist = expander.expand(files, titles, descriptions, types).build();
							}
							else
								playlist = null;
						}
						else
							playlist = null;
					}
					else
						playlist = null;
						
					// Catches a cancel that arrived through onStartCommand during expand; the
					// partial result is discarded.
					if (expander != null && expander.isCancelled())
					{
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
						return;
					}
					
					if (playlist != null)
					{
						setStatus(EXPANDED);
						
						AudioService.onPlaylistExpanded(playlist);
						
						Intent returnIntent = new Intent();
						returnIntent.setAction("com.example.lagureggaecoverterbaru.Audio596278.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// As with loading, the expanded playlist becomes current before receivers
						// are told.
						currentPlaylist = playlist;
						returnIntent.putExtra("com.example.lagureggaecoverterbaru.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(returnIntent);
						
						if (saveAfterExpanding)
							savePlaylist(playlist, fileName);
					}
					else
					{
						setStatus(ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
			}
			else if ("com.example.lagureggaecoverterbaru.Audio596278.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra("com.example.lagureggaecoverterbaru.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.example.lagureggaecoverterbaru.Audio596278.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// Handled here because onStartCommand runs on the main thread immediately, while
			// onHandleIntent would only see CANCEL after the running request finished.
			if ("com.example.lagureggaecoverterbaru.Audio596278.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = PlaylistLoader.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				// The intent is still passed on to super, so it is queued and later reaches the
				// empty CANCEL branch of onHandleIntent.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
