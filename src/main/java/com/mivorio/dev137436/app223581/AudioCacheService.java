/*
 * Keeps an index of downloaded audio files keyed by URL (an AudioCacheMap), starts downloads
 * through FileDownloader, and hands the loading and saving of named index files to the
 * AudioCacheLoader and AudioCacheSaver services. Those workers, FileDownloader and
 * AudioCacheUpdater report back through local broadcasts. Four inner receivers turn these reports
 * into map updates and into AudioCache.broadcast.* intents for the rest of the app. Shared state
 * is the current map with its name (cacheMap/currentFile), a static registry of maps by file name
 * that the saver and loader reach by name, and a pending-URL set plus a counter that keep the
 * service in the foreground while downloads run. onCreate must run before anything broadcasts,
 * because it sets the broadcaster and the cache directory.
 */
package com.mivorio.dev137436.app223581;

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
 * Every AudioCacheController call works on whatever map cacheMap references at that moment, and
 * that map changes on switchCurrent, on a merging load and on destroy.
 */
public class AudioCacheService extends Service implements AudioCacheController {
	private static final String TAG = "AudioCacheService";
	
	private static final String NOTIFICATION_CHANNEL = "audio_cache";
	
	/**
	 * markNotFound stores its "notfound_" flags in a private preferences file of this name.
	 */
	private static final String PREFERENCES_NAME = TAG;		// used to store info about missing files
	
	/**
	 * Static registry of index maps by file name, shared by every instance and reached by name
	 * through getCacheMap. It stays null until the first registerMap call creates it.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	
	/**
	 * URLs whose downloads this service counted in activeDownloads. Created lazily by addPending,
	 * and set back to null by the receivers once emptied, so every reader checks for null first.
	 */
	private Set<String> pendingUrls;
	
	/**
	 * Name the saver is working on. startSaver ignores another request for the same name until a
	 * saver result resets this to "".
	 */
	private String savingFile;
	/**
	 * Name under which cacheMap is registered; "" means no current file. Downloads are tagged with
	 * it so their results can be matched back to this map.
	 */
	String currentFile = "";
	/**
	 * Name the loader is working on. loadFile skips a repeat request, and the loader receiver
	 * resets it to "" on each result for it.
	 */
	private String loadingFile;
	/**
	 * Downloads started or counted but not yet finished. The service stays foreground while it is
	 * above zero, and each result path clamps it at zero.
	 */
	private int activeDownloads;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Set on every item status change and after a load or merge; hasUnsavedChanges compares it
	 * with lastSaveTime.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * When non-empty, this name is loaded as soon as the saver reports any result, then cleared.
	 */
	private String queuedFile = "";
	LocalBroadcastManager broadcaster;
	
	/**
	 * Turns the map's delete reports into DELETED or ERROR broadcasts, with the path in the error
	 * message.
	 */
	private AudioCacheMap.DeleteListener mapCallback = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleted(String fName, String path, boolean success) {
			if (success) {
				broadcastDeleted(fName, path);
			} else {
				broadcastErrorMessage(fName, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * The map exists from construction, before onCreate attaches the status listener.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapCallback);
	
	/**
	 * Attached to the current map as its status listener. It stamps lastChangeTime, so the next
	 * save-if-changed writes the index, and rebroadcasts the change with the status name and the
	 * item key.
	 */
	private StatusListener itemCallback = new StatusListener() {
		@Override
		public void onStatusChanged(String fName, CacheItem.Status value) {
			lastChangeTime = System.currentTimeMillis();
			Intent localIntent = new Intent();
			localIntent.setAction("com.mivorio.dev137436.app223581.AudioCache.broadcast.STATUS_CHANGE");
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			localIntent.putExtra("com.mivorio.dev137436.app223581.extra.STATUS", value.name());
			localIntent.putExtra("com.mivorio.dev137436.app223581.extra.FILE", fName);
			broadcaster.sendBroadcast(localIntent);
			if (listener != null) listener.onStatusChanged(fName, value);
		}
	};
	private StatusListener listener;
	
	public AudioCacheService() {
	}
	
	/**
	 * Starts the saver for the current file only when a change came after the last confirmed save.
	 */
	private void saveCurrent() {
		if (hasUnsavedChanges()) {
			startSaver(currentFile, cacheMap);
		}
	}
	
	/**
	 * Ignores a null or empty key. Otherwise it records the key as missing under "notfound_" plus
	 * the key, for example "notfound_a.idx" for "a.idx". apply() writes asynchronously.
	 */
	private static void markNotFound(Context context, String key) {
		if (key == null || key.length() <= 0) return;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME,
			Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putBoolean("notfound_" + key, true);
				editor.apply();
			}
		}
	}
	
