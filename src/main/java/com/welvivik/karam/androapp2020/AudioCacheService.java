/*
 * Android service that keeps a map from remote audio URIs to local cache entries, hands downloads
 * to a separate downloader service, and persists or reloads that map through saver, loader and
 * updater services. Callers reach it by action intents to onStartCommand or by binding. Results
 * come back as local broadcasts to four receivers registered in onCreate, which update the current
 * map `cache` and re-broadcast this service's own actions. A static registry of maps by cache-file
 * name, the pending-download set and the active-download counter are shared by all these paths.
 * The counter decides when foreground mode ends, and the pair lastChangeTime and lastSaveTime
 * decides whether a save is needed.
 */
package com.welvivik.karam.androapp2020;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service, through the action strings below, and as a bound one, through
 * onBind.
 */
public class AudioCacheService extends Service
		implements AudioCache
	{
		/**
		 * Each bind gets a new ServiceBinder built around this service instance.
		 */
		public IBinder onBind(Intent intent) { return new ServiceBinder<AudioCacheService>( this );
		}

		/**
		 * Actions that onStartCommand dispatches on; ACTION_START_SERVICE and ACTION_SET_ITEM do
		 * nothing there but return.
		 */
		static final String ACTION_START_SERVICE = "com.welvivik.karam.androapp2020.AudioCache.action.START",
				ACTION_SET_ITEM = "com.welvivik.karam.androapp2020.AudioCache.action.SET_ITEM",
				ACTION_DOWNLOAD = "com.welvivik.karam.androapp2020.AudioCache.action.DOWNLOAD",
				ACTION_DELETE = "com.welvivik.karam.androapp2020.AudioCache.action.DELETE",
						ACTION_SAVE_CACHE =
						"com.welvivik.karam.androapp2020.AudioCache.action.SAVE_CACHE",
				ACTION_LOAD_CACHE = "com.welvivik.karam.androapp2020.AudioCache.action.LOAD_CACHE";
		/**
		 * Actions this service sends through LocalBroadcastManager, each with CATEGORY_DEFAULT.
		 * ACTION_DOWNLOAD_CANCELLED is also sent when a load or a save is cancelled, not only a
		 * download.
		 */
		static final String ACTION_DOWNLOADING =
				"com.welvivik.karam.androapp2020.AudioCache.broadcast.DOWNLOADING",
				ACTION_DOWNLOADED =
						"com.welvivik.karam.androapp2020.AudioCache.broadcast.DOWNLOADED",
				ACTION_DOWNLOADED_ALREADY =
						"com.welvivik.karam.androapp2020.AudioCache.broadcast.ALREADY_IN_CACHE",
				ACTION_DOWNLOAD_CANCELLED =
						"com.welvivik.karam.androapp2020.AudioCache.broadcast.CANCELLED",
				ACTION_DELETED =
								"com.welvivik.karam.androapp2020.AudioCache.broadcast.DELETED",
								ACTION_SAVED =
						"com.welvivik.karam.androapp2020.AudioCache.broadcast.SAVED",
				ACTION_LOADED =
						"com.welvivik.karam.androapp2020.AudioCache.broadcast.LOADED",
				ACTION_STATUS_CHANGE =
						"com.welvivik.karam.androapp2020.AudioCache.broadcast.STATUS_CHANGE",
				ACTION_ERROR =
						"com.welvivik.karam.androapp2020.AudioCache.broadcast.ERROR";
		/**
		 * Extra keys shared by this service's own broadcasts and by the intents it exchanges with
		 * the downloader, loader, saver and updater.
		 */
		public static final String EXTRA_FILENAME =
				"com.welvivik.karam.androapp2020.extra.FILENAME",
				EXTRA_PROGRESS_BYTES =
						"com.welvivik.karam.androapp2020.extra.PROGRESS_BYTES",
				EXTRA_TOTAL_BYTES =
						"com.welvivik.karam.androapp2020.extra.TOTAL_BYTES",
				EXTRA_AUDIO_CACHE_FILENAME =
						"com.welvivik.karam.androapp2020.extra.AUDIO_CACHE_FILENAME",
				EXTRA_FROM_URI =
						"com.welvivik.karam.androapp2020.extra.FROM_URI",
				EXTRA_TO_PATH =
						"com.welvivik.karam.androapp2020.extra.TO_PATH",
				EXTRA_ERROR_MESSAGE =
						"com.welvivik.karam.androapp2020.extra.ERROR_MESSAGE",
				EXTRA_ACCEPT_HEADER =
						"com.welvivik.karam.androapp2020.extra.ACCEPT_HEADER",
				EXTRA_UNACCEPTABLE_MIME_TYPES =
						"com.welvivik.karam.androapp2020.extra.UNACCEPTABLE_MIME_TYPES",
				EXTRA_TIMESTAMP =
						"com.welvivik.karam.androapp2020.extra.TIMESTAMP",
				EXTRA_ONLY_IF_CHANGED =
						"com.welvivik.karam.androapp2020.extra.ONLY_IF_CHANGED",
				EXTRA_AUTOPLAY =
						"com.welvivik.karam.androapp2020.extra.AUTOPLAY",
				EXTRA_OVERWRITE =
						"com.welvivik.karam.androapp2020.extra.OVERWRITE",
				EXTRA_AUTOPLAY_INTENT =
						"com.welvivik.karam.androapp2020.extra.AUTOPLAY_INTENT",
				EXTRA_STATUS = "com.welvivik.karam.androapp2020.extra.STATUS",
				EXTRA_FILE = "com.welvivik.karam.androapp2020.extra.FILE";

		/**
		 * A null map removes the entry for the name, so the same call both registers and
		 * unregisters. A null or empty name is ignored.
		 */
		public static void registerMap( @Nullable String fileName, @Nullable AudioCacheMap cache )
		{
			if ( fileName != null && fileName.length() > 0 ) {
				// The registry is created on first use, so getCacheMap must treat a null registry
				// as empty.
				if ( cacheMap == null )
					cacheMap = new ConcurrentHashMap<String,AudioCacheMap>();
				if ( cacheMap != null ) {
					if ( cache != null )
						cacheMap.put( fileName, cache );
					else    cacheMap.remove( fileName );
				}
			}
		}

		/**
		 * Returns null for an empty name, for an unknown name, or before anything was registered.
		 */
		public static AudioCacheMap getCacheMap( @Nullable String fileName )
		{
			return ( fileName != null && fileName.length() > 0 && cacheMap != null ) ?
					cacheMap.get( fileName )
					: null;
		}

		/**
		 * Reads the flag that markNotFound stores under "notfound_" plus the name in the
		 * "AudioCacheService" preferences; an empty name or a missing flag gives false.
		 */
		static boolean wasNotFound( @NonNull Context context, @Nullable String fileName )
		{
			if ( fileName.length() > 0 ) {
				SharedPreferences sharedPreferences =
						context.getSharedPreferences( "AudioCacheService", Context.MODE_PRIVATE );
				if ( sharedPreferences != null )
					return sharedPreferences.getBoolean( "notfound_" + fileName, false );
			}
			return false;
		}

		/**
		 * Sets the flag only to true, and nothing in this class clears it. apply() updates the
		 * in-memory preferences at once and writes to disk in the background.
		 */
		private static void markNotFound( @NonNull Context context, @Nullable String fileName )
		{
			if ( fileName != null && fileName.length() > 0 ) {
				SharedPreferences sharedPreferences =
						context.getSharedPreferences( "AudioCacheService", Context.MODE_PRIVATE );
				if ( sharedPreferences != null ) {
					SharedPreferences.Editor editor = sharedPreferences.edit();
					if ( editor != null ) {
						editor.putBoolean( "notfound_" + fileName, true );
						editor.apply();
					}
				}
			}
		}

		/**
		 * Static, so registered maps outlive a single service instance and can be looked up by
		 * name, for example by the saver.
		 */
		private static Map<String,AudioCacheMap> cacheMap;

		@Override
		public void onCreate()
		{
			super.onCreate();
			// Must come first, because every receiver registration below and every broadcast
			// method depends on this manager.
			localBroadcastManager = LocalBroadcastManager.getInstance( this );

			notificationManager =
					(NotificationManager)getSystemService( Context.NOTIFICATION_SERVICE );
				// Create the notification CHANNEL
					if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
						// The id "audio_cache" must match the channel id used in
						// getNotificationBuilder, or notifications on API 26 and later have no
						// channel. The channel is low importance and hidden on the lock screen.
						NotificationChannel notificationChannel =
								new NotificationChannel( "audio_cache"
								, getString( R.string.audio_manager_notification_channel )
								,
								  NotificationManager.IMPORTANCE_LOW
								 );
						// Configure notification channel
						notificationChannel
								.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
						notificationChannel.setShowBadge( false );
						notificationChannel.enableLights( false );
						notificationChannel.enableVibration( false );
						notificationManager.createNotificationChannel( notificationChannel );
					}

			// The field initializer already created a map. It is replaced only when it is null or
			// the shared EMPTY map, so a map adopted earlier is kept.
			if ( cache == null || cache == AudioCacheMap.EMPTY )
				cache =
					new AudioCacheMap( mapListener );
			// Hooking cacheListener here makes every status change stamp lastChangeTime and send
			// ACTION_STATUS_CHANGE.
			cache.statusListener = cacheListener;

			// Each receiver is created and registered only when its field is null, and onDestroy
			// nulls the fields, so a receiver is never registered twice.
			if ( downloaderReceiver == null ) {
				IntentFilter downloaderIntentFilter =
						new IntentFilter(
								"com.welvivik.karam.androapp2020.FileDownloader.broadcast.DOWNLOADED" );
				downloaderIntentFilter.addAction(
						"com.welvivik.karam.androapp2020.FileDownloader.broadcast.DOWNLOADING" );
				downloaderIntentFilter.addAction(
						"com.welvivik.karam.androapp2020.FileDownloader.broadcast.PROGRESS" );
				downloaderIntentFilter.addAction(
						"com.welvivik.karam.androapp2020.FileDownloader.broadcast.CANCELLED" );
				downloaderIntentFilter.addAction(
						"com.welvivik.karam.androapp2020.FileDownloader.broadcast.ERROR" );
				// An intent carrying CATEGORY_DEFAULT matches this filter; an intent with no
				// category matches too.
				downloaderIntentFilter.addCategory( Intent.CATEGORY_DEFAULT );
				downloaderReceiver =
						new FileDownloaderReceiver();
				if ( downloaderReceiver != null ) {
					localBroadcastManager.registerReceiver( downloaderReceiver,
							downloaderIntentFilter );
				}
			}

			if ( saverReceiver == null ) {
				IntentFilter saverIntentFilter = new IntentFilter( "com.welvivik.karam.androapp2020.AudioCacheSaver.broadcast.SAVED" );
				saverIntentFilter.addAction( "com.welvivik.karam.androapp2020.AudioCacheSaver.broadcast.CANCELLED" );
				saverIntentFilter.addAction( "com.welvivik.karam.androapp2020.AudioCacheSaver.broadcast.ERROR" );
				saverIntentFilter.addCategory( Intent.CATEGORY_DEFAULT );
				saverReceiver = new AudioCacheSaverReceiver();
				if ( saverReceiver != null ) {
					localBroadcastManager.registerReceiver( saverReceiver, saverIntentFilter );
					// The saver starts idle, so the name equality checks in startSaver and the
					// saver receiver compare against "" rather than null.
					savingFileName = "";
				}
			}

			if ( loaderReceiver == null ) {
				IntentFilter loaderIntentFilter = new IntentFilter( "com.welvivik.karam.androapp2020.AudioCacheLoader.broadcast.LOADED" );
				loaderIntentFilter.addAction( "com.welvivik.karam.androapp2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
				loaderIntentFilter.addAction( "com.welvivik.karam.androapp2020.AudioCacheLoader.broadcast.CANCELLED" );
				loaderIntentFilter.addAction( "com.welvivik.karam.androapp2020.AudioCacheLoader.broadcast.ERROR" );
				loaderIntentFilter.addCategory( Intent.CATEGORY_DEFAULT );
				loaderReceiver = new AudioCacheLoaderReceiver();
				if ( loaderReceiver != null ) {
					localBroadcastManager.registerReceiver( loaderReceiver, loaderIntentFilter );
					// The loader likewise starts idle.
					loadingFileName = "";
				}
			}

			if ( updaterReceiver == null ) {
				IntentFilter updaterIntentFilter = new IntentFilter( "com.welvivik.karam.androapp2020.AudioCacheUpdater.broadcast.SAVED" );
				updaterIntentFilter.addAction( "com.welvivik.karam.androapp2020.AudioCacheUpdater.broadcast.CANCELLED" );
				updaterIntentFilter.addAction( "com.welvivik.karam.androapp2020.AudioCacheUpdater.broadcast.ERROR" );
				updaterIntentFilter.addCategory( Intent.CATEGORY_DEFAULT );
				updaterReceiver = new AudioCacheUpdaterReceiver();
				if ( updaterReceiver != null )
					localBroadcastManager.registerReceiver( updaterReceiver, updaterIntentFilter );
			}
		}

		@Override
		public void onDestroy()
		{
			// Receivers are unregistered first, so no reply can reach this instance once it is
			// being destroyed.
			if ( downloaderReceiver != null ) {
				localBroadcastManager.unregisterReceiver( downloaderReceiver );
				downloaderReceiver = null;
			}
			if ( saverReceiver != null ) {
				localBroadcastManager.unregisterReceiver( saverReceiver );
				saverReceiver = null;
				// Clearing the saving name lets the saveIfChanged call below pass startSaver's
				// duplicate check, even for a file whose save was still in flight.
				savingFileName = "";
			}
			if ( loaderReceiver != null ) {
				localBroadcastManager.unregisterReceiver( loaderReceiver );
				loaderReceiver = null;
				loadingFileName = "";
			}
			if ( updaterReceiver != null ) {
				localBroadcastManager.unregisterReceiver( updaterReceiver );
				updaterReceiver = null;
			}
			// Must run while `cache` is still set; startSaver ignores a null map, so moving this
			// after the nulling below would lose unsaved changes.
			saveIfChanged();
			if ( cache != null ) {
				// The map may stay in the static registry after this instance is gone, so its
				// listeners are detached to stop it calling back into a destroyed service.
				cache.statusListener = null;
				cache.deleteListener = null;
			}
			cache = null;
			super.onDestroy();
		}

		/**
		 * Every branch returns START_NOT_STICKY, so the system does not recreate the service with
		 * a null intent after killing it.
		 */
		@Override
		public int onStartCommand( Intent intent, int flags, int startId )
		{
			if ( intent.getAction()
			.equals( ACTION_START_SERVICE ) ) {
				return START_NOT_STICKY;
			}

			if ( intent.getAction()
			.equals( ACTION_SAVE_CACHE ) ) {
				String fileName =
						intent.getStringExtra( AudioCacheService.EXTRA_FILENAME );
				// An empty requested name falls back to the current cache file, for example a save
				// request without a name while currentFileName is "songs" saves "songs".
				if ( ( fileName == null || fileName.length() == 0 )
				&& currentFileName != null && currentFileName.length() > 0 )
					fileName =
							currentFileName;
				// When EXTRA_ONLY_IF_CHANGED is true the save runs only if a change came after the
				// last save reply; without it the save always runs.
				if ( !intent.getBooleanExtra( EXTRA_ONLY_IF_CHANGED, false )
				|| hasChangedSinceSave() )
					saveCache( fileName );
				return START_NOT_STICKY;
			}

			if ( intent.getAction()
			.equals( ACTION_LOAD_CACHE ) ) {
				String fileName =
						intent.getStringExtra( AudioCacheService.EXTRA_FILENAME );
				if ( ( fileName == null || fileName.length() == 0 )
				&& currentFileName != null && currentFileName.length() > 0 )
					fileName =
							currentFileName;
				// loadCache itself drops an empty name or a name that is already loading.
				loadCache( fileName );
				return START_NOT_STICKY;
			}

			if ( intent.getAction()
			.equals( ACTION_SET_ITEM ) ) {
				return START_NOT_STICKY;
			}

			// Unpacks the download options and delegates to download, which also handles URIs
			// already cached or pending.
			if ( intent.getAction()
			.equals( ACTION_DOWNLOAD ) ) {
				String fromUri = intent.getStringExtra( AudioCacheService.EXTRA_FROM_URI );
				boolean overwrite =
						intent.getBooleanExtra( AudioCacheService.EXTRA_OVERWRITE, false );
				boolean autoplay =
						intent.getBooleanExtra( AudioCacheService.EXTRA_AUTOPLAY, false );
				PendingIntent autoplayIntent =
						intent.getParcelableExtra( EXTRA_AUTOPLAY_INTENT );
				download( fromUri, overwrite, autoplay, autoplayIntent );
				return START_NOT_STICKY;
			}

			// Deletion is keyed by the remote URI, not by the local path.
			if ( intent.getAction()
			.equals( ACTION_DELETE ) ) {
				String fromUri = intent.getStringExtra( AudioCacheService.EXTRA_FROM_URI );
				deleteCache( fromUri );
				return START_NOT_STICKY;
			}

			return START_NOT_STICKY;
		}

		/**
		 * Name of the cache file whose map is `cache`. It is set by setCurrentFile and sent with
		 * each download, so replies can be matched to the current map.
		 */
		@Nullable String currentFileName = "";
		/**
		 * Name of the save or load in flight, or "" when none; a second request for the same name
		 * is dropped until the reply clears it.
		 */
		private String savingFileName,
				loadingFileName;
		/**
		 * A load started once the saver replies with SAVED, CANCELLED or ERROR; it is cleared as
		 * soon as that load starts.
		 */
		private String queuedLoadFileName = "";
		/**
		 * Name of a closed file whose map stays registered until the saver's next reply for that
		 * name.
		 */
		private String closingFileName = "";
		private
		NotificationManager notificationManager;
		private NotificationCompat.Builder notificationBuilder;
		private FileDownloaderReceiver downloaderReceiver;
		private AudioCacheSaverReceiver saverReceiver;
		private AudioCacheLoaderReceiver loaderReceiver;
		private AudioCacheUpdaterReceiver updaterReceiver;
		/**
		 * Wall-clock milliseconds. lastChangeTime is stamped on status changes and loads,
		 * lastSaveTime on a SAVED reply, and hasChangedSinceSave compares the two.
		 */
		private long lastSaveTime, lastChangeTime;
		/**
		 * URIs handed to the downloader and not yet resolved. It is null when empty, and download
		 * returns at once for any URI in it.
		 */
		private Set<String> pendingDownloads;
		/**
		 * Downloads counted as running in foreground; each receiver path that resolves a download
		 * lowers it, clamps it at zero and then stops foreground.
		 */
		private int activeDownloads;
		/**
		 * Turns the map's delete results into ACTION_DELETED, or into ACTION_ERROR with a
		 * localized message that names the path.
		 */
		private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener()
		{
			@Override
			public void onDeleted( @Nullable String fromUri, @Nullable String filePath, boolean ok )
			{
				if ( ok )
					broadcastDeleted( fromUri, filePath );
				else    broadcastError( fromUri,
						AudioCacheService.this.getString( R.string.unable_to_delete_file,
								filePath ) );
			}
	
		};
		/**
		 * Non-null from construction until onDestroy; setCurrentFile and the merging loader reply
		 * swap it for other map objects.
		 */
		AudioCacheMap cache =
				new AudioCacheMap( mapListener );
		/**
		 * Optional extra listener, called after the broadcast in cacheListener.
		 */
		private AudioCache.StatusListener statusListener;
		private AudioCache.StatusListener cacheListener =
				new AudioCache.StatusListener()
		{
			@Override
			public void onStatusChanged( @Nullable String fileName, CacheItem.State status )
			{
				// Stamping the change time here is what makes saveIfChanged and
				// EXTRA_ONLY_IF_CHANGED see unsaved status changes.
				lastChangeTime = System.currentTimeMillis();
				Intent intent = new Intent();
				intent.setAction( ACTION_STATUS_CHANGE );
				intent.addCategory( Intent.CATEGORY_DEFAULT );
				intent.putExtra( EXTRA_STATUS, status.name() );
				intent.putExtra( EXTRA_FILE, fileName );
				localBroadcastManager.sendBroadcast( intent );
				if ( statusListener != null )
					statusListener.onStatusChanged( fileName, status );
			}
	
		};
		LocalBroadcastManager localBroadcastManager;

		@Override
		public void onLowMemory()
		{
			super.onLowMemory();
		}

		@Override
		public void onTaskRemoved( Intent rootIntent )
		{
			super.onTaskRemoved( rootIntent );
		}

		/**
		 * Returning true asks the system to call onRebind for later binds instead of onBind.
		 */
		@Override
		public boolean onUnbind( Intent intent )
		{
			return true;
		}


		// ************* I N T E R F A C E   M E M B E R   F U N C T I O N S   *************
		public boolean downloadFile( String fromUri )
	  {
		// Plain download: no overwrite, no autoplay.
		return download( fromUri, false, false, null );
	  }

		/**
		 * Returns true when the URI is already pending, when a cached file still exists, or when a
		 * download was started. It returns false for an empty URI, a null map or unavailable
		 * storage.
		 */
		public boolean download( String fromUri, boolean overwrite, boolean autoplay,
				PendingIntent autoplayIntent )
			{
			if ( isDownloadPending( fromUri ) ) return true;
		// If file is already downloaded, we can just return its local filepath.
			if ( cache != null && fromUri != null && fromUri.length() > 0 ) {
				// A cached entry whose file is gone falls through and is downloaded again;
				// overwrite skips this shortcut entirely.
				if ( !overwrite && cache.isCached( fromUri ) ) {
					String toPath = cache.getFilePath( fromUri );
					File file = new File( toPath );
					// Already on disk: the status is set to READY and ACTION_DOWNLOADED_ALREADY
					// carries the existing path, with no notification and no counter change.
					if ( file.exists() ) {
						cache.setStatus( fromUri, CacheItem.State.READY );
                    // Broadcast this event so any loader knows file is ready for use already
						Intent intent = new Intent();
						intent.setAction( ACTION_DOWNLOADED_ALREADY );
						intent.addCategory( Intent.CATEGORY_DEFAULT );
						intent.putExtra( EXTRA_FROM_URI, fromUri );
						intent.putExtra( EXTRA_TO_PATH, toPath );
						localBroadcastManager.sendBroadcast( intent );
						return true;
					}
				}
				if ( StorageHelper.isAvailable() ) {
				// Download the file with a separate service.
					cache.setStatus( fromUri, CacheItem.State.QUEUED );
					// The cache directory is created before the downloader writes into it; mkdirs
					// does nothing when it already exists.
					File dir = new File( cache.getDirectory() );
					dir.mkdirs();
					// The new path is stored in the map first and then read back, so the
					// downloader gets exactly the path the map holds.
					String filePath = cache.createFilePath( fromUri );
					cache.setFilePath( fromUri, filePath );
					Intent intent = new Intent( this, FileDownloader.class );
					intent.putExtra( EXTRA_FROM_URI, fromUri );
					intent.putExtra( EXTRA_TO_PATH, cache.getFilePath( fromUri ) );
					intent.putExtra( EXTRA_ACCEPT_HEADER, "audio/*" );
					intent.putExtra( EXTRA_AUTOPLAY, autoplay );
					// The replies echo this name, and the downloader receiver compares it with
					// currentFileName to decide whose map the result belongs to.
					intent.putExtra( EXTRA_AUDIO_CACHE_FILENAME, currentFileName );
					intent.putExtra( EXTRA_TIMESTAMP, System.currentTimeMillis() );
					if ( autoplayIntent != null )
						intent.putExtra( EXTRA_AUTOPLAY_INTENT, autoplayIntent );
					intent.putExtra( EXTRA_OVERWRITE, false );
				// Reject HTML responses (e.g. error pages) instead of audio.
					ArrayList<String> unacceptableMimeTypeList = new ArrayList<String>();
					unacceptableMimeTypeList.add( "text/html" );
					intent.putStringArrayListExtra( EXTRA_UNACCEPTABLE_MIME_TYPES,
					unacceptableMimeTypeList );
					// Text starts empty; PROGRESS broadcasts later fill in the file name and the
					// progress bar on the same shared builder.
					Notification notification = getNotificationBuilder().setContentText( "" ).build();
					// Only a download that is started raises the counter and goes foreground, so
					// the early returns above leave no notification up. The downloader and updater
					// receivers lower it, and they stop foreground when it reaches zero.
					activeDownloads++;
					// The notification id is shared with the progress updates in the downloader
					// receiver, so they replace this notification rather than adding new ones.
					startForeground( R.id.audio_download_notification, notification );
					startService( intent );
					// Marked pending after the service starts, so a repeated request for the same
					// URI returns true without a second download or counter increment.
					addPending( fromUri );
					return true;
				}
			}
			return false;
		}

		/**
		 * Returns true for any cached URI on available storage, even when the stored path is
		 * empty, in which case nothing changes; it returns false otherwise.
		 */
		public boolean deleteCache( final String fromUri )
		{
			if ( cache != null && fromUri != null && fromUri.length() > 0
			&& StorageHelper.isAvailable() && cache.isCached( fromUri ) ) {
				final String filePath = cache.getFilePath( fromUri );
				if ( filePath != null && filePath.length() > 0 ) {
					File file = new File( filePath );
					if ( file.exists() ) {
						// onDestroy may null the field first; the map stays in the registry.
						final AudioCacheMap map = cache;
						// The delete finishes later in the callback: on success the entry is
						// marked not downloaded and READY, then ACTION_DELETED is broadcast; on
						// failure an error naming the path is sent.
						new FileDeleter( new FileDeleter.Callback()
						{
							@Override
							public void onComplete( boolean ok )
							{
								if ( ok ) {
									map.setDownloaded( fromUri, false );
									map.setStatus( fromUri, CacheItem.State.READY );
									broadcastDeleted( fromUri, filePath );
								} else {
									broadcastError( fromUri,
									getString( R.string.unable_to_delete_file, filePath ) );
								}
							}
						}
						).execute( filePath );
						return true;
					} else {
						// The file is already missing, so the entry is reset at once, without any
						// broadcast.
						cache.setDownloaded( fromUri, false );
							cache.setStatus( fromUri, CacheItem.State.READY );
					}
				}
				return true;
			}
			return false;
		}

		public CacheItem getCacheItem( String fromUri )
		{
			if ( cache != null )
		  return cache.getItem( fromUri );
			return CacheItem.empty();
		}

		/**
		 * Reports whether the map has an entry for the URI (hasItem), not the entry's downloaded
		 * flag.
		 */
		public boolean isDownloaded( String fromUri )
	  {
			if ( cache != null )
		  return cache.hasItem( fromUri );
			return false;
	  }

		public boolean isCached( String fromUri )
	  {
			if ( cache != null )
		  return cache.isCached( fromUri );
			return false;
	  }

		public String getFilePath( String fromUri )
	  {
			if ( cache != null )
		  return cache.getFilePath( fromUri );
			return "";
	  }

		public void setProgress( String fromUri, int progress )
	  {
			if ( cache != null )
		  cache.setProgress( fromUri, progress );
	  }

		public void setStatus( String fromUri, CacheItem.State status )
	  {
			if ( cache != null )
		  cache.setStatus( fromUri, status );
	  }

		public void setDownloaded( String fromUri, boolean downloaded )
	  {
			if ( cache != null )
		  cache.setDownloaded( fromUri, downloaded );
	  }

		/**
		 * Saves the current map under the given name; an empty name or a name already being saved
		 * is ignored.
		 */
		void saveCache( String fileName )
		{
			startSaver( fileName, cache );
		}

		/**
		 * Loading is asynchronous through the AudioCacheLoader service; the loader receiver
		 * handles the reply and clears loadingFileName.
		 */
		void loadCache( String fileName )
		{
			if ( fileName != null && fileName.length() > 0 && !fileName.equals( loadingFileName ) ) {
				Intent intent = new Intent( this, AudioCacheLoader.class );
				intent.putExtra( AudioCacheService.EXTRA_FILENAME, fileName );
				loadingFileName = fileName;
				startService( intent );
				// A load started directly also satisfies a queued load of the same name.
				if ( fileName.equals( queuedLoadFileName ) )
					queuedLoadFileName = "";
			}
		}

		// Async save:
		private void startSaver( String fileName, AudioCacheMap map )
		{
			// The map is registered before the saver starts, so the saver's lookup by name finds
			// it. ContextCompat starts a foreground service on API 26 and later, and a plain
			// service before that.
			if ( fileName != null && fileName.length() > 0 && map != null
			&& !fileName.equals( savingFileName ) ) {
			// Register the map so AudioCacheSaver can find it by file name.
				Intent intent = new Intent( this, AudioCacheSaver.class );
				registerMap( fileName, map );
				intent.putExtra( AudioCacheService.EXTRA_FILENAME, fileName );
				savingFileName = fileName;
				ContextCompat.startForegroundService( this, intent );
			}
		}

		/**
		 * Unregisters the map of a file no longer in use. A map still being saved stays
		 * registered until the saver replies, since the saver looks it up by name.
		 */
		void closeCache( String fileName )
		{
			// For example, closing "a" while "a" is being saved only records it; the saver
			// receiver unregisters "a" on the next reply that names it.
			if ( fileName != null && fileName.equals( savingFileName ) )
				closingFileName = fileName;
			else    registerMap( fileName, null );
		}

		/**
		 * Makes the map registered under the name current, or creates an empty one and starts a
		 * load when none is registered.
		 */
		void setCurrentFile( String fileName, boolean mergeMap )
		{
			AudioCacheMap registeredMap = getCacheMap( fileName );
			// The loader's LOADED reply for this name later calls back here with mergeMap true, so
			// the registered map then takes the path below.
			if ( registeredMap == null ) {
				cache =
						new AudioCacheMap( mapListener );
				cache.statusListener =
					cacheListener;
				registerMap( fileName, cache );
				loadCache( fileName );
			} else {
				// An adopted map gets this service's listeners so its deletes and status changes
				// are broadcast.
				registeredMap.deleteListener = mapListener;
				registeredMap.statusListener = cacheListener;
				// Only a different map object is merged; merging a map into itself is skipped.
				if ( mergeMap && cache != null && registeredMap != cache ) {
					registeredMap.merge( cache );
				}
				cache =
					registeredMap;
			}
			// Set last, after loadCache; the loader's reply is compared with this name when it
			// arrives.
			currentFileName =
					fileName;
		}

		/**
		 * The set is created lazily and ignores duplicates, so adding the same URI twice leaves
		 * one entry.
		 */
		private void addPending( String fromUri )
		{
			if ( pendingDownloads == null )
				pendingDownloads =
					new ArraySet<String>();
			pendingDownloads.add( fromUri );
		}

		/**
		 * A null set or a null URI counts as not pending.
		 */
		boolean isDownloadPending( String fromUri )
		{
			return pendingDownloads != null && fromUri != null
			&& pendingDownloads.contains( fromUri );
		}

		void broadcastLoaded( String filePath )
		{
			Intent intent = new Intent();
			intent.setAction( ACTION_LOADED );
			intent.addCategory( Intent.CATEGORY_DEFAULT );
			intent.putExtra( EXTRA_FILENAME, filePath );
			localBroadcastManager.sendBroadcast( intent );
		}

		/**
		 * Sends the message with the path under EXTRA_FILE.
		 */
		void broadcastError( String path, String errorMessage )
		{
			Intent intent = new Intent();
			intent.setAction( ACTION_ERROR );
			intent.addCategory( Intent.CATEGORY_DEFAULT );
			intent.putExtra( EXTRA_ERROR_MESSAGE, errorMessage );
			intent.putExtra( EXTRA_FILE, path );
			localBroadcastManager.sendBroadcast( intent );
		}

		/**
		 * Generic error with an empty EXTRA_FILE and no message, used when no message text is
		 * available.
		 */
		void broadcastError()
		{
			Intent intent = new Intent();
			intent.setAction( ACTION_ERROR );
			intent.addCategory( Intent.CATEGORY_DEFAULT );
			intent.putExtra( EXTRA_FILE, "" );
			localBroadcastManager.sendBroadcast( intent );
		}

		void broadcastDownloaded( String fromUri, String toPath )
		{
			Intent intent = new Intent();
			intent.setAction( ACTION_DOWNLOADED );
			intent.addCategory( Intent.CATEGORY_DEFAULT );
			intent.putExtra( EXTRA_FROM_URI, fromUri );
		  intent.putExtra( EXTRA_TO_PATH, toPath );
			localBroadcastManager.sendBroadcast( intent );
		}

		/**
		 * Also used for cancelled loads and saves, with the cache-file name under EXTRA_FILENAME.
		 */
		void broadcastCancelled( String filePath )
		{
			Intent intent = new Intent();
			intent.setAction( ACTION_DOWNLOAD_CANCELLED );
			intent.addCategory( Intent.CATEGORY_DEFAULT );
			intent.putExtra( EXTRA_FILENAME, filePath );
			localBroadcastManager.sendBroadcast( intent );
		}

		void broadcastDeleted( String fromUri, String toPath )
		{
			Intent intent = new Intent();
			intent.setAction( ACTION_DELETED );
			intent.addCategory( Intent.CATEGORY_DEFAULT );
			intent.putExtra( EXTRA_FROM_URI, fromUri );
		  intent.putExtra( EXTRA_TO_PATH, toPath );
			localBroadcastManager.sendBroadcast( intent );
		}

		/**
		 * Both times start at 0, so nothing counts as changed until a status change or a load. For
		 * example, change 5000 and save 4000 give true; a SAVED reply at 6000 makes it false until
		 * the next change.
		 */
		private boolean hasChangedSinceSave()
		{
		  return lastChangeTime > lastSaveTime;
		}

		/**
		 * Saves under currentFileName; startSaver skips it while that name is empty or already
		 * being saved.
		 */
		private void saveIfChanged()
		{
			if ( hasChangedSinceSave() ) {
				startSaver( currentFileName, cache );
				}
		}

		/**
		 * Built once and reused, so text and progress set for one notification stay on the builder
		 * until changed.
		 */
		private NotificationCompat.Builder getNotificationBuilder()
    {
      if ( notificationBuilder == null ) {
				notificationBuilder =
						new NotificationCompat.Builder( getApplicationContext()
						, "audio_cache" )
						.setContentTitle( getString( R.string.status_downloading ) )
						.setCategory( Notification.CATEGORY_SERVICE )
						.setSmallIcon( android.R.drawable.stat_sys_download )
						.setTicker( "" )
						.setOnlyAlertOnce( true )
				// Make this notification ongoing so the user can't dismiss it while we're working.
						.setOngoing( true )
				// Don't show a "when" value (timestamp).
						.setShowWhen( false );
			}
      return notificationBuilder;
    }

		/**
		 * Receives FileDownloader replies. A reply is applied when it came from the current cache
		 * file or when the current map already holds the URI.
		 */
		public class FileDownloaderReceiver extends BroadcastReceiver
		{
			public void onReceive( Context context, Intent intent )
			{
				String action = intent.getAction();

				String audioCacheFileName =
						intent.getStringExtra( AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME );

				// True only when the download was requested while this same cache file was
				// current.
				boolean isCurrentFile =
						audioCacheFileName != null && audioCacheFileName.equals( currentFileName );

				if ( "com.welvivik.karam.androapp2020.FileDownloader.broadcast.DOWNLOADING".equals( action ) ) {
					String fromUri =
							intent.getStringExtra( AudioCacheService.EXTRA_FROM_URI );
					if ( fromUri != null && fromUri.length() > 0 ) {
						// Also re-adds the URI to the pending set, so a download the downloader
						// reports as started counts as pending here.
						if ( isCurrentFile || cache.hasItem( fromUri ) ) {
							String toPath = intent.getStringExtra( AudioCacheService.EXTRA_TO_PATH );
							cache.setStatus( fromUri, CacheItem.State.DOWNLOADING );
							addPending( fromUri );
							Intent downloadingIntent = new Intent();
							downloadingIntent.setAction( AudioCacheService.ACTION_DOWNLOADING );
							downloadingIntent.addCategory( Intent.CATEGORY_DEFAULT );
							downloadingIntent.putExtra( AudioCacheService.EXTRA_FROM_URI, fromUri );
							downloadingIntent.putExtra( AudioCacheService.EXTRA_TO_PATH, toPath );
							localBroadcastManager.sendBroadcast( downloadingIntent );
						}
					}
				}

				// Marks the entry downloaded, fires the autoplay PendingIntent if requested,
				// clears the pending entry and may end foreground mode.
				if ( "com.welvivik.karam.androapp2020.FileDownloader.broadcast.DOWNLOADED".equals( action ) ) {
					String fromUri =
							intent.getStringExtra( AudioCacheService.EXTRA_FROM_URI );
					if ( fromUri != null && fromUri.length() > 0 ) {
					// Even if the sender's filename isn't current, we might still have a copy of
					// its collection in our map.
						if ( isCurrentFile || cache.hasItem( fromUri ) ) {
							String toPath = intent.getStringExtra( AudioCacheService.EXTRA_TO_PATH );
							cache.setDownloaded( fromUri, true );
							cache.setStatus( fromUri, CacheItem.State.DOWNLOADED );
							if ( intent.getBooleanExtra( AudioCacheService.EXTRA_AUTOPLAY, false ) ) {
								PendingIntent pi =
										intent.getParcelableExtra( EXTRA_AUTOPLAY_INTENT );
								if ( pi != null ) {
									try {
										pi.send();
									} catch ( PendingIntent.CanceledException ce ) {
									}
									}
								}
							// Computed before the URI leaves the pending set, since
							// isDownloadPending would be false afterwards.
							boolean decrement =
									isCurrentFile || isDownloadPending( fromUri );
							// The set is dropped when it empties, keeping null as the empty state
							// that addPending and isDownloadPending expect.
							if ( pendingDownloads != null ) {
								pendingDownloads.remove( fromUri );
								if ( pendingDownloads.isEmpty() )
									pendingDownloads =
										null;
							}
							broadcastDownloaded( fromUri, toPath );
							if ( decrement ) {
								activeDownloads--;
								if ( activeDownloads <= 0 ) {
									activeDownloads =
										0;
									saveIfChanged();
									stopForeground( true );
								}
							}
						}
						// For a download from another cache file, the updater records it in that
						// file. If the current map also held the URI, pending was already cleared
						// above, so the updater's SAVED reply only broadcasts again; otherwise
						// that reply clears pending and lowers the counter.
						if ( !isCurrentFile ) {
						// Let AudioCacheUpdater record the download in the sender's cache file.
							String toPath = intent.getStringExtra( AudioCacheService.EXTRA_TO_PATH );
							if ( audioCacheFileName != null
							&&  audioCacheFileName.length() > 0
							&&  fromUri != null  &&  fromUri.length() > 0
							&&  toPath != null  &&  toPath.length() > 0 ) {
								Intent serviceIntent =
										new Intent( "com.welvivik.karam.androapp2020.AudioCacheUpdater.action.SET_DOWNLOADED"
										, null
										,   AudioCacheService.this.getApplicationContext()
										,   AudioCacheUpdater.class );
								// All of the downloader's extras are copied, autoplay ones
								// included, and the key and path extras are added for the updater.
								if ( intent != null )
								   serviceIntent.putExtras( intent.getExtras() );
								serviceIntent.putExtra( EXTRA_AUDIO_CACHE_FILENAME, audioCacheFileName );
								serviceIntent.putExtra( "com.welvivik.karam.androapp2020.extra.KEY", fromUri ); // Cache key
								serviceIntent.putExtra( "com.welvivik.karam.androapp2020.extra.PATH", toPath ); // target path of file
								  ContextCompat.startForegroundService( AudioCacheService.this,
											serviceIntent );
							}
						}
					}
						return;
				}

				// Updates only the foreground notification; the map status is left unchanged.
				if ( "com.welvivik.karam.androapp2020.FileDownloader.broadcast.PROGRESS".equals( action ) ) {
					String fromUri =
							intent.getStringExtra( AudioCacheService.EXTRA_FROM_URI );
					if ( fromUri != null && fromUri.length() > 0 ) {
						if ( isCurrentFile || cache.hasItem( fromUri ) ) {
							long fileBytes =
									intent.getLongExtra( AudioCacheService.EXTRA_PROGRESS_BYTES, 0 );
							long totalBytes =
									intent.getLongExtra( AudioCacheService.EXTRA_TOTAL_BYTES, 0 );
							String filePath =
									intent.getStringExtra( AudioCacheService.EXTRA_TO_PATH );
							// The shown name is the part after the last '/' or, failing that, '\'.
							// For example "/data/cache/track.mp3" becomes "track.mp3", and a path
							// with neither separator is shown whole.
							String fileName = "";
							if ( filePath != null ) {
								int index = filePath.lastIndexOf( '/' );
								if ( index < 0 )
									index = filePath.lastIndexOf( '\\' );
								fileName = index >= 0 ? filePath.substring( index + 1 ) : filePath;
							}
							  // The byte counts are cast to int for the progress bar: max is
							  // totalBytes and progress is fileBytes.
							  Notification notification = getNotificationBuilder()
											  .setContentText( fileName )
											  .setProgress( ( int )totalBytes
											  , ( int )fileBytes
													  , false )
											  .build();
							notificationManager
									.notify( R.id.audio_download_notification, notification );
						}
					}
						return;
				}

				// The status is updated when the entry belongs here; the counter is lowered only
				// for the current file or a pending URI.
				if ( "com.welvivik.karam.androapp2020.FileDownloader.broadcast.CANCELLED".equals( action ) ) {
					String fromUri =
							intent.getStringExtra( AudioCacheService.EXTRA_FROM_URI );
					if ( fromUri != null && fromUri.length() > 0 ) {
					// Even if the sender's filename isn't current, we might still have a copy of
					// its collection in our map.
						if ( isCurrentFile || cache.hasItem( fromUri ) ) {
							cache.setStatus( fromUri, CacheItem.State.CANCELLED );
						}
							// The same clean-up as a completed download, but with no broadcast.
							if ( isCurrentFile || isDownloadPending( fromUri ) ) {
								if ( pendingDownloads != null ) {
									pendingDownloads.remove( fromUri );
									if ( pendingDownloads.isEmpty() )
										pendingDownloads =
											null;
								}
								activeDownloads--;
								if ( activeDownloads <= 0 ) {
									activeDownloads =
										0;
									saveIfChanged();
									stopForeground( true );
								}
							}
					}
						return;
	
				} else if ( "com.welvivik.karam.androapp2020.FileDownloader.broadcast.ERROR".equals( action ) ) {
					String fromUri =
							intent.getStringExtra( AudioCacheService.EXTRA_FROM_URI );
					if ( fromUri != null && fromUri.length() > 0 ) {
					// Even if the sender's filename isn't current, we might still have a copy of
					// its collection in our map.
						if ( isCurrentFile || cache.hasItem( fromUri ) ) {
							cache.setStatus( fromUri, CacheItem.State.ERROR );
							String errorMessage =
									intent.getStringExtra( AudioCacheService.EXTRA_ERROR_MESSAGE );
							// The re-broadcast carries the message but no EXTRA_FILE.
							if ( errorMessage != null && errorMessage.length() > 0 ) {
								Intent errorIntent = new Intent();
								errorIntent.setAction( AudioCacheService.ACTION_ERROR );
								errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
								errorIntent.putExtra( AudioCacheService.EXTRA_ERROR_MESSAGE,
										errorMessage );
								localBroadcastManager.sendBroadcast( errorIntent );
							} else {
								broadcastError();
							}
						}
							// Lowers the counter on the same rule as a cancellation.
							if ( isCurrentFile || isDownloadPending( fromUri ) ) {
								if ( pendingDownloads != null ) {
									pendingDownloads.remove( fromUri );
									if ( pendingDownloads.isEmpty() )
										pendingDownloads =
											null;
								}
								activeDownloads--;
								if ( activeDownloads <= 0 ) {
									activeDownloads =
										0;
									saveIfChanged();
									stopForeground( true );
								}
							}
					}
						return;
				}
			}
		}

		/**
		 * Receives AudioCacheUpdater replies for downloads recorded in a cache file other than the
		 * current one.
		 */
		public class AudioCacheUpdaterReceiver extends BroadcastReceiver
		{
			public void onReceive( Context context, Intent intent )
			{
				String action = intent.getAction();
				// Fires autoplay if requested and always broadcasts ACTION_DOWNLOADED; the pending
				// entry and the counter change only when the key is still pending.
				if ( "com.welvivik.karam.androapp2020.AudioCacheUpdater.broadcast.SAVED".equals( action ) ) {
					String key =
							intent.getStringExtra( "com.welvivik.karam.androapp2020.extra.KEY" );
					if ( key != null && key.length() > 0 ) {
						String filePath =
								intent.getStringExtra( "com.welvivik.karam.androapp2020.extra.PATH" );
						if ( intent.getBooleanExtra( AudioCacheService.EXTRA_AUTOPLAY, false ) ) {
							PendingIntent pi =
									intent.getParcelableExtra( EXTRA_AUTOPLAY_INTENT );
							if ( pi != null ) {
								try {
									pi.send();
								} catch ( PendingIntent.CanceledException ce ) {
								}
								}
							}
						boolean decrement =
								isDownloadPending( key );
						if ( decrement ) {
							if ( pendingDownloads != null ) {
								pendingDownloads.remove( key );
								if ( pendingDownloads.isEmpty() )
									pendingDownloads =
										null;
							}
							broadcastDownloaded( key, filePath );
							activeDownloads--;
							if ( activeDownloads <= 0 ) {
								activeDownloads =
									0;
								saveIfChanged();
								stopForeground( true );
							}
									} else {
							broadcastDownloaded( key, filePath );
							}
						}
					return;
				}
				// Cancellation resolves a pending key silently.
				if ( "com.welvivik.karam.androapp2020.AudioCacheUpdater.broadcast.CANCELLED".equals( action ) ) {
					String key =
							intent.getStringExtra( "com.welvivik.karam.androapp2020.extra.KEY" );
					if ( key != null && key.length() > 0 ) {
						if ( isDownloadPending( key ) ) {
							if ( pendingDownloads != null ) {
								pendingDownloads.remove( key );
								if ( pendingDownloads.isEmpty() )
									pendingDownloads =
										null;
							}
							activeDownloads--;
							if ( activeDownloads <= 0 ) {
								activeDownloads =
									0;
								saveIfChanged();
								stopForeground( true );
							}
						}
					}
					return;
				}
				// An error resolves a pending key silently as well; no error is broadcast.
				if ( "com.welvivik.karam.androapp2020.AudioCacheUpdater.broadcast.ERROR".equals( action ) ) {
					String key =
							intent.getStringExtra( "com.welvivik.karam.androapp2020.extra.KEY" );
					if ( key != null && key.length() > 0 ) {
						if ( isDownloadPending( key ) ) {
							if ( pendingDownloads != null ) {
								pendingDownloads.remove( key );
								if ( pendingDownloads.isEmpty() )
									pendingDownloads =
										null;
							}
							activeDownloads--;
							if ( activeDownloads <= 0 ) {
								activeDownloads =
									0;
								saveIfChanged();
								stopForeground( true );
							}
						}
					}
				}
			}
		}

		/**
		 * Receives AudioCacheLoader replies, for a plain load of the current file and for
		 * merge-and-delete loads.
		 */
		public class AudioCacheLoaderReceiver extends BroadcastReceiver
		{
			public void onReceive( Context context, Intent intent )
			{
				String action = intent.getAction();
				if ( "com.welvivik.karam.androapp2020.AudioCacheLoader.broadcast.LOADED".equals( action ) ) {
					String fileName =
							intent.getStringExtra( AudioCacheService.EXTRA_FILENAME );
					if ( fileName != null && fileName.length() > 0 ) {
						// Merge-and-delete: the loaded file's map absorbs the current entries,
						// becomes current under currentFileName, and the old file is deleted.
						if ( intent.getBooleanExtra( "com.welvivik.karam.androapp2020.extra.MERGE_AND_DELETE", false ) ) {
						// Merge the loaded map into the current one, then delete the loaded file.
							if ( fileName != null && fileName.length() > 0
							&&  !fileName.equals( currentFileName ) ) {
								// The map is looked up by the loaded name, so the merge runs only
								// if a map is registered under that name.
								AudioCacheMap fileCache = getCacheMap( fileName );
								if ( fileCache != null ) {
									fileCache.deleteListener = mapListener;
									fileCache.statusListener = cacheListener;
								// Keep the entries of our current map.
								   if ( fileCache != cache && cache != null )
									   fileCache.merge( cache );
								   // From here the loaded map is the current one and is registered
								   // under the current file name as well.
								   cache = fileCache;
									registerMap( currentFileName, cache );
											// getFileStreamPath resolves the name in the app's
											// private files directory; the deletion result is
											// ignored.
											File existingFile =
													AudioCacheService.this
														.getFileStreamPath( fileName );
											String filePath =
													existingFile.getAbsolutePath();
											if ( existingFile.exists() ) {
												new FileDeleter( new FileDeleter.Callback()
												{
													@Override
													public void onComplete( boolean ok )
													{
													}

												}
												).execute( filePath );
									}
									// The merged file is flagged so wasNotFound reports it, and
									// its own registry entry is removed.
									markNotFound( AudioCacheService.this, fileName );
									if ( fileName != null && fileName.length() > 0 && cacheMap != null )
										cacheMap.remove( fileName );
									// Stamping the change makes the next saveIfChanged write the
									// merged map under the current name.
									lastChangeTime = System.currentTimeMillis();
									broadcastLoaded( fileName );
								}
							}
						} else if ( fileName.equals( currentFileName ) ) {
						 // A plain load of the current file adopts the registered map, merges any
						 // entries gathered meanwhile and clears the loading state. A LOADED reply
						 // for any other name without the merge flag is ignored.
						 setCurrentFile( fileName, true );
						 	if ( fileName.equals( queuedLoadFileName ) )
								queuedLoadFileName = "";
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded( fileName );
							loadingFileName = "";
							}
					}
					return;
				}
				if ( "com.welvivik.karam.androapp2020.AudioCacheLoader.broadcast.CANCELLED".equals( action ) ) {
					String fileName =
							intent.getStringExtra( AudioCacheService.EXTRA_FILENAME );
					// Only the load in flight is reported, so a stale cancellation for another
					// name is ignored.
					if ( fileName != null && fileName.equals( loadingFileName ) ) {
						broadcastCancelled( fileName );
						loadingFileName = "";
					}
					return;
				}
				// A missing merge file is only flagged; a missing file for the current load is
				// reported as an error.
				if ( "com.welvivik.karam.androapp2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action ) ) {
					String fileName =
							intent.getStringExtra( AudioCacheService.EXTRA_FILENAME );
				// Remember a missing merge file so it isn't looked for again.
					if ( intent.getBooleanExtra( "com.welvivik.karam.androapp2020.extra.MERGE_AND_DELETE", false ) ) {
						markNotFound( AudioCacheService.this, fileName );
						return;
					}
					// Only the load in flight is reported and cleared.
					if ( fileName != null && fileName.equals( loadingFileName ) ) {
							broadcastError();
						loadingFileName = "";
					}
					return;
				}
				// Errors in merge loads are dropped silently; only the current load's error is
				// broadcast.
				if ( "com.welvivik.karam.androapp2020.AudioCacheLoader.broadcast.ERROR".equals( action ) ) {
					String fileName =
							intent.getStringExtra( AudioCacheService.EXTRA_FILENAME );
					if ( !intent.getBooleanExtra( "com.welvivik.karam.androapp2020.extra.MERGE_AND_DELETE", false ) ) {
						if ( fileName != null && fileName.equals( loadingFileName ) ) {
								broadcastError();
							loadingFileName = "";
						}
					}
					return;
				}
			}
		}

		/**
		 * Receives AudioCacheSaver replies; each reply for the name being saved ends the save and
		 * starts any queued load.
		 */
		public class AudioCacheSaverReceiver extends BroadcastReceiver
		{
			public void onReceive( Context context, Intent intent )
			{
				String action = intent.getAction();
				// The saver has read the map of a closed file, so it can go now.
				String savedName = intent.getStringExtra( AudioCacheService.EXTRA_FILENAME );
				// Runs before the action check, so a SAVED, CANCELLED or ERROR reply naming the
				// closing file each releases its map.
				if ( savedName != null && savedName.equals( closingFileName ) ) {
					registerMap( savedName, null );
					closingFileName = "";
				}

				if ( "com.welvivik.karam.androapp2020.AudioCacheSaver.broadcast.SAVED".equals( action ) ) {
					String fileName =
							intent.getStringExtra( AudioCacheService.EXTRA_FILENAME );
					if ( fileName != null && fileName.equals( savingFileName ) ) {
						// Stamped at reply time, so a change made while the saver ran also counts
						// as saved: a change at 1200 and a reply at 1300 leave hasChangedSinceSave
						// false.
						lastSaveTime = System.currentTimeMillis();
						Intent savedIntent = new Intent();
						savedIntent.setAction( AudioCacheService.ACTION_SAVED );
						savedIntent.addCategory( Intent.CATEGORY_DEFAULT );
						savedIntent.putExtra( AudioCacheService.EXTRA_FILENAME, fileName );
						localBroadcastManager.sendBroadcast( savedIntent );
						savingFileName = "";

				// Start a queued load, if any.
					if ( queuedLoadFileName != null && queuedLoadFileName.length() > 0 ) {
						// savingFileName is already "" here, so a queued load never waits on a
						// save that has just finished.
						loadCache( queuedLoadFileName );
						queuedLoadFileName = "";
					}
					}
					return;
				}
				if ( "com.welvivik.karam.androapp2020.AudioCacheSaver.broadcast.CANCELLED".equals( action ) ) {
					String fileName =
							intent.getStringExtra( AudioCacheService.EXTRA_FILENAME );
					if ( fileName != null && fileName.equals( savingFileName ) ) {
						broadcastCancelled( fileName );
						savingFileName = "";
                  // Start a queued load, if any.
					if ( queuedLoadFileName != null && queuedLoadFileName.length() > 0 ) {
						loadCache( queuedLoadFileName );
						queuedLoadFileName = "";
					}
					}
					return;
				}
				if ( "com.welvivik.karam.androapp2020.AudioCacheSaver.broadcast.ERROR".equals( action ) ) {
					String fileName =
							intent.getStringExtra( AudioCacheService.EXTRA_FILENAME );
					if ( fileName != null && fileName.equals( savingFileName ) ) {
						broadcastError();
						savingFileName = "";
                  // Start a queued load, if any.
					if ( queuedLoadFileName != null && queuedLoadFileName.length() > 0 ) {
						loadCache( queuedLoadFileName );
						queuedLoadFileName = "";
					}
					}
					return;
				}
			}
		}
	}
