/*
 * Runs as an Android service that owns an in-memory audio cache store and keeps it in step with
 * downloader, saver and loader services that it starts by intent. Callers, either bound through
 * the local binder or sending start commands, ask it to download, delete, save or load. Each
 * request goes to a worker service, and the worker's result broadcasts come back through three
 * inner receivers registered in onCreate. Those receivers update item status in the store, whose
 * listener rebroadcasts each status change it reports and forwards it to an optional client
 * listener. Saves and loads are tracked by file name, a load asked for during a save waits until
 * the save ends, and onDestroy unregisters the receivers and writes the store back to the last
 * loaded file.
 */
package com.velsatix.johnnyhallydaysongs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCacheStore itself by passing each call on to the cache field, so a bound client
 * can read and update items even though that store may be swapped out when a cache file is loaded.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
    /**
     * Client listener, may be null; it is called after the status broadcast for each status change
     * the store reports.
     */
    private AudioCacheStore.Listener listener;
    /**
     * Name of the file a save is currently running for; the saver receiver ignores results for any
     * other name, and saveCache refuses a second save of this same name.
     */
    private String savingFileName;
    private boolean saving;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file currently loading; a repeat loadCache for this name is ignored, and the
     * loader receiver acts only on results that carry it.
     */
    private String loadingFileName;
    private boolean loading;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * File the current store was last loaded from, which onDestroy saves back to; it stays empty
     * until a load completes, and saveCache rejects empty names, so a service that never loaded
     * skips that final save.
     */
    String cacheFileName = "";
    // Cache file to load once the running save has finished
    String pendingLoadFileName = "";
    /**
     * Backing store for every delegating method; it is replaced by the loaded copy when a load
     * completes and set to null in onDestroy, which is why each delegating method checks for null
     * and returns an empty default.
     */
    AudioCacheStore cache = new AudioCacheMap();
    private final Handler handler = new Handler();

    @Override
    public final CacheItem getCacheItem(String uri) {
        if (this.cache != null) {
            return this.cache.getCacheItem(uri);
        }
        // With no store an empty item is returned rather than null, so callers can read it without
        // a null check.
        return CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        if (this.cache != null) {
            return this.cache.getCacheDirectory();
        }
        return "";
    }

    @Override
    public final void setListener(AudioCacheStore.Listener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(uri, progress);
        }
    }

    @Override
    public final void setItemStatusWithProgress(String uri, int progress, CacheItem.Status status) {
        if (this.cache != null) {
            this.cache.setItemStatusWithProgress(uri, progress, status);
        }
    }

    @Override
    public final void setStatus(String uri, CacheItem.Status status) {
        if (this.cache != null) {
            this.cache.setStatus(uri, status);
        }
    }

    @Override
    public final void setPath(String uri, String path) {
        if (this.cache != null) {
            this.cache.setPath(uri, path);
        }
    }

    @Override
    public final void setDownloaded(String uri, boolean downloaded) {
        if (this.cache != null) {
            this.cache.setDownloaded(uri, downloaded);
        }
    }

    /**
     * Returns true when the item is already usable or a download was handed to the downloader, and
     * false when the store is gone, the URI is null or empty, or no connection is available; with
     * overwrite false, an item marked downloaded whose file still exists is reported through
     * ALREADY_IN_CACHE instead of being fetched again.
     */
    public final boolean downloadItem(String uri, boolean overwrite, boolean autoplay) {
        if (this.cache != null && uri != null && uri.length() > 0) {
            if (!overwrite && this.cache.isDownloaded(uri)) {
                String path = this.cache.getPath(uri);
                // An item marked downloaded whose file has been removed from disk falls through to
                // a fresh download.
                if (new File(path).exists()) {
                    this.cache.setStatus(uri, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.velsatix.johnnyhallydaysongs.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.velsatix.johnnyhallydaysongs.extra.FROM_URI", uri);
                    intent.putExtra("com.velsatix.johnnyhallydaysongs.extra.TO_PATH", path);
                    intent.putExtra("com.velsatix.johnnyhallydaysongs.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    return true;
                }
            }
            // Without a connection the item's status is left as it was and false is returned.
            if (ConnectivityChecker.isAvailable()) {
                this.cache.setStatus(uri, CacheItem.Status.QUEUED);
                // The cache directory has to exist before the downloader writes into it; mkdirs
                // does nothing if it is already there.
                new File(this.cache.getCacheDirectory()).mkdirs();
                // The target path is stored before the intent is built, because the intent reads
                // it back from the store.
                this.cache.setPath(uri, this.cache.createPath(uri));
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.velsatix.johnnyhallydaysongs.extra.FROM_URI", uri);
                intent.putExtra("com.velsatix.johnnyhallydaysongs.extra.TO_PATH", this.cache.getPath(uri));
                // The downloader is asked for audio and told to reject an HTML response, so an
                // error page is not kept as a song file.
                intent.putExtra("com.velsatix.johnnyhallydaysongs.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.velsatix.johnnyhallydaysongs.extra.AUTOPLAY", autoplay);
                // This flag is always false; the caller's overwrite only decides whether the
                // cached-file check above is skipped.
                intent.putExtra("com.velsatix.johnnyhallydaysongs.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.velsatix.johnnyhallydaysongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Reports a failure with an empty FILE extra, so receivers cannot tie it to one item; it is
     * used for save errors, load errors and download errors that carry no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.velsatix.johnnyhallydaysongs.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velsatix.johnnyhallydaysongs.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * The status travels as the enum constant name, so a receiver can map it back with
     * CacheItem.Status.valueOf.
     */
    final void broadcastStatus(String uri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.velsatix.johnnyhallydaysongs.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velsatix.johnnyhallydaysongs.extra.STATUS", status.name());
        intent.putExtra("com.velsatix.johnnyhallydaysongs.extra.FILE", uri);
        sendBroadcast(intent);
    }

    @Override
    public final boolean hasItem(String uri) {
        if (this.cache != null) {
            return this.cache.hasItem(uri);
        }
        return false;
    }

    @Override
    public final boolean isDownloaded(String uri) {
        if (this.cache != null) {
            return this.cache.isDownloaded(uri);
        }
        return false;
    }

    @Override
    public final CacheItem.Status getStatus(String uri) {
        if (this.cache != null) {
            return this.cache.getStatus(uri);
        }
        return CacheItem.Status.NONE;
    }

    @Override
    public final String getPath(String uri) {
        if (this.cache != null) {
            return this.cache.getPath(uri);
        }
        return "";
    }

    @Override
    public final String getTempPath(String uri) {
        if (this.cache != null) {
            return this.cache.getTempPath(uri);
        }
        return "";
    }

    @Override
    public final String createPath(String uri) {
        if (this.cache != null) {
            return this.cache.createPath(uri);
        }
        return "";
    }

    /**
     * Parcels the whole store as an AudioCacheMap for the saver service, so the store must be an
     * AudioCacheMap or the cast throws. A null or empty name, a missing store or the name already
     * being saved is ignored. Saving a different name while a save runs starts a second save and
     * moves savingFileName to the newer name, so only results for the newer name are acted on.
     */
    final void saveCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && this.cache != null && !fileName.equals(this.savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.velsatix.johnnyhallydaysongs.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
            intent.putExtra("com.velsatix.johnnyhallydaysongs.extra.FILENAME", fileName);
            this.saving = true;
            this.savingFileName = fileName;
            startService(intent);
        }
    }

    /**
     * Starts the loader for fileName unless that name is already loading. While a save runs the
     * request is parked instead: saving a.dat, then calling loadCache(b.dat) and loadCache(c.dat),
     * leaves only c.dat pending, and it starts when the saver reports a.dat finished.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && this.cache != null && !fileName.equals(this.loadingFileName)) {
            if (this.saving) {
                this.pendingLoadFileName = fileName;
                return;
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.velsatix.johnnyhallydaysongs.extra.FILENAME", fileName);
            this.loading = true;
            this.loadingFileName = fileName;
            startService(intent);
            // Clears the pending name when this call is the deferred load itself, so the same load
            // is not started again.
            if (fileName.equals(this.pendingLoadFileName)) {
                this.pendingLoadFileName = "";
            }
        }
    }

    /**
     * Returns false only when there is no store, no URI, or the item is not marked downloaded, and
     * returns true without changing anything when the stored path is empty. If the file exists,
     * deletion runs through DeleteFileTask and true means only that it was started; the result
     * arrives later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteItem(final String uri) {
        if (this.cache == null || uri == null || uri.length() <= 0 || !this.cache.isDownloaded(uri)) {
            return false;
        }
        final String path = this.cache.getPath(uri);
        if (path == null || path.length() <= 0) {
            return true;
        }
        if (new File(path).exists()) {
            new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                @Override
                public final void onDeleteResult(boolean deleted) {
                    // The item is unmarked only once the file is gone; it goes back to READY
                    // rather than NONE, so it stays in the store and can be downloaded again.
                    if (deleted) {
                        AudioCacheService.this.cache.setDownloaded(uri, false);
                        AudioCacheService.this.cache.setStatus(uri, CacheItem.Status.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.velsatix.johnnyhallydaysongs.AudioCache.broadcast.DELETED");
                        intent.addCategory("android.intent.category.DEFAULT");
                        intent.putExtra("com.velsatix.johnnyhallydaysongs.extra.FROM_URI", uri);
                        intent.putExtra("com.velsatix.johnnyhallydaysongs.extra.TO_PATH", path);
                        AudioCacheService.this.sendBroadcast(intent);
                        return;
                    }
                    // On failure the item stays marked downloaded, and the error carries a
                    // localized message that includes the path.
                    String message = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
                    Intent intent = new Intent();
                    intent.setAction("com.velsatix.johnnyhallydaysongs.AudioCache.broadcast.ERROR");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.velsatix.johnnyhallydaysongs.extra.ERROR_MESSAGE", message);
                    intent.putExtra("com.velsatix.johnnyhallydaysongs.extra.FILE", uri);
                    AudioCacheService.this.sendBroadcast(intent);
                }
            }).execute(path);
            return true;
        }
        // The file is already missing, so the item is reset at once and no DELETED broadcast is
        // sent.
        this.cache.setDownloaded(uri, false);
        this.cache.setStatus(uri, CacheItem.Status.READY);
        return true;
    }

    /**
     * Serves both saver and loader cancellations, so the broadcast carries only the file name and
     * not which operation stopped.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.velsatix.johnnyhallydaysongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velsatix.johnnyhallydaysongs.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder built around this instance, which is how bound
        // clients reach the service's methods.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // A missing store, or the shared EMPTY instance, is replaced by a fresh map so that later
        // updates never write into the shared empty one.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }
        // The loader receiver installs the same forwarding listener on a store it loads; without
        // it, status changes would reach neither the status broadcast nor the client listener.
        this.cache.setListener(new AudioCacheStore.Listener() {
            @Override
            public final void onStatusChanged(String uri, CacheItem.Status status) {
                AudioCacheService.this.broadcastStatus(uri, status);
                if (AudioCacheService.this.listener != null) {
                    AudioCacheService.this.listener.onStatusChanged(uri, status);
                }
            }
        });
        // The null checks keep each receiver from being created and registered more than once.
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velsatix.johnnyhallydaysongs.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.velsatix.johnnyhallydaysongs.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.velsatix.johnnyhallydaysongs.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.velsatix.johnnyhallydaysongs.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                registerLocalReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velsatix.johnnyhallydaysongs.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.velsatix.johnnyhallydaysongs.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.velsatix.johnnyhallydaysongs.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                registerLocalReceiver(this.saverReceiver, intentFilter);
                // Save state starts cleared, so the first saveCache for any name is accepted.
                this.saving = false;
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velsatix.johnnyhallydaysongs.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.velsatix.johnnyhallydaysongs.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.velsatix.johnnyhallydaysongs.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                registerLocalReceiver(this.loaderReceiver, intentFilter);
                // Load state starts cleared, so the first loadCache for any name is accepted.
                this.loading = false;
                this.loadingFileName = "";
            }
        }
    }

    /**
     * From API level 33 (TIRAMISU) the flagged form marks the receiver as not exported, so other
     * apps cannot deliver broadcasts to it; older versions have no such flag.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered and the saving state cleared before saveCache runs, so a save
        // still marked as running for the same name cannot block this final save; its results
        // could no longer be received anyway.
        if (this.downloaderReceiver != null) {
            unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingFileName = "";
        }
        // Saves only if a load has completed, since cacheFileName is empty otherwise; the store is
        // parceled into the intent here, before it is dropped below.
        saveCache(this.cacheFileName);
        if (this.cache != null) {
            // Detaching the listener stops later store updates from broadcasting through a
            // destroyed service.
            this.cache.setListener(null);
        }
        this.cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // Actions other than the four handled here are ignored.
        if (action.equals("com.velsatix.johnnyhallydaysongs.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.velsatix.johnnyhallydaysongs.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                // Save and load fall back to the same default name, so a SAVE_CACHE and a
                // LOAD_CACHE that both omit the name use one file.
                fileName = "com.velsatix.johnnyhallydaysongs_cache.dat";
            }
            saveCache(fileName);
        } else if (action.equals("com.velsatix.johnnyhallydaysongs.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.velsatix.johnnyhallydaysongs.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.velsatix.johnnyhallydaysongs_cache.dat";
            }
            loadCache(fileName);
        } else if (action.equals("com.velsatix.johnnyhallydaysongs.AudioCache.action.DOWNLOAD")) {
            // Missing boolean extras default to false, meaning no overwrite and no autoplay.
            downloadItem(intent.getStringExtra("com.velsatix.johnnyhallydaysongs.extra.FROM_URI"), intent.getBooleanExtra("com.velsatix.johnnyhallydaysongs.extra.OVERWRITE", false), intent.getBooleanExtra("com.velsatix.johnnyhallydaysongs.extra.AUTOPLAY", false));
        } else if (action.equals("com.velsatix.johnnyhallydaysongs.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.velsatix.johnnyhallydaysongs.extra.FROM_URI"));
        }
        // START_NOT_STICKY keeps the system from recreating the service after it is killed unless
        // new start intents are waiting.
        return START_NOT_STICKY;
    }

    /**
     * Turns downloader broadcasts for items the current store holds into status changes and
     * rebroadcasts them under the AudioCache action names; broadcasts for URIs missing from the
     * store, for example after a different cache file was loaded, are dropped.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velsatix.johnnyhallydaysongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.velsatix.johnnyhallydaysongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.velsatix.johnnyhallydaysongs.extra.TO_PATH");
                    // Setting DOWNLOADING here makes the store's listener send a STATUS_CHANGE in
                    // addition to the DOWNLOADING broadcast below.
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.velsatix.johnnyhallydaysongs.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.velsatix.johnnyhallydaysongs.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.velsatix.johnnyhallydaysongs.extra.TO_PATH", toPath);
                    AudioCacheService.this.sendBroadcast(broadcast);
                }
            }
            if ("com.velsatix.johnnyhallydaysongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.velsatix.johnnyhallydaysongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.velsatix.johnnyhallydaysongs.extra.TO_PATH");
                    // The downloaded flag is set before the status, so a listener reacting to
                    // DOWNLOADED already finds isDownloaded true.
                    AudioCacheService.this.cache.setDownloaded(fromUri, true);
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    // Autoplay is read from the downloader's broadcast and passed on unchanged.
                    boolean autoplay = intent.getBooleanExtra("com.velsatix.johnnyhallydaysongs.extra.AUTOPLAY", false);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.velsatix.johnnyhallydaysongs.AudioCache.broadcast.DOWNLOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.velsatix.johnnyhallydaysongs.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.velsatix.johnnyhallydaysongs.extra.TO_PATH", toPath);
                    broadcast.putExtra("com.velsatix.johnnyhallydaysongs.extra.AUTOPLAY", autoplay);
                    AudioCacheService.this.sendBroadcast(broadcast);
                }
            } else if ("com.velsatix.johnnyhallydaysongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.velsatix.johnnyhallydaysongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.hasItem(fromUri)) {
                    // A cancelled download only changes status; clients learn of it through the
                    // status broadcast.
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                }
            } else if ("com.velsatix.johnnyhallydaysongs.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.velsatix.johnnyhallydaysongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.hasItem(fromUri)) {
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.velsatix.johnnyhallydaysongs.extra.ERROR_MESSAGE");
                    // With no message, the generic error broadcast is sent, and it does not name
                    // the item.
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        AudioCacheService.this.broadcastError();
                        return;
                    }
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.velsatix.johnnyhallydaysongs.AudioCache.broadcast.ERROR");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.velsatix.johnnyhallydaysongs.extra.ERROR_MESSAGE", errorMessage);
                    broadcast.putExtra("com.velsatix.johnnyhallydaysongs.extra.FILE", fromUri);
                    AudioCacheService.this.sendBroadcast(broadcast);
                }
            }
        }
    }

    /**
     * Acts only on results for the file currently being saved; a saved, cancelled or failed save
     * each clears the saving state and then starts any load that was parked while the save ran.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velsatix.johnnyhallydaysongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.velsatix.johnnyhallydaysongs.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.velsatix.johnnyhallydaysongs.AudioCache.broadcast.SAVED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.velsatix.johnnyhallydaysongs.extra.FILENAME", fileName);
                    AudioCacheService.this.sendBroadcast(broadcast);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFileName = "";
                    // Starting the parked load only now means a load of the file just saved reads
                    // it after the write has ended.
                    if (AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadFileName);
                        // Cleared even if loadCache declined the request, for example because that
                        // name is already loading.
                        AudioCacheService.this.pendingLoadFileName = "";
                    }
                }
            } else if ("com.velsatix.johnnyhallydaysongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.velsatix.johnnyhallydaysongs.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadFileName);
                        AudioCacheService.this.pendingLoadFileName = "";
                    }
                }
            } else if ("com.velsatix.johnnyhallydaysongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.velsatix.johnnyhallydaysongs.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadFileName);
                        AudioCacheService.this.pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for the file currently loading; results for an older or unknown name
     * are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velsatix.johnnyhallydaysongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.velsatix.johnnyhallydaysongs.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.cacheFileName = fileName;
                    // The loaded store replaces the current one entirely, so items and statuses
                    // held before the load are dropped, and cacheFileName now points the final
                    // save in onDestroy at this file.
                    AudioCacheService.this.cache = intent.getParcelableExtra("com.velsatix.johnnyhallydaysongs.extra.AUDIO_CACHE");
                    if (fileName.equals(AudioCacheService.this.pendingLoadFileName)) {
                        AudioCacheService.this.pendingLoadFileName = "";
                    }
                    AudioCacheService.this.cache.setListener(new AudioCacheStore.Listener() {
                        @Override
                        public final void onStatusChanged(String uri, CacheItem.Status status) {
                            AudioCacheService.this.broadcastStatus(uri, status);
                            if (AudioCacheService.this.listener != null) {
                                AudioCacheService.this.listener.onStatusChanged(uri, status);
                            }
                        }
                    });
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.velsatix.johnnyhallydaysongs.AudioCache.broadcast.LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.velsatix.johnnyhallydaysongs.extra.FILENAME", fileName);
                    AudioCacheService.this.sendBroadcast(broadcast);
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.velsatix.johnnyhallydaysongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.velsatix.johnnyhallydaysongs.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    // A cancelled or failed load leaves the previous store and cacheFileName as
                    // they were and only clears the loading state.
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.velsatix.johnnyhallydaysongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.velsatix.johnnyhallydaysongs.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }
}