	/**
	 * Registers the map under its name before starting the saver, so the saver can find it through
	 * getCacheMap. A request for the name already being saved is dropped, as is a null map or an
	 * empty name.
	 */
	private void startSaver(String fName, AudioCacheMap map) {
		if (fName != null && fName.length() > 0 && map != null) {
			if (!fName.equals(savingFile)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				registerMap(fName, map);
				intent.putExtra("com.mivorio.dev137436.app223581.extra.FILENAME", fName);
				savingFile = fName;
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}
	
	/**
	 * Returns null for a null or empty name, before any registration, or when nothing is
	 * registered under the name. The static field is copied to a local before use.
	 */
	public static AudioCacheMap getCacheMap(String fName) {
		if (fName != null && fName.length() > 0) {
			Map<String, AudioCacheMap> maps = cacheMaps;
			if (maps != null) {
				return maps.get(fName);
			}
		}
		return null;
	}
	
	/**
	 * Strictly greater: with both times zero, as on a fresh instance, nothing counts as unsaved.
	 */
	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}
	
	/**
	 * Built once and reused, so progress updates replace the same notification. setOnlyAlertOnce
	 * keeps those updates silent.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		NotificationCompat.Builder builder = notificationBuilder;
		if (builder == null) {
			builder = new NotificationCompat.Builder(getApplicationContext(),
				NOTIFICATION_CHANNEL)
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("").setOnlyAlertOnce(true)
				.setOngoing(true).setShowWhen(false);
			notificationBuilder = builder;
		}
		return builder;
	}
	
	/**
	 * A set, so adding a URL twice keeps a single entry.
	 */
	private void addPending(final String url) {
		if (pendingUrls == null) {
			pendingUrls = new ArraySet<>();
		}
		pendingUrls.add(url);
	}
	
	/**
	 * Generic error with an empty FILE extra and no message, used when a load or save fails.
	 */
	final void broadcastError() {
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev137436.app223581.AudioCache.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivorio.dev137436.app223581.extra.FILE", "");
		broadcaster.sendBroadcast(localIntent);
	}
	
	/**
	 * Saves the current map under the given name. startSaver also registers the map under that
	 * name, replacing any map registered there.
	 */
	final void saveFile(String file) {
		startSaver(file, cacheMap);
	}
	
	/**
	 * No-op when cacheMap is null, as it is after onDestroy; the other accessors below share this
	 * guard.
	 */
	public final void setProgress(String url, int percent) {
		final AudioCacheMap map = cacheMap;
		if (map != null) map.setProgress(url, percent);
	}
	
	public final void setStatus(String url, CacheItem.Status status) {
		final AudioCacheMap map = cacheMap;
		if (map != null) map.setStatus(url, status);
	}
	
	final void broadcastDownloaded(String url, String path) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev137436.app223581.AudioCache.broadcast.DOWNLOADED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivorio.dev137436.app223581.extra.FROM_URI", url);
		localIntent.putExtra("com.mivorio.dev137436.app223581.extra.TO_PATH", path);
		broadcaster.sendBroadcast(localIntent);
	}
	
	/**
	 * With no map registered under the name, a fresh map is made current, registered and filled by
	 * starting the loader. Otherwise the registered map gets this service's listeners back and
	 * becomes current. currentFile changes in both cases.
	 */
	final void switchCurrent(String fName, boolean backgroundDownload) {
		AudioCacheMap map = getCacheMap(fName);
		if (map == null) {
			cacheMap = new AudioCacheMap(mapCallback);
			cacheMap.statusListener = itemCallback;
			registerMap(fName, cacheMap);
			loadFile(fName);
		} else {
			map.deleteListener = mapCallback;
			map.statusListener = itemCallback;
			// Merges the map in use into the adopted one, so entries changed during background
			// downloads are kept.
			if (backgroundDownload && cacheMap != null && map != cacheMap) {
				map.mergeFrom(cacheMap);
			}
			cacheMap = map;
		}
		currentFile = fName;
	}
	
