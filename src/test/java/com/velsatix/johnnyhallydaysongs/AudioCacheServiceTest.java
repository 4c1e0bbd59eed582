/*
 * End-to-end Robolectric tests of AudioCacheService. A local HTTP server supplies songs, and
 * started services are run by hand. Results are checked through the service's getters and through
 * the broadcasts the application received. Each test sends commands straight to onStartCommand,
 * then calls runStartedServices or finishAsyncTasks so the background work the service started
 * finishes before the assertions. Each server body is the request path, which makes the downloaded
 * bytes predictable.
 */
package com.velsatix.johnnyhallydaysongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes for the service's command actions, the broadcasts it sends and intent extras; tests
     * append a name such as DOWNLOAD, SAVED or FROM_URI.
     */
    private static final String ACTION = "com.velsatix.johnnyhallydaysongs.AudioCache.action.";
    private static final String BROADCAST = "com.velsatix.johnnyhallydaysongs.AudioCache.broadcast.";
    private static final String EXTRA = "com.velsatix.johnnyhallydaysongs.extra.";

    private Application application;
    private HttpServer server;
    private String songs;

    @Before
    public void startSongServer() throws Exception {
        application = RuntimeEnvironment.getApplication();
        // The songs' web server: a song's bytes are its own path; /missing/ answers 404, .html a web page.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A 404 still sends its body; only the status code makes the download an error.
            exchange.sendResponseHeaders(path.startsWith("/missing/") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        songs = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopSongServer() {
        server.stop(0);
    }

    /**
     * Builds a command intent with one string extra: action("DELETE", "FROM_URI", uri) gives the
     * action ...AudioCache.action.DELETE with uri under ...extra.FROM_URI.
     */
    private static Intent action(String name, String extra, String value) {
        Intent intent = new Intent(ACTION + name);
        intent.putExtra(EXTRA + extra, value);
        return intent;
    }

    /** Android's part: starts each service that was asked for, waits for its worker, and delivers its broadcasts. */
    private void runStartedServices() {
        Intent started;
        // Loops until the queue is empty, because finishing one service can start another, as
        // happens when a load waits behind a save.
        while ((started = shadowOf(application).getNextStartedService()) != null) {
            runService(started);
        }
    }

    private void runService(Intent started) {
        try {
            // Resolves the class from the intent's component, so any started service type can be
            // built with the intent's extras intact.
            Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(type, started).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // Idling every looper runs the intent queued on the worker. Idling the main looper
        // afterwards delivers the broadcasts and runs whatever they trigger on the main thread.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the AsyncTasks started so far, then delivers their results on the main thread. */
    private static void finishAsyncTasks() throws Exception {
        // SERIAL_EXECUTOR runs tasks one at a time in order, so once this empty task has run,
        // every earlier doInBackground has finished.
        FutureTask<Void> barrier = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(barrier);
        barrier.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps send order, so tests can take the first match or the last one.
     */
    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(application).getBroadcastIntents()) {
            if (intent.getAction().equals(action)) {
                found.add(intent);
            }
        }
        return found;
    }

    /**
     * Calls onStartCommand directly, so any background work it starts stays queued until
     * runStartedServices.
     */
    private AudioCacheService download(AudioCacheService service, String uri, boolean autoplay) {
        Intent intent = action("DOWNLOAD", "FROM_URI", uri);
        intent.putExtra(EXTRA + "AUTOPLAY", autoplay);
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    /**
     * Fakes a finished download without the network. With withFile false, the record points at a
     * path with no file, which the delete tests rely on.
     */
    private static void putDownloadedSong(AudioCacheService service, String uri, boolean withFile) throws Exception {
        String path = service.createPath(uri);
        service.setPath(uri, path);
        service.setDownloaded(uri, true);
        service.setStatus(uri, CacheItem.Status.DOWNLOADED);
        if (withFile) {
            // The cache folder under external storage may not exist yet.
            new File(path).getParentFile().mkdirs();
            Files.write(new File(path).toPath(), uri.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void downloadsSongsIntoTheCache() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String first = songs + "/songs/que-je-t-aime.mp3";
        String second = songs + "/songs/allumer-le-feu.mp3";
        // Both downloads are queued before either runs, one with autoplay and one without.
        download(service, first, true);
        download(service, second, false);
        runStartedServices();

        for (String uri : Arrays.asList(first, second)) {
            // The server echoes the path, so the expected bytes are, for example,
            // /songs/que-je-t-aime.mp3.
            byte[] expected = uri.substring(songs.length()).getBytes(StandardCharsets.UTF_8);
            assertArrayEquals(expected, Files.readAllBytes(new File(service.getPath(uri)).toPath()));
            assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus(uri));
            assertTrue(service.isDownloaded(uri));
        }
        List<Intent> downloaded = broadcasts(BROADCAST + "DOWNLOADED");
        assertEquals(2, downloaded.size());
        assertEquals(first, downloaded.get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(downloaded.get(0).getBooleanExtra(EXTRA + "AUTOPLAY", false));
        // The default of true means this passes only if the extra is present and false.
        assertFalse(downloaded.get(1).getBooleanExtra(EXTRA + "AUTOPLAY", true));
        assertEquals(2, broadcasts(BROADCAST + "DOWNLOADING").size());
        List<String> firstStatuses = new ArrayList<>();
        for (Intent change : broadcasts(BROADCAST + "STATUS_CHANGE")) {
            // Status broadcasts name the song in FILE, not FROM_URI.
            if (first.equals(change.getStringExtra(EXTRA + "FILE"))) {
                firstStatuses.add(change.getStringExtra(EXTRA + "STATUS"));
            }
        }
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), firstStatuses);
    }

    @Test
    public void downloadAnswersCachedRefusedAndEmptySongs() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String cached = songs + "/songs/l-idole-des-jeunes.mp3";
        download(service, cached, false);
        runStartedServices();

        // Already in the cache, without OVERWRITE: READY, and nothing is fetched.
        download(service, cached, true);
        // peek leaves the queue untouched; null means no background service was started for the
        // cached song.
        assertNull(shadowOf(application).peekNextStartedService());
        assertEquals(CacheItem.Status.READY, service.getStatus(cached));
        assertEquals(1, broadcasts(BROADCAST + "ALREADY_IN_CACHE").size());

        // Refused by an HTTP error, and by a web page in place of a song.
        for (String refused : Arrays.asList(songs + "/missing/song.mp3", songs + "/songs/page.html")) {
            download(service, refused, false);
            runStartedServices();
            // The URI serves as the assertion message, showing which refused case failed.
            assertEquals(refused, CacheItem.Status.ERROR, service.getStatus(refused));
            assertFalse(refused, service.isDownloaded(refused));
            assertFalse(refused, new File(service.getPath(refused)).exists());
            List<Intent> errors = broadcasts(BROADCAST + "ERROR");
            // The last ERROR belongs to this round, since the list still holds earlier rounds'
            // broadcasts.
            Intent error = errors.get(errors.size() - 1);
            assertEquals(refused, error.getStringExtra(EXTRA + "FILE"));
            assertTrue(refused, error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains(refused));
        }
        // One error each for the 404 and the HTML page.
        assertEquals(2, broadcasts(BROADCAST + "ERROR").size());

        // An empty URI does nothing.
        download(service, "", false);
        assertNull(shadowOf(application).peekNextStartedService());
        // Not even a record is created for the empty URI.
        assertFalse(service.hasItem(""));
    }

    @Test
    public void savesAndLoadsTheCache() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String first = songs + "/songs/gabrielle.mp3";
        String second = songs + "/songs/diego.mp3";
        // One complete downloaded record and one failed record with a path outside the cache, so
        // every field is checked across the round trip.
        putDownloadedSong(service, first, true);
        service.setPath(second, "/elsewhere/diego.mp3");
        service.setStatus(second, CacheItem.Status.ERROR);
        service.onStartCommand(action("SAVE_CACHE", "FILENAME", "songs.dat"), 0, 1);
        runStartedServices();
        assertEquals(1, broadcasts(BROADCAST + "SAVED").size());

        // A fresh service starts with an empty map, so everything asserted after the load came
        // from the file.
        AudioCacheService loaded = Robolectric.buildService(AudioCacheService.class).create().get();
        loaded.onStartCommand(action("LOAD_CACHE", "FILENAME", "songs.dat"), 0, 1);
        runStartedServices();

        assertEquals(1, broadcasts(BROADCAST + "LOADED").size());
        // The service remembers the file it loaded from, and onDestroy later saves back to it.
        assertEquals("songs.dat", loaded.cacheFileName);
        assertEquals(service.getPath(first), loaded.getPath(first));
        assertEquals(CacheItem.Status.DOWNLOADED, loaded.getStatus(first));
        assertTrue(loaded.isDownloaded(first));
        assertEquals("/elsewhere/diego.mp3", loaded.getPath(second));
        assertEquals(CacheItem.Status.ERROR, loaded.getStatus(second));
        assertFalse(loaded.isDownloaded(second));
    }

    @Test
    public void saveAndLoadHandleDefaultsMissingFilesRunningSavesAndDestroy() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = controller.get();
        String song = songs + "/songs/oh-ma-jolie-sarah.mp3";
        putDownloadedSong(service, song, true);

        // No FILENAME: the default file.
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE"), 0, 1);
        runStartedServices();
        // Without FILENAME, the save goes to this default file in app-private storage.
        assertTrue(application.getFileStreamPath("com.velsatix.johnnyhallydaysongs_cache.dat").isFile());

        // No such file yet: CANCELLED; a file that can't be read: ERROR.
        service.onStartCommand(action("LOAD_CACHE", "FILENAME", "nothing-yet.dat"), 0, 1);
        runStartedServices();
        assertEquals(1, broadcasts(BROADCAST + "CANCELLED").size());
        // A directory under the file name exists but can't be read as bytes, so the result is
        // ERROR, not CANCELLED.
        assertTrue(application.getFileStreamPath("folder.dat").mkdirs());
        service.onStartCommand(action("LOAD_CACHE", "FILENAME", "folder.dat"), 0, 1);
        runStartedServices();
        assertEquals(1, broadcasts(BROADCAST + "ERROR").size());

        // LOAD_CACHE right after SAVE_CACHE: the loader starts only once the save is done.
        service.onStartCommand(action("SAVE_CACHE", "FILENAME", "index.dat"), 0, 1);
        service.onStartCommand(action("LOAD_CACHE", "FILENAME", "index.dat"), 0, 1);
        Intent saver = shadowOf(application).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        // The LOAD_CACHE sent second is held back: only the saver intent is queued at this point.
        assertNull(shadowOf(application).peekNextStartedService());
        runService(saver);
        Intent loader = shadowOf(application).getNextStartedService();
        assertEquals(AudioCacheLoader.class.getName(), loader.getComponent().getClassName());
        runService(loader);
        assertEquals("index.dat", service.cacheFileName);

        // onDestroy saves the map to the file it was loaded from.
        String added = songs + "/songs/requiem-pour-un-fou.mp3";
        // Added after the load, so finding it after a reload proves that destroy wrote the current
        // map.
        service.setStatus(added, CacheItem.Status.QUEUED);
        controller.destroy();
        // Destroy only starts the save; running the started services completes it before the
        // reload.
        runStartedServices();
        AudioCacheService reloaded = Robolectric.buildService(AudioCacheService.class).create().get();
        reloaded.onStartCommand(action("LOAD_CACHE", "FILENAME", "index.dat"), 0, 1);
        runStartedServices();
        assertEquals(CacheItem.Status.QUEUED, reloaded.getStatus(added));
        assertTrue(reloaded.isDownloaded(song));
    }

    @Test
    public void deletesCachedSongs() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        List<String> uris = Arrays.asList(songs + "/songs/marie.mp3", songs + "/songs/sang-pour-sang.mp3");
        // Deleted with no network: a local file needs none.
        try (MockedStatic<ConnectivityChecker> network = Mockito.mockStatic(ConnectivityChecker.class)) {
            network.when(ConnectivityChecker::isAvailable).thenReturn(false);
            for (String uri : uris) {
                putDownloadedSong(service, uri, true);
                service.onStartCommand(action("DELETE", "FROM_URI", uri), 0, 1);
            }
        }
        // The deletes run as AsyncTasks; their results and DELETED broadcasts exist only after
        // this call.
        finishAsyncTasks();

        List<Intent> deleted = broadcasts(BROADCAST + "DELETED");
        assertEquals(2, deleted.size());
        for (int i = 0; i < uris.size(); i++) {
            String uri = uris.get(i);
            assertFalse(new File(service.getPath(uri)).exists());
            assertFalse(service.isDownloaded(uri));
            // A deleted song goes back to READY, not NONE, with its downloaded flag cleared.
            assertEquals(CacheItem.Status.READY, service.getStatus(uri));
            assertEquals(uri, deleted.get(i).getStringExtra(EXTRA + "FROM_URI"));
            assertEquals(service.getPath(uri), deleted.get(i).getStringExtra(EXTRA + "TO_PATH"));
        }
    }

    @Test
    public void deleteReportsUndeletableAndMissingFiles() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();

        // A folder that isn't empty can't be deleted: ERROR with the message, and the song stays.
        String undeletable = songs + "/songs/undeletable.mp3";
        putDownloadedSong(service, undeletable, false);
        String path = service.getPath(undeletable);
        // A folder that isn't empty at the song's path makes File.delete return false.
        assertTrue(new File(path, "inside").mkdirs());
        service.onStartCommand(action("DELETE", "FROM_URI", undeletable), 0, 1);
        finishAsyncTasks();
        List<Intent> errors = broadcasts(BROADCAST + "ERROR");
        assertEquals(1, errors.size());
        // The message is the app's string resource formatted with the path.
        assertEquals(service.getString(R.string.unable_to_delete_file, path), errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // A failed delete leaves the downloaded flag set.
        assertTrue(service.isDownloaded(undeletable));

        // A file that is already gone: only marked not downloaded and READY.
        String gone = songs + "/songs/gone.mp3";
        putDownloadedSong(service, gone, false);
        service.onStartCommand(action("DELETE", "FROM_URI", gone), 0, 1);
        finishAsyncTasks();
        assertFalse(service.isDownloaded(gone));
        assertEquals(CacheItem.Status.READY, service.getStatus(gone));
        // A missing file sends no DELETED broadcast, even though the record is cleared.
        assertTrue(broadcasts(BROADCAST + "DELETED").isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientFollowsTheCache() {
        AudioCacheService running = Robolectric.buildService(AudioCacheService.class).create().get();
        // onBind returns a LocalBinder around the running instance, so the bound client calls the
        // same object the intents drive.
        AudioCacheService bound = ((LocalBinder<AudioCacheService>) running.onBind(new Intent(application, AudioCacheService.class))).getService();
        assertSame(running, bound);
        List<CacheItem.Status> heard = new ArrayList<>();
        bound.setListener((uri, status) -> heard.add(status));
        String song = songs + "/songs/noir-c-est-noir.mp3";
        download(bound, song, false);
        runStartedServices();

        // The listener hears the same QUEUED, DOWNLOADING, DOWNLOADED order that the STATUS_CHANGE
        // broadcasts carry.
        assertEquals(Arrays.asList(CacheItem.Status.QUEUED, CacheItem.Status.DOWNLOADING, CacheItem.Status.DOWNLOADED), heard);
        assertEquals(CacheItem.Status.DOWNLOADED, bound.getStatus(song));
        assertTrue(bound.isDownloaded(song));
        assertTrue(new File(bound.getPath(song)).isFile());
        assertTrue(bound.getCacheItem(song).downloaded);
    }
}
