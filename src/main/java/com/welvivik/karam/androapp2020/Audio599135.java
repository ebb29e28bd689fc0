/*
 * Runs a music-player screen that lists a playlist in a RecyclerView and drives playback through a
 * bound AudioService, with a second binding to AudioCacheService for downloads and cached state.
 * The playlist is either built straight from string-array resources or loaded and expanded by
 * Audio599135_PlaylistManager. The manager's results come back as local broadcasts and reach the
 * service through applyLoadedPlaylist. Playback changes flow back from the service as local
 * broadcasts that update the seek bar, time labels, title and play/pause buttons, and a one-second
 * Runnable polls the position while playing. Shuffle and repeat modes are stored in one shared
 * preferences file and mirrored into both this screen's playlist and the service's playlist.
 * onStart binds both services and registers three receivers, and onStop undoes all of it;
 * audioService stays null until the first connection arrives, so most handlers check it before
 * use.
 */
package com.welvivik.karam.androapp2020;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Besides being the screen, the activity is the click listener for the player controls and the
 * adapter's listener for row taps and long-press menus, so all user input reaches the methods
 * below.
 */
public class Audio599135 extends AndromoActivity
                                 implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener,
                                 PlaylistAdapter.OnTrackContextMenuListener {


	/**
	 * Keys under which savePlaybackState writes the scroll position, playback state and current
	 * index into this activity's own preferences. The two mode keys are stored in the shared file
	 * from getModePreferences instead.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
	/**
	 * File name handed to the playlist manager for load, save and expand, and to createLoadIntent
	 * in the cache-then-play path so the reload uses the same file.
	 */
	private static final String PLAYLIST_FILENAME = "Audio599135_playlist.json";
	/**
	 * Cache file the cache service is switched to each time it connects; see cacheConnection.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";

	private static boolean debug = true;
	private static AndromoActivity.SharedUtils sharedUtils = new AndromoActivity.SharedUtils();

	/**
	 * True while the track-info dialog (id 2) should be showing. It is saved across recreation,
	 * and when set onCreate loads the playlist with a max age of zero.
	 */
	boolean showingTrackInfo;
	/**
	 * Text shown in dialog 2, filled by fillTrackInfo and saved in onSaveInstanceState so the
	 * dialog can be rebuilt after recreation; trackInfoScrollY restores the description's scroll
	 * offset.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * Item whose metadata is being fetched. The metadata listeners compare against it by identity,
	 * so clearing or replacing it makes a late result be dropped.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Running metadata task, cancelled by the progress dialog's cancel listener, by
	 * releaseBackgroundTrackInfoService and in onDestroy.
	 */
	MetadataTask metadataTask;
	/**
	 * Live-stream URL for which isNewUrl returns false, so track info for that URL is shown from
	 * StreamInfo.empty() without starting a fetch. It survives recreation through the saved
	 * instance state.
	 */
	volatile String lastFailedUrl;
	/**
	 * Whether saved playlist state exists. When true the list goes through the playlist manager,
	 * is saved again in onStop, and is reloaded or re-expanded in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when track 0 should start once both the playlist and the service are ready; consumed by
	 * refreshList or the player connection.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * refreshNeeded decides whether the refresh item stays in the options menu. progressStarted
	 * records a spinner request made before that item existed, so onCreateOptionsMenu can start
	 * the spinner once the menu is built.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressStarted;
	private boolean refreshNeeded;
	private Playlist playlist;
	private CacheObserver cacheObserver;

	
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so quick repeated taps replace the text instead of queueing
	 * several toasts.
	 */
	private Toast toast = null;

	/**
	 * Tint colours for the player controls. applyToolbarColors replaces these start values from
	 * the toolbar theme or from the swatch callback.
	 */
	private int iconColor = -536870913;
	private int accentColor = -536870913;
	
	private int toolbarColor;
	
	/**
	 * serviceBindRequested keeps onStart from binding again while a bind is already in flight.
	 * onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Flags that gate both the long-press menu entries and their handlers in
	 * onContextItemSelected.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuShown = true;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still
	 * refer to the service after onStop has unbound it.
	 */
	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * Visibility the next blink tick applies to the current-time label.
	 */
	private boolean blinkVisible = false;
	/**
	 * Used to post dialog and toast work from metadata callbacks and error paths onto the thread
	 * that created the activity.
	 */
	private final Handler handler = new Handler();
	/**
	 * Cached views are looked up lazily by the setters below; onStop and playTrack drop some of
	 * them so the next access finds them again.
	 */
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Position of this class in the activity_000_classes array, found in onCreate. It stays -1
	 * when no entry matches and is used to pick the title for generic share text.
	 */
	int activityIndex = -1;
	/**
	 * Ringtone request held across the permission and write-settings round trips: code 1, 2 or 3
	 * picks ringtone, notification or alarm, and value is the track index. Both go back to -1 once
	 * the flow ends or is declined.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestValue = -1;
	/**
	 * Last text put in the title view; other handlers compare it with the no_track placeholder,
	 * and it is saved across recreation.
	 */
	private String statusText;
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once, by
	 * refreshList or by the player connection, whichever finds both the playlist and the service
	 * first.
	 */
	private int autoPlayTrack = -1;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	
	

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();
		boolean result = false;

		// Each branch sets result only when it handled the item, and anything left false is passed
		// on to the superclass. The shuffle branches change the mode but leave result false, so
		// the superclass also sees those items.
		switch (id) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;

		case R.id.repeat_mode_off:
			// The repeat choices apply only once a playlist exists; without one they fall through
			// to the superclass.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.refresh:
			// Saves the scroll position first, then asks the playlist manager to rebuild the list.
			// The spinner started inside expandPlaylist runs until a PLAYLIST_EXPANDED or
			// ERROR_EXPANDING broadcast stops it.
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			result = true;
			break;

		case R.id.share:
			// Share text is chosen in order: the service's current title, plus the location when
			// the item is streamed; else a description of this playlist's current item; else a
			// generic line naming the activity title. For example, a streamed item titled Song
			// gives the listening_to text for Song, then a space and the item's location.
			String message = "";

			if ((audioService != null) && audioService.hasTrack()) {
				String trackTitle = audioService.getTitle();

				// The no_track placeholder counts as no title, so it never appears in shared text.
				if ((trackTitle != null) && trackTitle.length() > 0 && (!trackTitle.equals(getString(R.string.no_track)))) {
					message = getString(R.string.listening_to, trackTitle);
				}

				AudioItem item = audioService.getCurrentItem();
				if (item != null && item.isStreamed()) {
					if (message.length() > 0) {
						message += " ";
					}

					message += item.location;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				message = describeItem(playlist.getCurrentItem());
			}

			if (message.length() == 0) {
				message = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
			}
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
			startActivity(shareIntent);
			result = true;
			break;

		case R.id.stop:
			// Stop is sent as a start request carrying the service's stop action, not as a direct
			// call on the bound object.
			if (audioService != null) {
				Intent intent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			result = true;
			break;

		default:
			break;
		}

		if (!result) {
			result = super.onOptionsItemSelected(menuItem);
		}

		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Ticks the submenu entries that match the stored modes each time the menu is shown, so
		// the checks follow changes made with the indicator buttons.
		final MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);

		if (shuffleMode != null) {
			SubMenu sub = shuffleMode.getSubMenu();

			if (sub != null) {
				final Playlist.ShuffleMode mode = getShuffleMode();
				final int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				final MenuItem item = sub.findItem(id);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		final MenuItem repeatMode = menu.findItem(R.id.repeat_mode);

		if (repeatMode != null) {
			SubMenu sub = repeatMode.getSubMenu();

			if (sub != null) {
				final Playlist.RepeatMode rptMode = getRepeatMode();
				// Any repeat mode other than one-track or all-tracks ticks the off entry.
				int id = R.id.repeat_mode_off;

				switch (rptMode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;

				default:
					break;
				}

				final MenuItem item = sub.findItem(id);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is enabled the share item is pinned to the action bar with its own icon;
		// otherwise it is removed from the menu.
		if (shareMenuShown) {
			final MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when refreshNeeded is set. A spinner requested earlier is
		// started now that the item exists, which resets progressStarted.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressStarted) {

				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Asks the playlist manager service to rebuild the playlist from the four resource arrays and
	 * save it afterward. The builder's playlist is published through setCurrentPlaylist before
	 * startService, carrying the key, stored modes and class name. PlaylistManagerReceiver picks
	 * up the result and stops the spinner started at the end.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.welvivik.karam.androapp2020.Audio599135.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio599135_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.key = "Audio599135/playlist_1039618_886711_599135";
		builder.sourceType = Playlist.SourceType.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio599135_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.welvivik.karam.androapp2020.PlaylistManager.extra.FILES_RES_ID", R.array.Audio599135_track_files);
		intent.putExtra("com.welvivik.karam.androapp2020.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio599135_track_titles);
		intent.putExtra("com.welvivik.karam.androapp2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio599135_track_descriptions);
		intent.putExtra("com.welvivik.karam.androapp2020.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio599135_track_types);
		intent.putExtra("com.welvivik.karam.androapp2020.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.welvivik.karam.androapp2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}
	/**
	 * Below API 23 (M) there is no runtime write-settings grant, so it reports true; from M on it
	 * asks Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}
	
	/**
	 * First step of the ringtone flow when settings can't be written. The request is parked, then
	 * the user is asked to open the system write-settings screen for this package. OK launches it
	 * with request code 50, handled in onActivityResult; cancel, back or any other button clears
	 * the parked request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int value) {
		pendingRequestCode = requestCode;
		pendingRequestValue = value;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:

					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.welvivik.karam.androapp2020"));
					startActivityForResult(intent, 50);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;

					pendingRequestValue = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestValue = -1;
			}

		});
	}
	
	/**
	 * Hands one track to SetRingtoneService after these checks in order: external storage mounted,
	 * playlist present, index valid, item not live, and for TYPE_RINGTONE a device with phone
	 * hardware. Each failed check ends in a toast instead. For example, a live-stream item with
	 * TYPE_ALARM shows unable_to_set_live_stream naming the alarm sound.
	 */
	private void setRingtone(final int value, final int setting) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(value) ? playlist.getItem(value) : null;

				if (item != null) {
					if (!item.source.isLive()) {
						if (!isPhoneCapable() && (setting == RingtoneManager.TYPE_RINGTONE)) {

							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.welvivik.karam.androapp2020.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.welvivik.karam.androapp2020.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.welvivik.karam.androapp2020.SetRingtoneService.RINGTONE_TYPE", setting);
							startService(intent);
						}
					} else {
						String activity = getRingtoneTypeName(setting);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, activity),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,	R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String activity = getRingtoneTypeName(setting);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, activity),
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Second step of the ringtone flow, reached once settings can be written. Without
	 * WRITE_EXTERNAL_STORAGE it requests that permission, first through a rationale dialog when
	 * the system asks for one. requestCode doubles as the permission request code, so
	 * onRequestPermissionsResult can map 1, 2 or 3 back to the ringtone type. With the permission
	 * already granted it sets the ringtone at once and clears the pending request.
	 */
	private void setRingtoneWithPermission(final int requestCode, final int value) {
		pendingRequestCode = requestCode;
		pendingRequestValue = value;

		final int permission = ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final String message = getString(R.string.file_save_permission_request);

				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:

							// pendingRequestCode was set from requestCode at the top of the
							// method, so this request uses the same 1, 2 or 3.
							ActivityCompat.requestPermissions(Audio599135.this,
									new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRequestValue = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestValue = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// Codes outside 1 to 3 do nothing here, but the pending request is still cleared
			// below.
			switch (requestCode) {
			case 1:
				setRingtone(value, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtone(value, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtone(value, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

			pendingRequestCode = -1;
			pendingRequestValue = -1;
		}
	}
	
	/**
	 * Asks the playlist manager to load the saved playlist file if it is no older than maxAge
	 * milliseconds. onCreate passes 0 when restoring the track-info dialog and 24 hours otherwise.
	 * The answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which falls back to
	 * expandPlaylist.
	 */
	private void loadPlaylist(final long maxAge) {
		Intent intent = new Intent("com.welvivik.karam.androapp2020.Audio599135.PlaylistManager.action.LOAD", null, this,
				Audio599135_PlaylistManager.class);
		intent.putExtra("com.welvivik.karam.androapp2020.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.welvivik.karam.androapp2020.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	private void onPlaylistLoaded() {

		boolean updateStatus = false;
		// Decided before the playlist field is replaced, so it compares the service's list with
		// the old one: true when the service has no list or is already on this one.
		boolean shouldStartPlaylist = (audioService != null)
				&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
		// The modes read from preferences override whatever the loaded file held, so the user's
		// last choice wins.
		Playlist.RepeatMode repeatMode = getRepeatMode();
		Playlist.ShuffleMode shuffleMode = getShuffleMode();
		Playlist loadedPlaylist = Audio599135_PlaylistManager.getCurrentPlaylist();

		if (loadedPlaylist != null) {
			playlist = loadedPlaylist;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			// The loaded list goes to the service, the adapter and the indicators, and is then
			// written back through the manager. Unlike the expand path in PlaylistManagerReceiver,
			// a load saves again here.
			applyLoadedPlaylist(playlist);
			refreshList();
			updateModeIndicators();
			savePlaylist();

			if (shouldStartPlaylist) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
			}

			updateStatus = true;
		}

		if (updateStatus) {
			updateControls();

			// A restored paused session resumes the blinking time label.
			if ((audioService != null) && isPlayingCurrent()
					&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
				startBlinking();
			}
		}
	}

	// Hands the loaded playlist to the service, keeping the service's current track selected when the playlists match.
	private void applyLoadedPlaylist(final Playlist loadedPlaylist) {
		if ((audioService != null) && (loadedPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				// unchanged stays true only when this screen's list is the service's own object or
				// matches it on every compared field. Both callers pass the field playlist, so
				// current and loadedPlaylist are the same object here.
				Playlist.initialize();
				Playlist current = playlist;
				boolean unchanged = true;

				if (current != servicePlaylist) {
					if (current != null) {
						if (!ObjectUtils.equal(servicePlaylist.key, current.key)
								|| !ObjectUtils.equal(servicePlaylist.id, current.id)
								|| !ObjectUtils.equal(servicePlaylist.sourceType, current.sourceType)
								|| !ObjectUtils.equal(servicePlaylist.folder, current.folder)
								|| !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
								|| !ObjectUtils.equal(servicePlaylist.className, current.className)
								|| !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
								|| !ObjectUtils.equal(servicePlaylist.loadMode, current.loadMode)
								|| !ObjectUtils.equal(servicePlaylist.items, current.items)
								|| !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
							unchanged = false;
						}
					} else {
						unchanged = false;
					}
				}

				// When they differ, the loaded list is adopted only if isSameAs still treats it as
				// the service's playlist; otherwise the method returns before the service is
				// touched.
				if (!unchanged) {
					if (!servicePlaylist.isSameAs(loadedPlaylist)) {
						return;
					}

					// Keeps the service's index if it still points at the track the service is
					// playing. Otherwise it searches the loaded list for that track, first with
					// equals and then by a case-insensitive location match. Example: the service
					// plays an item at Track.MP3 that no longer equals any loaded item, but loaded
					// item 4 has location track.mp3, so index becomes 4.
					int index = servicePlaylist.getCurrentIndex();

					if ((index == -1)
							|| !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						index = -1;

						if (currentItem != null) {
							if (loadedPlaylist.items != null) {
								for (int i = 0, n = loadedPlaylist.items.size(); i < n; i++) {
									if (currentItem.equals(loadedPlaylist.items.get(i))) {
										index = i;
										break;
									}
								}
							}

							if (index == -1) {
								String location = currentItem.location;

								if ((loadedPlaylist.items != null) && (location != null)) {
									for (int i = 0, n = loadedPlaylist.items.size(); i < n; i++) {
										if (location.equalsIgnoreCase(loadedPlaylist.items.get(i).location)) {
											index = i;
											break;
										}
									}
								}
							}
						}
					}

					// The index found above is applied only when the loaded list accepts it, so a
					// failed search leaves the list's own index in place.
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}

				// Copies the service's playback state into the list so rows drawn from it match
				// what the service is doing.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Reached also when the service had no list at all, so a first load is handed to the
			// service without any matching.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Reads both modes from preferences and redraws the two indicator buttons.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	/**
	 * Replaces the refresh item's view with a ProgressBar. When the menu hasn't been built yet it
	 * only records the request in progressStarted for onCreateOptionsMenu.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {

			refreshMenuItem.setActionView(new ProgressBar(this));
			progressStarted = false;
		} else {
			progressStarted = true;
		}
	}

	/**
	 * Safe to call with no menu item; it always clears the deferred request, so a later menu build
	 * shows no spinner.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {

			refreshMenuItem.setActionView(null);
		}

		progressStarted = false;
	}

	
	
	
	/**
	 * Assumes phone hardware when no TelephonyManager is returned; otherwise any phone type other
	 * than NONE counts. Only ringtones need it, since notification and alarm sounds don't ring for
	 * calls.
	 */
	private boolean isPhoneCapable() {
		boolean result = true;
		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (tm != null) {
			int type = tm.getPhoneType();
			result = (type != TelephonyManager.PHONE_TYPE_NONE);
		}

		return result;
	}
	
	/**
	 * Applies the mode to the service and to this playlist, redraws the indicator and stores the
	 * mode name in the shared mode preferences. getRepeatMode reads that stored name first, so it
	 * wins over the playlist's value on the next read. A null or empty message shows no toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getModePreferences();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				// commit writes synchronously, so a following getRepeatMode already sees the new
				// value.
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Creates the shared Toast on first use and then only swaps its text, so repeated mode changes
	 * replace one another on screen.
	 */
	private void showToast(final String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Same pattern as setRepeatMode, with one addition: switching to shuffle reshuffles this list
	 * and makes the service's list follow the same order.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The order is copied only when its length matches the service list's item count,
				// or the service list is empty. For example, 12 shuffled positions against a
				// 12-item service list are copied, while against 10 items the service list
				// shuffles on its own.
				boolean orderCopied = false;

				// Reuse this activity's shuffle order so both playlists play in the same order.
				if ((playlist != null) && (playlist.shuffleOrder != null)
						&& ((servicePlaylist.items == null) || (servicePlaylist.items.size() == 0)
								|| (playlist.shuffleOrder.size() == servicePlaylist.items.size()))) {
					servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
					orderCopied = true;
				}

				if (!orderCopied) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getModePreferences();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(PREF_SHUFFLE_MODE, mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}
	

	/**
	 * Remembers the text in statusText, then writes it to the title view. The view is looked up
	 * again whenever the cached reference was dropped by onStop or playTrack.
	 */
	private void setTitleText(final String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTotalTimeText(final String time) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTimeText(final String time) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * The same click listener serves OK and Cancel, so callers switch on which button was pressed;
	 * dismissing by back or outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(message).setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Builds the long-press menu. The group id encodes the action (6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share) and the item id carries the track index, which
	 * onContextItemSelected reads back. With no item at a valid index only the info entry is
	 * skipped; the header falls back to a generic title.
	 */
	@Override
	public void onTrackContextMenu(final ContextMenu menu, final int index) {
		if ((playlist != null) && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

				// Ringtone is offered only on devices with phone hardware, matching the check
				// setRingtone makes again later.
				if (ringtoneAllowed && isPhoneCapable()) {
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}

				if (notificationAllowed) {
					menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
				}

				if (alarmAllowed) {
					menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareAllowed) {
					menu.add(4, index, 0, R.string.audio_context_menu_share);
				}
			
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		// The track index travels as the menu item id, and the group id selects the action. Every
		// group handled below returns true even when its allowed flag is off, so the superclass
		// never sees those groups.
		final int index = menuItem.getItemId();
		boolean handled = false;
		
		if (index != -1) {
			int groupId = menuItem.getGroupId();

			switch (groupId) {
			case 1: 
				if (ringtoneAllowed) {
					// Write-settings comes first; without it the request is parked and resumed
					// from onActivityResult with the same code and index.
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				handled = true;
				break;

			case 2: 
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				handled = true;
				break;

			case 3: 
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				handled = true;
				break;

			case 4: 
				if (shareAllowed) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem item = playlist.getItem(index);

						if (item != null) {
							String message = describeItem(item);

							// Same generic fallback as the share option in the options menu.
							if (message.length() == 0) {
								message = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
							}

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				handled = true;
				break;

				
			case 6: 
				// Stores the item and opens progress dialog 3; onPrepareDialog starts the metadata
				// fetch for whatever gettingTrackInfo holds.
				if (playlist != null) {
					final AudioItem item = playlist.getItem(index);

					if (item != null) {
						gettingTrackInfo = item;
						showDialog(3);
					}
				}

				handled = true;
				break;

			case 11: 
				// Downloads the track into the cache and plays it when done. A PLAY intent for
				// AudioService carries the index, playlist id, preference prefix, title and a
				// PendingIntent that reloads this playlist file; it is wrapped in a PendingIntent
				// and given to the cache download as the autoplay action. Each PendingIntent gets
				// a fresh IdGenerator request code so it isn't matched to an earlier one.
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);

					if ((item != null) && item.isCacheable() && !item.source.isLive()) {
						final int requestCode = IdGenerator.next();
						final Playlist currentPlaylist = playlist;
						final String title = item.title;
						final Intent intent = new Intent("com.welvivik.karam.androapp2020.audio.action.PLAY", null, this,
								AudioService.class);
						intent.putExtra("com.welvivik.karam.androapp2020.extra.TRACK_INDEX", index);
						intent.putExtra("com.welvivik.karam.androapp2020.extra.PLAYER_TYPE", 0);

						if (currentPlaylist != null) {
							intent.putExtra("com.welvivik.karam.androapp2020.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						intent.putExtra("com.welvivik.karam.androapp2020.extra.PLAYLIST_MANAGER_PREFIX",
								Audio599135_PlaylistManager.getPreferencePrefix());

						if ((title != null) && !title.isEmpty()) {
							intent.putExtra("com.welvivik.karam.androapp2020.extra.TITLE", title);
						}

						final Intent loadIntent = Audio599135_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						intent.putExtra("com.welvivik.karam.androapp2020.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

						if (pendingIntent != null) {
							// With the cache service bound the download is called directly;
							// otherwise the same request goes out as a DOWNLOAD intent with
							// autoplay on.
							if (audioCacheService != null) {
								audioCacheService.download(item.location, false, true, pendingIntent);
							} else {
								final Intent downloadIntent = new Intent(
										"com.welvivik.karam.androapp2020.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.welvivik.karam.androapp2020.extra.FROM_URI", item.location);
								downloadIntent.putExtra("com.welvivik.karam.androapp2020.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.welvivik.karam.androapp2020.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				handled = true;
				break;

			case 12: 
				// Downloads only, with autoplay off; live and non-cacheable items are skipped
				// without a message.
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);

					if ((item != null) && item.isCacheable() && !item.source.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(item.location);
						} else {
							final Intent intent = new Intent(
									"com.welvivik.karam.androapp2020.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.welvivik.karam.androapp2020.extra.FROM_URI", item.location);
							intent.putExtra("com.welvivik.karam.androapp2020.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				handled = true;
				break;

			case 13: 
				// Cancels a download only while it is queued or downloading, by sending
				// FileDownloader the URI, the current time and the cache file name in use. Needs
				// the cache service bound to read the state.
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem item = playlist.getItem(index);

					if (item != null) {
						final AudioCacheService service = audioCacheService;
						final String location = item.location;

						if ((service.cache != null) && (location != null) && (location.length() > 0)) {
							final CacheItem.State state = service.cache.getState(location);

							if ((state == CacheItem.State.QUEUED) || (state == CacheItem.State.DOWNLOADING)) {
								final Intent intent = new Intent(
										"com.welvivik.karam.androapp2020.FileDownloader.action.CANCEL", null,
										service.getApplicationContext(), FileDownloader.class);
								intent.putExtra("com.welvivik.karam.androapp2020.extra.FROM_URI", location);
								intent.putExtra("com.welvivik.karam.androapp2020.extra.TIMESTAMP", System.currentTimeMillis());
								intent.putExtra("com.welvivik.karam.androapp2020.extra.AUDIO_CACHE_FILENAME",
										service.currentFileName);
								service.startService(intent);
							}
						}
					}
				}
				handled = true;
				break;

			case 14: 
			case 15: 
				// Both groups simply play the track at index.
				playTrack(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case 16: 
				// Pause and stop act only when the service is on this playlist and the index is
				// selectable, so another screen's playback is left alone.
				if ((audioService != null) && (playlist != null)) {
					final boolean isPlayingThisOne = playlist.isSameAs(audioService.getPlaylist())
							&& playlist.canSelect(index);

					if (isPlayingThisOne) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						final Intent intent = new Intent(audioService.pauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				handled = true;
				break;

			case 17: 
				if ((audioService != null) && (playlist != null)) {
					final boolean isPlayingThisOne = playlist.isSameAs(audioService.getPlaylist())
							&& playlist.canSelect(index);

					if (isPlayingThisOne) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						final Intent intent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				handled = true;
				break;

			case 18: 
				// Resets a track's saved position to zero: it seeks the service when the service
				// plays this list, and clears the cache service's stored progress whenever that
				// service is bound. The list is redrawn only when something was reset.
				if ((audioService != null) && (playlist != null)) {
					boolean positionReset = false;
					final boolean isPlayingThisOne = playlist.isSameAs(audioService.getPlaylist())
							&& playlist.canSelect(index);

					if (isPlayingThisOne) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getLocation(index), 0);
						}

						positionReset = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getLocation(index), 0);
						positionReset = true;
					}

					if (positionReset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;

			case 19: 
				// Deletes the cached copy, directly when the cache service is bound, otherwise
				// through a DELETE intent.
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);

					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(item.location);
						} else {
							final Intent intent = new Intent(
									"com.welvivik.karam.androapp2020.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.welvivik.karam.androapp2020.extra.FROM_URI", item.location);
							startService(intent);
						}
					}
				}
				handled = true;
				break;

			default:
				break;
			}
		}

		if (!handled) {
			handled = super.onContextItemSelected(menuItem);
		}

		return handled;
	}

	/**
	 * Makes index the current item, points the service at this playlist and sends a play request
	 * for that index. The title view reference is dropped so the next setTitleText looks it up
	 * again. Nothing happens without a service, or when the adapter's playlist has no item at
	 * index.
	 */
	private void playTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem selected = ((adapter != null) ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null);

		if (selected != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
				intent.putExtra("com.welvivik.karam.androapp2020.extra.TRACK_INDEX", index);
				startService(intent);
				trackTitleView = null;

				// After onStop the object may still exist while unbound, so it binds again with
				// the same intent and lets the connection callback refresh the controls.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateControls();
				}
			}
		}
	}

	/**
	 * On connect, takes the service from the binder and syncs the controls, then reconciles
	 * playlists. A service with an empty list receives this one; a service already on the same
	 * list keeps its own object, and this screen and the adapter switch to it so both share one
	 * instance. A pending auto-play then runs, preferring the intent's index over track 0.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updateControls();

			if ((audioService != null) && isPlayingCurrent()
					&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
				startBlinking();
			}

			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();

					if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					} else if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}

					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}

			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			AudioCacheService service = audioCacheService;

			// Switch the service to the shared cache file, saving whatever cache it had open before.
			if (CACHE_FILENAME.length() > 0) {
				// With a cache open under another name, that cache is saved and closed before the
				// switch; with no name yet the switch passes true, and with no cache at all it
				// passes false.
				if (service.cache != null) {
					if (!CACHE_FILENAME.equals(service.currentFileName)) {
						if ((service.currentFileName == null) || (service.currentFileName.length() <= 0)) {
							service.setCurrentFile(CACHE_FILENAME, true);
						} else {
							service.saveCache(service.currentFileName);
							service.closeCache(service.currentFileName);
							service.setCurrentFile(CACHE_FILENAME, false);
						}
					}
				} else {
					service.setCurrentFile(CACHE_FILENAME, false);
				}
			}

			// Merge this activity's own cache file into the shared one.
			if (("Audio599135_cache.dat".length() > 0)
					&& !AudioCacheService.wasNotFound(service, "Audio599135_cache.dat")
					&& !"Audio599135_cache.dat".equals(service.currentFileName)) {
				Intent intent = new Intent(service, AudioCacheLoader.class);
				intent.putExtra("com.welvivik.karam.androapp2020.extra.FILENAME", "Audio599135_cache.dat");
				intent.putExtra("com.welvivik.karam.androapp2020.extra.MERGE_AND_DELETE", true);
				service.startService(intent);
			}

			// Then a CacheSyncTask checks every playlist item against the files on storage in the
			// background; onStop cancels it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio599135.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			cacheObserver = null;
		}
	};
	
	/**
	 * Each run flips the current-time label between visible and invisible, which marks a paused
	 * track.
	 */
	private BlinkController progressBlinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * True when the service is bound to this object and its playlist matches this screen's by
	 * isSameAs. Most UI updates from the service apply only in that case.
	 */
	private boolean isPlayingCurrent() {
		return (audioService != null) && (playlist != null)
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	private void startBlinking() {
		if (progressBlinker != null) {
			// The running flag keeps a second call from posting another tick while one is
			// scheduled.
			if (!progressBlinker.running) {
				progressBlinker.handler.postDelayed(progressBlinker.task, progressBlinker.interval);
				progressBlinker.running = true;
			}
		}
	}
	
	private void stopBlinking() {
		// Needs the time view to exist, and always leaves the label visible so a stop doesn't
		// freeze it hidden.
		if ((progressBlinker != null) && (currentTimeView != null)) {
			progressBlinker.handler.removeCallbacks(progressBlinker.task);
			progressBlinker.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Polls the service position once a second while it plays, reposting itself through the seek
	 * bar, and stops once isPlaying is false. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {

			if (audioService != null) {
				if (seekBar != null) {
					final int seekPosition = audioService.getPosition();

					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}
				}
			}
		}
	};
	
	/**
	 * Applies service broadcasts to the controls, ignoring all of them unless the service plays
	 * this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			final boolean isPlayingCurrent = isPlayingCurrent();

			if (isPlayingCurrent) {
				if ("com.welvivik.karam.androapp2020.broadcast.STATE_CHANGED".equals(action)) {
					final String state = intent.getStringExtra("com.welvivik.karam.androapp2020.extra.STATE");
					intent.getIntExtra("com.welvivik.karam.androapp2020.extra.PLAYER_TYPE", 0);

					// The state extra must be a PlaybackState name; valueOf rejects anything else.
					switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing shows the new title and the pause button and resets the bar and
					// time while the track loads.
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getTitle());
						}
						
						updatePlayPauseButtons(true);
						stopBlinking();


						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						break;
					case Playing:
						updateControls();
						
						updatePlayPauseButtons(true);
						stopBlinking();

						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();

						break;

					case Stopped:
						// The bar is looked up again here because onStop drops the reference.
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						
						updatePlayPauseButtons(false);
						stopBlinking();

						// Clears the title only when it shows real text, so the no_track
						// placeholder stays.
						if ((statusText != null)
								&& !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}

						break;

					default:
						break;
					}

					// Every state change redraws the list so each row's play state follows the
					// service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.welvivik.karam.androapp2020.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						final int seekPosition = intent.getIntExtra("com.welvivik.karam.androapp2020.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.welvivik.karam.androapp2020.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Empty text becomes no_track. Real text is blanked while the service is
					// stopped and the title isn't already the placeholder, so a stopped player
					// shows no stale title.
					String title = intent.getStringExtra("com.welvivik.karam.androapp2020.extra.NOW_PLAYING_TEXT");

					if ((title == null) || (title.length() == 0)) {
						title = getString(R.string.no_track);
					} else {
						if (audioService != null) {
							AudioService.PlaybackState state = audioService.getPlaybackState();

							if (state == AudioService.PlaybackState.Stopped) {
								if ((statusText != null)
										&& !statusText.equals(getString(R.string.no_track))) {
									title = "";
								}
							}
						}
					}

					setTitleText(title);
				} else if ("com.welvivik.karam.androapp2020.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.welvivik.karam.androapp2020.broadcast.ERROR".equals(action)) {
					final String message = intent.getStringExtra("com.welvivik.karam.androapp2020.extra.ERROR_MESSAGE");

					if (message != null) {
						setTitleText(message);
					}
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.welvivik.karam.androapp2020.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.welvivik.karam.androapp2020.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Routes playlist manager results. A loaded list goes through onPlaylistLoaded; a list that
	 * couldn't be loaded is rebuilt from resources; an expanded list is installed the same way as
	 * a load but without saving, since expandPlaylist already asked for a save; an expansion error
	 * stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.welvivik.karam.androapp2020.Audio599135.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				onPlaylistLoaded();
			} else if ("com.welvivik.karam.androapp2020.Audio599135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.welvivik.karam.androapp2020.Audio599135.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Computed before playlist is replaced, as in onPlaylistLoaded.
				boolean shouldStartPlaylist = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio599135_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyLoadedPlaylist(playlist);
					refreshList();
					updateModeIndicators();

					if (shouldStartPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshSpinner();
			} else if ("com.welvivik.karam.androapp2020.Audio599135.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.welvivik.karam.androapp2020.Audio599135.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String value = intent.getStringExtra("com.welvivik.karam.androapp2020.PlaylistManager.extra.STATUS");
				boolean stopSpinner = false;

				if (value != null) {
					// The status extra must be a PlaylistStatus name; only ERROR_EXPANDING changes
					// anything here.
					PlaylistStatus status = PlaylistStatus.valueOf(value);

					switch (status) {
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;

					case ERROR_EXPANDING:
						stopSpinner = true;
						break;

					default:
						break;
					}
				}

				if (stopSpinner) {
					stopRefreshSpinner();
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}
	/**
	 * Re-syncs every control with the service. When the service plays this list, the bar is
	 * enabled with its max set to the duration, the title is filled only when unset or showing the
	 * placeholder, the times are shown, polling starts while playing and the seek listener is
	 * installed. Otherwise everything resets to 0:00 and no_track, the bar is disabled and
	 * blinking stops.
	 */
	private void updateControls() {
		// Looked up each time because onStop clears the cached seek bar.
		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null) {
			if ((audioService != null) && isPlayingCurrent()) {
				seekBar.setEnabled(true);
				
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					if ((trackTitleView == null) || (statusText == null)
							|| statusText.equals(getString(R.string.no_track))) {
						setTitleText(audioService.getTitle());
					}

					int seekPosition = audioService.getPosition();

					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					setTotalTimeText((duration != -1) ? TimeFormatter.format(duration)
							: "0:00");

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar sb, int pos, boolean fromUser) {
						// Only user drags are forwarded, so progress set by the poller doesn't
						// seek. The service seeks only if it is still on this list, while the
						// label follows the thumb either way.
						if (fromUser && (audioService != null)) {
							if (isPlayingCurrent()) {
								audioService.seekTo(pos);
							}

							setCurrentTimeText(TimeFormatter.format(pos));

						}
					}

					public void onStartTrackingTouch(SeekBar bar) {
					}

					public void onStopTrackingTouch(SeekBar bar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				
				updatePlayPauseButtons(false);
				
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTitleText(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Dialog 2 shows track info in a view kept in trackInfoView for onPrepareDialog to fill;
	 * closing it either way clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog
	 * whose cancel stops the running metadata task.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;

		switch (id) {
		case 2: 
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			final AlertDialog.Builder builder = new AlertDialog.Builder(
					this);
			builder.setTitle(R.string.track_info_dialog_title);
			
			dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
			break;

		
		case 3: 
			final ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Only a running task leads to removal; without one the cancel leaves the
					// dialog's state alone.
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						gettingTrackInfo = null;
						removeDialog(3);
					}
				}
			});
			dialog = progress;
			break;
		
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Dialog 2 fills each section from the trackInfo fields, hiding heading, divider and text
		// together when a field is empty. The description section also restores the saved scroll
		// offset.
		if (id == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				final TextView titleText = trackInfoView.findViewById(R.id.title_text);

				if (titleText != null) {
					String text = trackInfoTitle;

					// An empty title shows the track_has_no_title text instead of a blank line.
					if ((text == null) || (text.length() == 0)) {
						text = getString(R.string.track_has_no_title);
					}

					titleText.setText(text);
				}
				
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);

				TextView textView = trackInfoView.findViewById(R.id.artist_text);

				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);

				textView = trackInfoView.findViewById(R.id.album_text);

				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);

				textView = trackInfoView.findViewById(R.id.year_text);

				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);

				textView = trackInfoView.findViewById(R.id.shoutcast_text);

				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);

				textView = trackInfoView.findViewById(R.id.description_text);

				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// Posted so the scroll happens after the new text has been laid out;
							// scrolling earlier would be clamped to the old height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 starts the fetch that fits the item. A live stream is queried by
			// StreamMetadataTask unless its URL equals lastFailedUrl, an asset is opened from the
			// app's assets, and anything else is read by FileMetadataTask. Each listener accepts a
			// result only for the same item object that is still waited on.
			final AudioItem item = gettingTrackInfo;

			if (item != null) {
				if (item.source.isLive()) {
					if (isNewUrl(item.location)) {
						gettingTrackInfo = item;

						MetadataListener listener = new MetadataListener() {
							@Override
							public void onMetadataAvailable(AudioItem trackItem, StreamInfo stream) {
								if (gettingTrackInfo != null) {
									if ((trackItem != null) && (trackItem == gettingTrackInfo)
											&& (gettingTrackInfo == item)) {
										if ((trackItem.location != null)
												&& trackItem.location.equals(gettingTrackInfo.location)) {
											showTrackInfo(trackItem, stream);
											gettingTrackInfo = null;
										}
									}
								}
							}
						};

						StreamMetadataTask task = new StreamMetadataTask(listener);
						task.item = item;
						task.callback = new TrackInfoStreamCallback(this, item);
						metadataTask = task;
						task.execute(new String[] { item.location });
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					gettingTrackInfo = item;

					MetadataListener listener = new MetadataListener() {
						@Override
						public void onMetadataAvailable(final AudioItem trackItem, final StreamInfo stream) {
							if (gettingTrackInfo != null) {
								if ((trackItem != null) && (trackItem == gettingTrackInfo)
										&& (gettingTrackInfo == item)) {
									if (item.isAsset()) {
										if ((trackItem.location != null)
												&& trackItem.location.equals(gettingTrackInfo.location)) {
											showTrackInfo(trackItem, stream);
											gettingTrackInfo = null;
										}
									} else if ((trackItem.location != null)
											&& trackItem.location.equals(gettingTrackInfo.location)) {
										showTrackInfo(trackItem, stream);
										gettingTrackInfo = null;
									}
								}
							}
						}
					};

					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(listener);
						task.item = item;
						metadataTask = task;

						try {
							String path = item.location;

							// Asset locations are relative to the playlist folder when one is set:
							// folder music and location a.mp3 open music/a.mp3.
							if ((playlist != null) && (playlist.folder != null) && !"".equals(playlist.folder)) {
								path = playlist.folder + "/" + path;
							}

							AssetFileDescriptor fileDescriptor = getAssets().openFd(path);
							task.execute(new AssetFileDescriptor[] { fileDescriptor });
						} catch (IOException ex) {
							ex.printStackTrace();
							metadataTask = null;
							gettingTrackInfo = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										Toast.makeText(Audio599135.this, R.string.track_info_error_getting_info, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						FileMetadataTask task = new FileMetadataTask(listener);
						task.item = item;
						metadataTask = task;
						task.execute(new String[] { item.location });
					}
				}
			} else if (handler != null) {
				// With no item to fetch, for example after recreation without a saved one, the
				// progress dialog is closed with the error toast.
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
						Toast.makeText(Audio599135.this, R.string.track_info_error_getting_info, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	/**
	 * A null URL counts as already failed, so it never starts a fetch.
	 */
	private boolean isNewUrl(final String url) {
		return (url != null) && !url.equals(lastFailedUrl);
	}
	
	
	/**
	 * Clears the wait state at once so no second result is accepted, then posts the UI work to the
	 * handler: close the progress dialog, fill the fields, reset the scroll to the top and show
	 * dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo stream) {
		metadataTask = null;
		gettingTrackInfo = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, stream);
					Audio599135.this.trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewUrl(item.location);
				}
			});
		}
	}

	/**
	 * Lets go of the background task that fetched the track info, cancelling it if it still runs.
	 */
	void releaseBackgroundTrackInfoService() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		// Clearing this also makes a result already on its way fail the listeners' identity check.
		gettingTrackInfo = null;
	}

	/**
	 * Records in this screen's preferences when the current track was last marked played.
	 */
	void markAsPlayedWithTimestamp() {
		final AudioItem item = (playlist != null) ? playlist.getCurrentItem() : null;

		if (item != null) {
			// Key is PlayedAt: followed by the location; apply writes in the background.
			getPreferences(Context.MODE_PRIVATE).edit()
					.putLong("PlayedAt:" + item.location, System.currentTimeMillis()).apply();
		}
	}

	/**
	 * With real stream info, compared by identity with StreamInfo.empty(), the title gets the
	 * current song after a blank line, and the shoutcast section lists online status, listeners of
	 * limit, peak, max and bitrate, one per line. Otherwise only the item title is used. Artist,
	 * album and year are always set empty here, so those sections stay hidden in dialog 2.
	 */
	private void fillTrackInfo(final AudioItem item, final StreamInfo stream) {
		String shoutcast;

		if ((stream != null) && (stream != StreamInfo.empty())) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = (stream.getSongTitle().length() > 0)
					? item.title + separator + separator + stream.getSongTitle()
					: item.title;
			shoutcast = getString((stream.status != 0) ? R.string.metadata_status_online
					: R.string.metadata_status_offline)
					+ separator
					+ getString(R.string.metadata_current_listeners, Integer.valueOf(stream.listeners),
							Integer.valueOf(stream.listenerLimit))
					+ separator
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(stream.peakListeners))
					+ separator
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(stream.maxListeners))
					+ separator
					+ getString(R.string.metadata_bitrate, Integer.valueOf(stream.bitrate));
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	

	/**
	 * Builds share text: the title, then in parentheses whichever of artist, album and year are
	 * present joined by commas, then the location for streamed items. Example: title Song, album
	 * Best, year 1999 and no artist give Song (Best, 1999). With no title the location alone is
	 * used, and the result is always wrapped in the listening_to text.
	 */
	private String describeItem(final AudioItem item) {
		String message = "";

		if (item != null) {
			String title = item.title;

			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				if (hasArtist || hasAlbum || hasYear) {
					String descr = "";

					if (hasArtist) {
						descr += artist;

						if (hasAlbum) {
							descr += ", " + album;
						}

						if (hasYear) {
							descr += ", " + year;
						}
					} else if (hasAlbum) {
						descr += album;

						if (hasYear) {
							descr += ", " + year;
						}
					} else if (hasYear) {
						descr += year;
					}

					title += " (" + descr + ")";
				}

				if (item.isStreamed()) {
					message = ((title.length() > 0) ? title + " " : title) + item.location;
				} else {
					message = title;
				}
			} else if ((item.location != null) && (item.location.length() > 0)) {
				message = item.location;
			}
		}

		return getString(R.string.listening_to, message);
	}
	
	private static String getAnalyticsEventName() {
		// Lower-cases the type name and adds a suffix, giving audio_event.
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to the text used in toasts. Callers pass only ringtone,
	 * notification or alarm; any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(final int setting) {
		int resourceId = R.string.ringtone;

		switch (setting) {
		case RingtoneManager.TYPE_RINGTONE:
			resourceId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			resourceId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			resourceId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + setting);
		}

		return getString(resourceId);
	}
	
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			// Play hands this playlist to the service and plays its current index, or index 0 when
			// there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());

					int index = 0;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}

					intent.putExtra("com.welvivik.karam.androapp2020.extra.TRACK_INDEX", index);
					intent.putExtra("com.welvivik.karam.androapp2020.extra.PLAYER_TYPE", 0);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.pauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service plays another list, prev and next only move this list's
				// selection and redraw it, without sending anything to the service.
				if (isPlayingCurrent()) {
					final Intent intent = new Intent(audioService.prevAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrent()) {
					final Intent intent = new Intent(audioService.nextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between the two modes; the toast states the new one.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap.
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}
	}

	@Override
	public void onTrackSelected(final int index) {
		// Negative indexes from the adapter are ignored.
		if (index >= 0) {
			playTrack(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	

	/**
	 * Inflates the controls stub, wires the buttons, finds this class's index, restores dialog and
	 * menu state, then obtains the playlist one of three ways. While the playlist manager is busy
	 * it waits for its broadcast; with saved state it loads through the manager; otherwise it
	 * builds the list straight from resources.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio599135_activity_title);

		final ViewStub stub = findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = findViewById(R.id.prev);

		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.next);

		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_shuffle);

		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_repeat);

		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Matches the full class name against the package name plus each array entry: an entry
		// Audio599135 matches when this class is com.welvivik.karam.androapp2020.Audio599135, and
		// its position becomes activityIndex.
		if (activityIndex == -1) {

			String[] mediaActivities = getResources().getStringArray(R.array.activity_000_classes);
			String testName = getClass().getName();
			String prefix = getPackageName() + ".";

			for (int i = 0, n = mediaActivities.length; i < n; i++) {
				if (testName.equals(prefix + mediaActivities[i])) {
					activityIndex = i;
					break;
				}
			}
		}

		boolean handled = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// handled becomes true when a dialog was up or a fetch was pending, which makes the
			// load below use a max age of zero.
			handled = showingTrackInfo;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");

			if (gettingTrackInfo != null) {
				handled = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTitleText(statusText);
			}

			progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if (intent != null) {
			// -1 means no auto-play request; the value is consumed by refreshList or the player
			// connection.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// A busy manager will broadcast its result itself, so a new load or build is started only
		// when it is idle.
		if (!Audio599135_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.hasSavedState(this);

			if (playlistExpandable) {
				refreshNeeded = true;
				// A saved list is loaded through the manager. It must be younger than 24 hours,
				// except when restoring track info, where the max age is 0.
				loadPlaylist(
						(showingTrackInfo || handled) ? 0
								: (24 * DateUtils.HOUR_IN_MILLIS));
			} else {
				// Without saved state the list is built synchronously from the four resource
				// arrays, using the stored modes, and shown at once.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.key = "Audio599135/playlist_1039618_886711_599135";
				builder.loadMode = Playlist.Builder.LoadMode.RESOURCES;
				Resources resources = getResources();
				builder.setResources(resources.getStringArray(R.array.Audio599135_track_files),
						resources.getStringArray(R.array.Audio599135_track_titles),
						resources.getStringArray(R.array.Audio599135_track_descriptions),
						resources.getStringArray(R.array.Audio599135_track_types));
				builder.sourceType = Playlist.SourceType.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// While the manager is still working, only a fresh start reads the saved-state flag; a
			// recreated activity keeps the flags restored above. The spinner is shown again if an
			// expansion is running.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.hasSavedState(this);
				refreshNeeded = playlistExpandable;
			}

			if (Audio599135_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdManager.attachTo(this, contentAdLayout);

		Display currentDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();

		if (currentDisplay != null) {
			displayRotation = currentDisplay.getRotation();
		}

		// -1 asks applyToolbarColors to take the icon colour from the toolbar theme;
		// onToolbarSwatchReady may repaint later.
		applyToolbarColors(-1);
	}
	
	/**
	 * Creates the adapter once and later only swaps its playlist, then restores the scroll
	 * position stored by savePlaybackState and runs a pending auto-play. Auto-play fires only
	 * while the service is loading or is paused on another list; either way the request is
	 * consumed.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if ((playlist != null) && (audioService != null)) {
				if (autoPlayTrack >= 0) {
					boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist());

					if (audioService.isLoading()
							|| (audioService.isPaused() && (!playingCurrent))) {
						playTrack(autoPlayTrack);
					}

					autoPlayTrack = -1;

					autoPlayPending = false;
				} else if (autoPlayPending) {
					boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist());

					if (audioService.isLoading()
							|| (audioService.isPaused() && (!playingCurrent))) {
						playTrack(0);
					}

					autoPlayPending = false;
				}
			}
		}
	}
	
	@Override
	protected void onStart() {
		// Binds both services once per start, registers the three local receivers only if they
		// aren't registered already, then syncs the controls.
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// The cache service binding shares this guard, so it is also made only when the player
		// binding is.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.welvivik.karam.androapp2020.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.welvivik.karam.androapp2020.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.welvivik.karam.androapp2020.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.welvivik.karam.androapp2020.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.welvivik.karam.androapp2020.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.welvivik.karam.androapp2020.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.welvivik.karam.androapp2020.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.welvivik.karam.androapp2020.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.welvivik.karam.androapp2020.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.welvivik.karam.androapp2020.Audio599135.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.welvivik.karam.androapp2020.Audio599135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.welvivik.karam.androapp2020.Audio599135.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.welvivik.karam.androapp2020.Audio599135.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.welvivik.karam.androapp2020.Audio599135.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updateControls();
	}
	
	/**
	 * Named by a fixed string rather than this activity's own preferences, so the stored modes
	 * don't depend on the activity class.
	 */
	private SharedPreferences getModePreferences() {
		return getSharedPreferences("com.welvivik.karam.androapp2020.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Stores the first fully visible row, the playlist's playback state and its current index. -1
	 * from findFirstCompletelyVisibleItemPosition, when no row is fully visible, becomes 0.
	 */
	void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, listIndex);

					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are stored before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * The preference is read with SEQUENTIAL as the default, so mode is null only when
	 * getSharedPreferences returns null; then the playlist, the service and finally SEQUENTIAL are
	 * tried. A stored name that isn't a ShuffleMode makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {

		SharedPreferences prefs = getModePreferences();
		Playlist.ShuffleMode mode = null;

		if (prefs != null) {
			String currentMode = prefs.getString(PREF_SHUFFLE_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(currentMode);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}
	
	/**
	 * Works like getShuffleMode, with OFF as the default and the same throw on an unknown stored
	 * name.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getModePreferences();
		Playlist.RepeatMode mode = null;

		if (prefs != null) {
			String currentMode = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(currentMode);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}
	
	/**
	 * Sequential draws the plain icon in the accent colour; shuffle keeps the current drawable and
	 * uses the icon colour.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null) {
			int color;

			switch (mode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = accentColor;
				break;

			case SHUFFLE:
				color = iconColor;
				break;

			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Off uses the accent colour on the plain icon, one-track the icon colour on the repeat-one
	 * icon, and all-tracks the icon colour on the plain icon. The filter set at the end replaces
	 * any set inside the switch.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
		ImageView repeatButton = findViewById(R.id.indicator_repeat);

		if (repeatButton != null) {
			int color;

			switch (mode) {
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = accentColor;
				break;

			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = iconColor;
				break;

			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = iconColor;
				break;

			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stores the scroll position and track each time the screen leaves the foreground.
		savePlaybackState();
		retainingInstance = false;
	}
	
	/**
	 * Publishes the current list through setCurrentPlaylist before starting the SAVE request, so
	 * the manager saves this exact object.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.welvivik.karam.androapp2020.Audio599135.PlaylistManager.action.SAVE", null, this,
				Audio599135_PlaylistManager.class);
		intent.putExtra("com.welvivik.karam.androapp2020.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio599135_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Shows pause in place of play only while playing and while the service is on this list;
	 * exactly one of the two buttons is visible afterwards.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		final boolean show = playing && isPlayingCurrent();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Saves the playlist unless the manager is already saving or expanding, cancels the cache
	 * sync, unbinds both services, unregisters the receivers and drops view references, so onStart
	 * can set all of it up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio599135_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;

		seekBar = null;
		stopRefreshSpinner();
	}

	
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Stores the track-info dialog and menu state that onCreate reads back; the scroll offset is
	 * taken from the live view only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(final Bundle instanceState) {
		super.onSaveInstanceState(instanceState);

		if (gettingTrackInfo != null) {
			instanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}

		instanceState.putString("LastBad7Html", lastFailedUrl);
		instanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && (trackInfoView != null)) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				instanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		instanceState.putString("TrackInfoTitle", trackInfoTitle);
		instanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		instanceState.putString("TrackInfoArtist", trackInfoArtist);
		instanceState.putString("TrackInfoYear", trackInfoYear);
		instanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		instanceState.putString("TrackInfoDescription", trackInfoDescription);
		instanceState.putBoolean("StartProgressWhenActionReady", progressStarted);
		instanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		instanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		instanceState.putString("StatusText", statusText);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Resyncs with the playlist manager's last recorded status: an expanded list is expanded
	 * again, and a saved one is reloaded if younger than 24 hours.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio599135_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * DateUtils.HOUR_IN_MILLIS);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdManager.attachTo(this, contentAdLayout);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio599135_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isParentReachable() {
		return sharedUtils.isParentReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * A swatch of -1 means none was found, so the controls keep their background and only the icon
	 * colours are applied.
	 */
	@Override
	protected void onToolbarSwatchReady(final int swatch, final int clrIcon) {
		if (swatch != -1) {
			toolbarColor = swatch;
			LinearLayout layout = findViewById(R.id.music_controls);

			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}

		}

		applyToolbarColors(clrIcon);
	}
	
	/**
	 * -1 means take the icon colour from the toolbar theme. The accent starts equal to the icon
	 * colour and is derived from the theme when one resolves. Play, pause, prev, next and the text
	 * labels get the icon colour; the two mode indicators get the accent.
	 */
	private void applyToolbarColors(final int clrIcon) {
		if (clrIcon == -1) {
			int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);

			if (themeId != 0) {

				iconColor = ThemeUtils.colorOf(ThemeUtils.resolveTheme(this, themeId));
			}
		} else {
			iconColor = clrIcon;
		}

		accentColor = iconColor;

		int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);

		if (themeId != 0) {
			accentColor = ThemeUtils.deriveAccent(ThemeUtils.resolveTheme(this, themeId),
					iconColor);
		}

		ImageView imageView = findViewById(R.id.play);

		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.pause);

		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(R.id.track_title);

		if (textView != null) {
			textView.setTextColor(iconColor);
		}

		textView = findViewById(R.id.time_current);

		if (textView != null) {
			textView.setTextColor(iconColor);
		}

		imageView = findViewById(R.id.prev);

		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.next);

		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.indicator_shuffle);

		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.indicator_repeat);

		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);

		if (textView != null) {
			textView.setTextColor(iconColor);
		}
	}
	
	/**
	 * Request codes 1, 2 and 3 map to ringtone, notification and alarm, and an empty result array
	 * counts as denied. Other codes go to the superclass, and the pending request is cleared
	 * afterwards in every case.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[],
			final int[] results) {

		switch (requestCode) {
		case 1:
			if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingRequestValue, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, results);
			break;
		}

		pendingRequestCode = -1;
		pendingRequestValue = -1;
	}
	
	/**
	 * Code 50 returns from the write-settings screen. The result code is ignored and
	 * canWriteSettings is checked again; on success the parked request resumes at the
	 * storage-permission step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingRequestValue != -1)) {
					setRingtoneWithPermission(pendingRequestCode, pendingRequestValue);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestValue = -1;
			}

			break;

		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy() {
		// Cancels any metadata fetch so its listener can't show a dialog on a destroyed activity.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Reconciles the cache service's records with files on external storage for every playlist
	 * item in the background and returns whether anything changed. onPostExecute redraws the list
	 * only if so and the task wasn't cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio599135 activity;

		@Override
		protected final Object doInBackground(final Object... args) {
			boolean shouldUpdate = false;

			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				String state = Environment.getExternalStorageState();
				// A read-only mount still counts, since the checks only need to see whether files
				// exist.
				boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(state)
						|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

				boolean autoDownload = ConnectionSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean playingCurrent = activity.playlist
							.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, an empty item stands in for the current
					// track, so no row matches it.
					AudioItem currentItem = (playingCurrent ? activity.audioService.getCurrentItem()
							: AudioItem.empty());
					int n = activity.playlist.size();

					for (int i = 0; i < n; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String url = item.location;
							// Locations are compared after normalizeLocation and ignoring case, so
							// two spellings of the same address match.
							boolean currentTrack = ((currentItem != null)
									&& (item.location != null) && (currentItem.location != null))
											&& AudioItem.normalizeLocation(item.location)
													.equalsIgnoreCase(AudioItem
															.normalizeLocation(currentItem.location));

							if (activity.audioCacheService.isDownloaded(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

								// A persistent entry whose file is gone loses its downloaded flag;
								// a present file leaves it as is.
								if (cacheItem.persistent) {
									boolean fileExists = false;

									if (hasExternalStorage) {
										if ((activity.audioCacheService != null) && (cacheItem.filePath != null)
												&& (cacheItem.filePath.length() > 0)) {
											String filePath = activity.audioCacheService
													.getFilePath(cacheItem.filePath);
											File file = new File(filePath);
											fileExists = file.exists();
										}
									}

									if (!fileExists) {
										activity.audioCacheService.setDownloaded(url, false);
										shouldUpdate = true;
									}
								} else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
									boolean fileExists = false;

									if (hasExternalStorage) {
										if ((activity.audioCacheService != null) && (cacheItem.filePath != null)
												&& (cacheItem.filePath.length() > 0)) {
											String filePath = activity.audioCacheService
													.getFilePath(cacheItem.filePath);
											File file = new File(filePath);
											fileExists = file.exists();
										}
									}

									if (fileExists) {
										activity.audioCacheService.setDownloaded(url, true);
									} else {
										activity.audioCacheService.setStatus(url,
												CacheItem.State.NONE);
									}

									shouldUpdate = true;
								}

								CacheItem.State newState = cacheItem.state;

								// With auto-download on, queued items start downloading. Rows
								// marked playing or streaming that aren't the service's current
								// track revert to STOPPED.
								if (autoDownload && (newState == CacheItem.State.QUEUED)) {
									if (item.isCacheable() && !item.source.isLive()) {
										activity.audioCacheService.downloadFile(item.location);
									}
								} else if ((newState == CacheItem.State.PLAYING)
										|| (newState == CacheItem.State.STREAMING)) {
									if ((!playingCurrent) || (!currentTrack)) {
										activity.audioCacheService.setStatus(url,
												CacheItem.State.STOPPED);
										shouldUpdate = true;
									}
								}
							}

							// The current track's row mirrors the service: STREAMING or PLAYING
							// while it plays, PAUSED while paused.
							if (playingCurrent && currentTrack) {
								AudioService service = activity.audioService;

								if (service != null) {
									String location = item.location;

									if (service.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.audioCacheService.setStatus(location,
													CacheItem.State.STREAMING);
										} else {
											activity.audioCacheService.setStatus(location,
													CacheItem.State.PLAYING);
										}

										shouldUpdate = true;
									} else if (activity.audioService.isPaused()) {
										activity.audioCacheService.setStatus(location,
												CacheItem.State.PAUSED);
										shouldUpdate = true;
									}
								}
							}

						}
					}
				} else {
					// Without a bound player only the file checks run, skipping entries that
					// aren't downloaded or whose persistent file is still there.
					int n = activity.playlist.size();

					for (int i = 0; i < n; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String url = item.location;

							if (!activity.audioCacheService.isDownloaded(url)) {
								continue;
							}

							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

							if (cacheItem.persistent) {
								boolean fileExists = false;

								if (hasExternalStorage) {
									if ((activity.audioCacheService != null) && (cacheItem.filePath != null)
											&& (cacheItem.filePath.length() > 0)) {
										String filePath = activity.audioCacheService
												.getFilePath(cacheItem.filePath);
										File file = new File(filePath);
										fileExists = file.exists();
									}
								}

								if (fileExists) {
									continue;
								}

								activity.audioCacheService.setDownloaded(url, false);
							} else {
								if (cacheItem.state != CacheItem.State.DOWNLOADED) {
									continue;
								}

								boolean fileExists = false;

								if (hasExternalStorage) {
									if ((activity.audioCacheService != null) && (cacheItem.filePath != null)
											&& (cacheItem.filePath.length() > 0)) {
										String filePath = activity.audioCacheService
												.getFilePath(cacheItem.filePath);
										File file = new File(filePath);
										fileExists = file.exists();
									}
								}

								if (fileExists) {
									activity.audioCacheService.setDownloaded(url, true);
								} else {
									activity.audioCacheService.setStatus(url, CacheItem.State.NONE);
								}
							}

							// Any item that reaches this point changed its record, so the list
							// needs a redraw.
							shouldUpdate = true;
						}
					}
				}
			}

			return new Boolean(shouldUpdate);
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(final Object param) {
			// The background result is always a Boolean, so the cast holds.
			boolean shouldUpdate = ((Boolean) param).booleanValue();

			if (!isCancelled() && shouldUpdate) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