	/**
	 * Returns true when the URL is already pending, already cached with its file on disk, or a
	 * download was started. It returns false with no map, an empty URL or no network.
	 */
	public final boolean download(String url, boolean forceDownload, boolean autoplay,
		PendingIntent autoplayIntent) {
		if (isPending(url)) {
			return true;
		}
		if (cacheMap != null &&
			url != null && url.length() > 0) {
			// Example: forceDownload false, URL cached and its file present gives READY, an
			// ALREADY_IN_CACHE broadcast and true. If the cached file is gone, it falls through
			// and downloads again.
			if (!forceDownload && cacheMap.isCached(url)) {
				String path = cacheMap.getPath(url);
				if (new File(path).exists()) {
					cacheMap.setStatus(url, CacheItem.Status.READY);
					broadcaster.sendBroadcast(new Intent()
						.setAction("com.mivorio.dev137436.app223581.AudioCache.broadcast.ALREADY_IN_CACHE")
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtra("com.mivorio.dev137436.app223581.extra.FROM_URI", url)
						.putExtra("com.mivorio.dev137436.app223581.extra.TO_PATH", path));
					return true;
				}
			}
			if (NetworkUtil.isNetworkAvailable()) {
				cacheMap.setStatus(url, CacheItem.Status.QUEUED);
				// Makes sure the cache folder exists before a path inside it is handed to the
				// downloader; the mkdirs result is not checked.
				new File(cacheMap.getDirectory()).mkdirs();
				String path = cacheMap.generatePath(url);
				cacheMap.setPath(url, path);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.mivorio.dev137436.app223581.extra.FROM_URI", url);
				intent.putExtra("com.mivorio.dev137436.app223581.extra.TO_PATH", cacheMap.getPath(url));
				intent.putExtra("com.mivorio.dev137436.app223581.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.mivorio.dev137436.app223581.extra.AUTOPLAY", autoplay);
				// Tags the download with the current file name, so the receiver can tell later
				// whether it belongs to the map still in use.
				intent.putExtra("com.mivorio.dev137436.app223581.extra.AUDIO_CACHE_FILENAME", currentFile);
				intent.putExtra("com.mivorio.dev137436.app223581.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.mivorio.dev137436.app223581.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				intent.putExtra("com.mivorio.dev137436.app223581.extra.OVERWRITE", false);
				ArrayList<String> notAcceptable = new ArrayList<>();
				notAcceptable.add("text/html");
				intent.putStringArrayListExtra("com.mivorio.dev137436.app223581.extra.UNACCEPTABLE_MIME_TYPES", notAcceptable);
				// Only a download that is really started raises activeDownloads and makes the
				// service foreground; its result lowers them again.
				Notification notification = getNotificationBuilder().setContentText("").build();
				activeDownloads++;
				// Goes foreground before the download service starts, and reuses the same
				// notification id that the progress updates replace.
				startForeground(R.id.audio_download_notification, notification);
				startService(intent);
				// The URL becomes pending only after the download is started, so isPending stays
				// false for every path that returns earlier.
				addPending(url);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Ignores empty names and a repeat of the name already loading. The result comes back through
	 * AudioCacheLoaderReceiver, which clears loadingFile.
	 */
	final void loadFile(String file) {
		if (file != null && file.length() > 0) {
			if (!file.equals(loadingFile)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev137436.app223581.extra.FILENAME", file);
				loadingFile = file;
				startService(intent);
				if (file.equals(queuedFile)) queuedFile = "";
			}
		}
	}
	
	final void broadcastDeleted(String url, String path) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev137436.app223581.AudioCache.broadcast.DELETED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivorio.dev137436.app223581.extra.FROM_URI", url);
		localIntent.putExtra("com.mivorio.dev137436.app223581.extra.TO_PATH", path);
		broadcaster.sendBroadcast(localIntent);
	}
	
	/**
	 * Keeping an item maps directly onto its cached flag.
	 */
	public final void setKept(String url, boolean kept) {
		final AudioCacheMap map = cacheMap;
		if (map != null) map.setCached(url, kept);
	}
	
	final void broadcastErrorMessage(String file, String errorMessage) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev137436.app223581.AudioCache.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivorio.dev137436.app223581.extra.ERROR_MESSAGE", errorMessage);
		localIntent.putExtra("com.mivorio.dev137436.app223581.extra.FILE", file);
		broadcaster.sendBroadcast(localIntent);
	}
	
	final boolean isPending(String url) {
		if (pendingUrls != null && url != null && pendingUrls.contains(url)) {
			return true;
		}
		return false;
	}
	
	public final boolean download(String url) {
		return download(url, false, false, null);
	}
	
	/**
	 * Returns true whenever a cached entry is handled, whether the file is deleted in the
	 * background or was already gone; false when nothing is cached.
	 */
	public final boolean deleteFromCache(final String url) {
		// Uncached or empty URLs return false. A cached entry with an empty path returns true with
		// nothing changed.
		if (cacheMap != null && url != null && url.length() > 0 && cacheMap.isCached(url)) {
			final String path = cacheMap.getPath(url);
			if (path != null && path.length() > 0) {
				if (new File(path).exists()) {
					// The callback captures this map, so the result is applied to the map that was
					// current when the delete began, even if cacheMap is switched meanwhile.
					final AudioCacheMap map = cacheMap;
					new FileDeleteTask(new FileDeleteTask.TaskCallback() {
						@Override
						public void onComplete(boolean success) {
							if (success) {
								map.setCached(url, false);
								map.setStatus(url, CacheItem.Status.READY);
								broadcastDeleted(url, path);
								return;
							}
							broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
						}
					}).execute(path);
					return true;
				}
				// The file is already gone, so only the cache entry needs resetting.
				cacheMap.setCached(url, false);
				cacheMap.setStatus(url, CacheItem.Status.READY);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Falls back to CacheItem.empty() when there is no map, such as after onDestroy.
	 */
	public final CacheItem getItem(String url) {
		final AudioCacheMap map = cacheMap;
		if (map != null) return map.getItem(url);
		return CacheItem.empty();
	}
	
	public final boolean hasItem(String url) {
		final AudioCacheMap map = cacheMap;
		if (map != null) return map.hasItem(url);
		return false;
	}
	
	public final boolean isCached(String url) {
		final AudioCacheMap map = cacheMap;
		if (map != null) return map.isCached(url);
		return false;
	}
	
	public final String getPath(String url) {
		final AudioCacheMap map = cacheMap;
		if (map != null) return map.getPath(url);
		return "";
	}
	
	final void broadcastLoaded(String file) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev137436.app223581.AudioCache.broadcast.LOADED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivorio.dev137436.app223581.extra.FILENAME", file);
		broadcaster.sendBroadcast(localIntent);
	}
	
	final void broadcastCancelled(String file) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev137436.app223581.AudioCache.broadcast.CANCELLED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivorio.dev137436.app223581.extra.FILENAME", file);
		broadcaster.sendBroadcast(localIntent);
	}
	
	/**
	 * A null map removes the entry and an empty name is ignored. The registry is created on first
	 * use.
	 */
	public static void registerMap(final String fName, final AudioCacheMap map) {
		if (fName != null && fName.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			final Map<String, AudioCacheMap> maps = cacheMaps;
			if (maps != null) {
				if (map != null) {
					maps.put(fName, map);
				} else {
					maps.remove(fName);
				}
			}
		}
	}
	
	/**
	 * The full path of a cached file: an absolute name as it is, any other name in the cache
	 * folder.
	 */
	public final String getCachePath(String fileName) {
		// Example: "song.mp3" becomes that name inside the cache directory set in onCreate, while
		// "/sdcard/a.mp3" is returned unchanged.
		return new File(fileName).isAbsolute() ? fileName : new File(AudioCacheMap.getDirectory(), fileName).getPath();
	}
	
	/*
	 * Saving an index that is being left is split in two: saveIndex registers the map under its
	 * name (a static method has no Context to start the saver with), and unload starts the saver
	 * for that name and stops using the map. The map stays registered, so the saver still finds it
	 * by name however late it runs, and a later switchCurrent to that name reuses it.
	 */
	public static void saveIndex(String fName, AudioCacheMap map) {
		registerMap(fName, map);
	}
	
	/**
	 * Saves the named index and detaches this service from it; callers switch to another cache
	 * file next.
	 */
	public final void unload(String fName) {
		// startSaver does nothing if no map is registered under the name. The listeners are
		// cleared so later changes to that map no longer broadcast. cacheMap itself is left as it
		// is.
		AudioCacheMap map = getCacheMap(fName);
		startSaver(fName, map);
		if (map != null) {
			map.statusListener = null;
			map.deleteListener = null;
		}
		if (fName != null && fName.equals(currentFile)) currentFile = "";
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Return the communication channel to the service.
		return new ServiceBinder<>(this);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The cache directory and broadcaster must be set here before any listener or receiver can
		// fire, since they all broadcast.
		NetworkUtil.init(this);
		AudioCacheMap.setDirectory(this);
		broadcaster = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist from API 26. The channel is low-importance and hidden on the
		// lock screen, so the download notification stays quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// A map made at construction is kept. The shared EMPTY map is swapped for a map of its own
		// before listeners are attached to it.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(mapCallback);
		}
		cacheMap.statusListener = itemCallback;
		// The null guards register each receiver at most once.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.mivorio.dev137436.app223581.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev137436.app223581.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev137436.app223581.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev137436.app223581.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app223581.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcaster.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.mivorio.dev137436.app223581.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev137436.app223581.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app223581.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcaster.registerReceiver(saverReceiver, filter);
			// Resetting the in-progress names lets the first save or load request go through.
			savingFile = "";
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.mivorio.dev137436.app223581.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev137436.app223581.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev137436.app223581.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app223581.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcaster.registerReceiver(loaderReceiver, filter);
			loadingFile = "";
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.mivorio.dev137436.app223581.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev137436.app223581.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app223581.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcaster.registerReceiver(updaterReceiver, filter);
		}
	}
	
	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so no late result reaches a service that is being torn
		// down.
		if (downloaderReceiver != null) {
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Saves any unsaved changes. The map stays in the static registry for the saver after
		// cacheMap is cleared below.
		saveCurrent();
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		// With cacheMap null, every public accessor returns its default.
		cacheMap = null;
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the action string. Each branch hands off to the method of the same purpose
		// and ignores unknown actions.
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev137436.app223581.AudioCache.action.START")) {
			// Starting the service is all this action does.
		} else if (action.equals("com.mivorio.dev137436.app223581.AudioCache.action.SAVE_CACHE")) {
			String file = intent.getStringExtra("com.mivorio.dev137436.app223581.extra.FILENAME");
			// With no FILENAME extra, the current file is used. An empty result is ignored later
			// by startSaver.
			if ((file == null || file.length() == 0) &&
				(currentFile != null && currentFile.length() > 0)) file = currentFile;
			// With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
			// save.
			if (!intent.getBooleanExtra("com.mivorio.dev137436.app223581.extra.ONLY_IF_CHANGED", false)
				|| hasUnsavedChanges()) {
				saveFile(file);
			}
		} else if (action.equals("com.mivorio.dev137436.app223581.AudioCache.action.LOAD_CACHE")) {
			String file = intent.getStringExtra("com.mivorio.dev137436.app223581.extra.FILENAME");
			if ((file == null || file.length() == 0) &&
				(currentFile != null && currentFile.length() > 0)) file = currentFile;
			loadFile(file);
		} else if (action.equals("com.mivorio.dev137436.app223581.AudioCache.action.SET_ITEM")) {
			// Not handled by this service.
		} else if (action.equals("com.mivorio.dev137436.app223581.AudioCache.action.DOWNLOAD")) {
			download(intent.getStringExtra("com.mivorio.dev137436.app223581.extra.FROM_URI"),
				intent.getBooleanExtra("com.mivorio.dev137436.app223581.extra.OVERWRITE", false),
				intent.getBooleanExtra("com.mivorio.dev137436.app223581.extra.AUTOPLAY", false),
				intent.getParcelableExtra("com.mivorio.dev137436.app223581.extra.AUTOPLAY_INTENT"));
		} else if (action.equals("com.mivorio.dev137436.app223581.AudioCache.action.DELETE")) {
			deleteFromCache(intent.getStringExtra("com.mivorio.dev137436.app223581.extra.FROM_URI"));
		}
		// The service is not recreated with a null intent after being killed.
		return START_NOT_STICKY;
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}
	
	/**
	 * Handles results from AudioCacheUpdater, which records downloads that finished for a cache
	 * file other than the current one.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app223581.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra("com.mivorio.dev137436.app223581.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.mivorio.dev137436.app223581.extra.PATH");
					if (intent.getBooleanExtra("com.mivorio.dev137436.app223581.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra(
							"com.mivorio.dev137436.app223581.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ex) {
								// The autoplay target is gone; nothing to start.
							}
						}
					}
					// Worked case: a download started under file A finishes after a switch to B.
					// If B's map has the URL, FileDownloaderReceiver already removed it from
					// pending and decremented the counter, so here counted is false. If B's map
					// lacks the URL, it is still pending, and this branch does the decrement.
					boolean counted = isPending(key);
					if (counted) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty()) pendingUrls = null;
					}
					broadcastDownloaded(key, path);
					if (counted) {
						activeDownloads--;
						// When the last counted download ends, the counter is clamped at zero, the
						// current index is saved if changed, and the service leaves the
						// foreground, removing the notification.
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			} else if ("com.mivorio.dev137436.app223581.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.mivorio.dev137436.app223581.extra.KEY");
				if (key != null && key.length() > 0) {
					boolean counted = isPending(key);
					if (counted) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty()) pendingUrls = null;
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			} else if ("com.mivorio.dev137436.app223581.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.mivorio.dev137436.app223581.extra.KEY");
				if (key != null && key.length() > 0) {
					boolean counted = isPending(key);
					if (counted) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty()) pendingUrls = null;
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Handles loader results. Plain loads are applied only for the current file; MERGE_AND_DELETE
	 * loads fold the loaded index into the current one.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app223581.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String fName = intent.getStringExtra("com.mivorio.dev137436.app223581.extra.FILENAME");
				if (fName != null && fName.length() > 0) {
					// Merge mode: looks up the map registered under the loaded name, and does
					// nothing if there is none or if the name is the current file.
					if (intent.getBooleanExtra("com.mivorio.dev137436.app223581.extra.MERGE_AND_DELETE", false)) {
						if (fName != null && fName.length() > 0) {
							if (!fName.equals(currentFile)) {
								AudioCacheMap map = getCacheMap(fName);
								if (map != null) {
									map.deleteListener = mapCallback;
									map.statusListener = itemCallback;
									// The map in use is merged into the loaded map, which then
									// becomes current and is registered under the current name, so
									// the next save writes the combined index under that name.
									if (map != cacheMap && cacheMap != null) {
										map.mergeFrom(cacheMap);
									}
									cacheMap = map;
									registerMap(currentFile, cacheMap);
									// The loaded index file lives in the app's private files
									// directory. It is deleted in the background, and its result
									// is ignored.
									File file = getFileStreamPath(fName);
									final String path = file.getAbsolutePath();
									if (file.exists()) {
										FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.TaskCallback() {
											@Override
											public void onComplete(boolean success) {}
										});
										task.execute(path);
									}
									// The old name is marked missing and dropped from the
									// registry, so it is not found again.
									markNotFound(AudioCacheService.this, fName);
									if (cacheMaps != null) cacheMaps.remove(fName);
									// Stamping a change makes the next save-if-changed write the
									// merged index.
									lastChangeTime = System.currentTimeMillis();
									broadcastLoaded(fName);
								}
							}
						}
					} else if (fName.equals(currentFile)) {
						// backgroundDownload true merges entries changed in the map in use into
						// the loaded map before adopting it.
						switchCurrent(fName, true);
						if (fName.equals(queuedFile)) queuedFile = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fName);
						loadingFile = "";
					}
				}
			} else if ("com.mivorio.dev137436.app223581.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String fName = intent.getStringExtra("com.mivorio.dev137436.app223581.extra.FILENAME");
				// Cancel and error reports count only for the name being loaded; others are stale.
				if (fName != null && fName.equals(loadingFile)) {
					broadcastCancelled(fName);
					loadingFile = "";
				}
			} else if ("com.mivorio.dev137436.app223581.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String fName = intent.getStringExtra("com.mivorio.dev137436.app223581.extra.FILENAME");
				// In merge mode, a missing file is only recorded and no error is broadcast.
				if (intent.getBooleanExtra("com.mivorio.dev137436.app223581.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, fName);
				} else if (fName != null && fName.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			} else if ("com.mivorio.dev137436.app223581.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String fName = intent.getStringExtra("com.mivorio.dev137436.app223581.extra.FILENAME");
				// Loader errors in merge mode are ignored.
				if (!intent.getBooleanExtra("com.mivorio.dev137436.app223581.extra.MERGE_AND_DELETE", false) &&
					fName != null && fName.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}
	
	/**
	 * Handles saver results. Each is accepted only for the name being saved, then clears
	 * savingFile and starts any queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app223581.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fName = intent.getStringExtra("com.mivorio.dev137436.app223581.extra.FILENAME");
				if (fName != null && fName.equals(savingFile)) {
					// The save time is taken when the result arrives, so hasUnsavedChanges stays
					// false until the next status change.
					lastSaveTime = System.currentTimeMillis();
					Intent localIntent = new Intent();
					localIntent.setAction("com.mivorio.dev137436.app223581.AudioCache.broadcast.SAVED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra("com.mivorio.dev137436.app223581.extra.FILENAME", fName);
					broadcaster.sendBroadcast(localIntent);
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			} else if ("com.mivorio.dev137436.app223581.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fName = intent.getStringExtra("com.mivorio.dev137436.app223581.extra.FILENAME");
				if (fName != null && fName.equals(savingFile)) {
					broadcastCancelled(fName);
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			} else if ("com.mivorio.dev137436.app223581.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fName = intent.getStringExtra("com.mivorio.dev137436.app223581.extra.FILENAME");
				if (fName != null && fName.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}
	
	/**
	 * Handles FileDownloader reports. A report is applied when it is tagged with the current file
	 * or when the current map already holds its URL.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			final String fName = intent.getStringExtra("com.mivorio.dev137436.app223581.extra.AUDIO_CACHE_FILENAME");
			// True only when the download was tagged with the file that is still current.
			final boolean currentDownload = fName != null && fName.equals(currentFile);
			if ("com.mivorio.dev137436.app223581.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String url = intent.getStringExtra("com.mivorio.dev137436.app223581.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (currentDownload || cacheMap.hasItem(url)) {
						String path = intent.getStringExtra("com.mivorio.dev137436.app223581.extra.TO_PATH");
						cacheMap.setStatus(url, CacheItem.Status.DOWNLOADING);
						// If for some reason there is not already a pending download,
						// add a pending one here.
						addPending(url);
						Intent localIntent = new Intent();
						localIntent.setAction("com.mivorio.dev137436.app223581.AudioCache.broadcast.DOWNLOADING");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra("com.mivorio.dev137436.app223581.extra.FROM_URI", url);
						localIntent.putExtra("com.mivorio.dev137436.app223581.extra.TO_PATH", path);
						broadcaster.sendBroadcast(localIntent);
					}
				}
			}
			if ("com.mivorio.dev137436.app223581.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String url = intent.getStringExtra("com.mivorio.dev137436.app223581.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (currentDownload || cacheMap.hasItem(url)) {
						String path = intent.getStringExtra("com.mivorio.dev137436.app223581.extra.TO_PATH");
						cacheMap.setCached(url, true);
						cacheMap.setStatus(url, CacheItem.Status.DOWNLOADED);
						if (intent.getBooleanExtra("com.mivorio.dev137436.app223581.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra(
								"com.mivorio.dev137436.app223581.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ex) {
									// The autoplay target is gone; nothing to start.
								}
							}
						}
						// We don't want to reduce activeDownloads by 1 if this isn't a
						// pending download, however, we still want to call
						// broadcastDownloaded() either way.
						boolean counted = currentDownload || isPending(url);
						// The URL leaves the pending set even when it was not counted, so a
						// repeated DOWNLOADED for it cannot decrement twice.
						if (pendingUrls != null) {
							pendingUrls.remove(url);
							if (pendingUrls.isEmpty()) pendingUrls = null;
						}
						broadcastDownloaded(url, path);
						if (counted) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}
					// A download tagged with another cache file goes to AudioCacheUpdater with all
					// original extras plus KEY and PATH. Its result returns to
					// AudioCacheUpdaterReceiver. This can run after the branch above, when the
					// current map also has the URL.
					if (!currentDownload) {
						// Post-processing
						final String path = intent.getStringExtra("com.mivorio.dev137436.app223581.extra.TO_PATH");
						if (fName != null && fName.length() > 0 &&
							url != null && url.length() > 0 &&
							path != null && path.length() > 0) {
							Intent updaterIntent = new Intent(
								"com.mivorio.dev137436.app223581.AudioCacheUpdater.action.SET_DOWNLOADED",
								null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.mivorio.dev137436.app223581.extra.AUDIO_CACHE_FILENAME", fName);
							updaterIntent.putExtra("com.mivorio.dev137436.app223581.extra.KEY", url);
							updaterIntent.putExtra("com.mivorio.dev137436.app223581.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			} else if ("com.mivorio.dev137436.app223581.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String url = intent.getStringExtra("com.mivorio.dev137436.app223581.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (currentDownload || cacheMap.hasItem(url)) {
						long curBytes = intent.getLongExtra("com.mivorio.dev137436.app223581.extra.PROGRESS_BYTES", 0L);
						long totalBytes = intent.getLongExtra("com.mivorio.dev137436.app223581.extra.TOTAL_BYTES", 0L);
						String path = intent.getStringExtra("com.mivorio.dev137436.app223581.extra.TO_PATH");
						if (path == null) path = "";
						else {
							// Keeps only the file name for the notification, trying '/' first and
							// then '\\'. For example "/data/cache/song.mp3" becomes "song.mp3".
							int i = path.lastIndexOf('/');
							if (i < 0) i = path.lastIndexOf('\\');
							if (i >= 0) {
								path = path.substring(i + 1);
							}
						}
						// With both extras absent, setProgress(0, 0, false) shows no progress bar.
						// The byte counts are cast to int.
						Notification notification = getNotificationBuilder()
							.setContentText(path).setProgress((int)totalBytes,
								(int)curBytes, false).build();
						notificationManager.notify(R.id.audio_download_notification,
							notification);
					}
				}
			} else if ("com.mivorio.dev137436.app223581.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String url = intent.getStringExtra("com.mivorio.dev137436.app223581.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (currentDownload || cacheMap.hasItem(url)) {
						// Only a counted download, current or pending, decrements the counter and
						// can end the foreground state.
						cacheMap.setStatus(url, CacheItem.Status.CANCELLED);
						// Only a pending download reduces activeDownloads.
						boolean counted = currentDownload || isPending(url);
						if (counted) {
							if (pendingUrls != null) {
								pendingUrls.remove(url);
								if (pendingUrls.isEmpty()) pendingUrls = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.mivorio.dev137436.app223581.FileDownloader.broadcast.ERROR".equals(action)) {
				final String url = intent.getStringExtra("com.mivorio.dev137436.app223581.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (currentDownload || cacheMap.hasItem(url)) {
						cacheMap.setStatus(url, CacheItem.Status.ERROR);
						final String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app223581.extra.ERROR_MESSAGE");
						// A downloader message is passed on as an ERROR broadcast without a FILE
						// extra; without one, the generic error is sent.
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent localIntent = new Intent();
							localIntent.setAction("com.mivorio.dev137436.app223581.AudioCache.broadcast.ERROR");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							localIntent.putExtra("com.mivorio.dev137436.app223581.extra.ERROR_MESSAGE", errorMessage);
							broadcaster.sendBroadcast(localIntent);
						} else {
							broadcastError();
						}
						// Only a pending download reduces activeDownloads.
						boolean counted = currentDownload || isPending(url);
						if (counted) {
							if (pendingUrls != null) {
								pendingUrls.remove(url);
								if (pendingUrls.isEmpty()) pendingUrls = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}
}
