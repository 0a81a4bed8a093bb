/*
 * Each test builds an AudioCacheService, sends it action intents through onStartCommand, then
 * idles the main looper so broadcasts reach their receivers. Services it starts are not run by
 * Robolectric. runNext pops the next started intent, checks its class and runs that IntentService
 * synchronously. Downloads go to a local HttpServer. Results are read from the service's getters
 * and the recorded broadcasts. The tests cover start, binding, downloads, deletes, save and load,
 * and their ordering.
 */
package com.selmelix.zombiesounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts AudioCacheService in Robolectric and sends it its intents; the test plays Android's part
 * by running each service that it starts from the very intent started.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefixes of the service's action, broadcast and extra names; the tests build full names by
     * appending, e.g. ACTION + "DOWNLOAD".
     */
    private static final String ACTION = "com.selmelix.zombiesounds.AudioCache.action.";
    private static final String BROADCAST = "com.selmelix.zombiesounds.AudioCache.broadcast.";
    private static final String EXTRA = "com.selmelix.zombiesounds.extra.";

    /**
     * Robolectric records started services and sent broadcasts on the application's shadow, where
     * the helpers read them.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * The Accept header of each request in arrival order, or null for a request without one.
     */
    private final List<String> accepted = new ArrayList<String>();

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private static Intent action(String name) {
        return new Intent(ACTION + name);
    }

    private ServiceController<AudioCacheService> build(Intent intent) {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, intent);
        // Flags 0 and start id 1 are arbitrary, and idling afterwards delivers anything the start
        // posted to the main looper.
        controller.create().startCommand(0, 1);
        idle();
        return controller;
    }

    private AudioCacheService start() {
        return build(action("START")).get();
    }

    private void send(AudioCacheService service, Intent intent) {
        // Calling onStartCommand directly keeps the same instance, so state from earlier actions
        // carries over.
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private static void idle() {
        // The main looper is paused under Robolectric; broadcasts and posted work only run when it
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Android's report of the network, heard by NetworkChecker */
    private void network(boolean connected) {
        Intent report = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // The flag is inverted because the extra reports no connectivity; tests see the effect
        // through the service's download result.
        application.sendBroadcast(report.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected));
        idle();
    }

    /** Runs the service that was started next, which must be of that class */
    private Intent runNext(Class<? extends IntentService> type) {
        // Each call takes one intent off the started-service queue, so the next call sees the
        // following one, or null.
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(type.getName(), started.getComponent().getClassName());
        // handleIntent runs onHandleIntent on the test thread, so the worker's broadcasts are
        // recorded before the idle delivers them.
        Robolectric.buildIntentService(type, started).create().handleIntent();
        idle();
        return started;
    }

    /** The last broadcast of that action */
    private Intent sent(String action) {
        // The loop keeps the last match, because a test may send the same action several times and
        // wants the newest.
        Intent found = null;
        for (Intent intent : shadowOf(application).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    /** Serves sounds as audio/ogg, .html as text/html and /missing as 404 */
    private String serve() throws IOException {
        // Port 0 lets the system pick a free port on the loopback address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accepted.add(exchange.getRequestHeaders().getFirst("Accept"));
            byte[] body = ("sound of " + path).getBytes("UTF-8");
            // The .html type carries a parameter, so the downloader's split on ";" is exercised.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/ogg");
            // The 404 answer still has a body, so the error comes from the status alone.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private Intent download(String uri) {
        // AUTOPLAY is set so that the test can check the DOWNLOADED broadcast passes it through.
        return action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true);
    }

    /** An item whose file stands in the cache folder */
    private String cacheFile(AudioCacheService service, String uri) throws IOException {
        // The folder is made for Files.write; the status, path and downloaded flag are then set as
        // a finished download would leave them, without any network.
        new File(service.getCacheDirPath()).mkdirs();
        String path = service.generatePath(uri);
        Files.write(new File(path).toPath(), uri.getBytes("UTF-8"));
        service.setPath(uri, path);
        service.setDownloaded(uri, true);
        service.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
        return path;
    }

    @Test
    public void startsNotSticky() {
        Intent intent = action("START");
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, intent).create();
        // Checks three things: the start result, that exactly three receivers of classes nested in
        // AudioCacheService are registered, and that starting begins no other service.
        assertEquals(Service.START_NOT_STICKY, controller.get().onStartCommand(intent, 0, 1));
        int receivers = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(application).getRegisteredReceivers()) {
            // getEnclosingClass picks out the service's nested receiver classes, including
            // anonymous ones, and leaves out receivers of other classes.
            if (wrapper.broadcastReceiver.getClass().getEnclosingClass() == AudioCacheService.class) {
                receivers++;
            }
        }
        assertEquals(3, receivers);
        assertNull(shadowOf(application).getNextStartedService());
    }

    @Test
    public void boundClientHearsStatusChanges() {
        AudioCacheService started = start();
        ServiceBinder<?> binder = (ServiceBinder<?>) started.onBind(action("START"));
        // The binder hands back a service whose listener and status calls are checked below.
        AudioCacheService service = (AudioCacheService) binder.getService();
        final List<String> heard = new ArrayList<String>();
        service.setListener((uri, status) -> heard.add(uri + " " + status));

        service.setStatus("http://host/a.ogg", CacheItem.CacheStatus.QUEUED);
        idle();

        // The listener heard the change once, and a STATUS_CHANGE broadcast carried the status
        // name and the URI under FILE.
        assertEquals("[http://host/a.ogg QUEUED]", heard.toString());
        Intent change = sent(BROADCAST + "STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals("http://host/a.ogg", change.getStringExtra(EXTRA + "FILE"));
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getItem("http://host/a.ogg").status);
        // An unknown URI reads as NONE through both getters.
        assertEquals(CacheItem.CacheStatus.NONE, service.getStatus("http://host/unknown.ogg"));
        assertEquals(CacheItem.CacheStatus.NONE, service.getItem("http://host/unknown.ogg").status);
    }

    @Test
    public void downloadsSoundsIntoTheCache() throws IOException {
        String base = serve();
        AudioCacheService service = start();
        // Two files check that each download gets its own generated path.
        for (String name : new String[] {"/a.ogg", "/b.ogg"}) {
            String uri = base + name;
            send(service, download(uri));
            Intent started = runNext(FileDownloader.class);

            String path = service.getFilePath(uri);
            // The path the service stored is the TO_PATH it handed to the downloader.
            assertEquals(path, started.getStringExtra(EXTRA + "TO_PATH"));
            assertArrayEquals(("sound of " + name).getBytes("UTF-8"), Files.readAllBytes(new File(path).toPath()));
            assertTrue(service.isCached(uri));
            assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getStatus(uri));
            assertEquals(uri, sent(BROADCAST + "DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
            Intent downloaded = sent(BROADCAST + "DOWNLOADED");
            assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
            assertEquals(path, downloaded.getStringExtra(EXTRA + "TO_PATH"));
            assertTrue(downloaded.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        }
        assertEquals("[audio/*, audio/*]", accepted.toString());

        // A second request for a cached URI starts no downloader, broadcasts ALREADY_IN_CACHE and
        // marks the item READY.
        send(service, download(base + "/a.ogg"));
        assertNull(shadowOf(application).getNextStartedService());
        assertEquals(base + "/a.ogg", sent(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(CacheItem.CacheStatus.READY, service.getStatus(base + "/a.ogg"));
    }

    @Test
    public void downloadEndsCancelledOrInErrorOnABadAnswer() throws IOException {
        String base = serve();
        AudioCacheService service = start();

        send(service, download(base + "/page.html"));
        runNext(FileDownloader.class);
        // text/html is refused by type, so the item ends CANCELLED and no file is written.
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getStatus(base + "/page.html"));
        assertFalse(new File(service.getFilePath(base + "/page.html")).exists());

        send(service, download(base + "/missing"));
        runNext(FileDownloader.class);
        // The 404 answer ends in ERROR with no file left and an ERROR broadcast.
        assertEquals(CacheItem.CacheStatus.ERROR, service.getStatus(base + "/missing"));
        assertFalse(new File(service.getFilePath(base + "/missing")).exists());
        assertNotNull(sent(BROADCAST + "ERROR"));
    }

    @Test
    public void downloadStartsNothingOfflineOrWithoutAUri() {
        AudioCacheService service = start();
        network(false);
        // While offline, download returns false and nothing is started; once online, the same call
        // starts a downloader.
        assertFalse(service.download("http://127.0.0.1/a.ogg", false, false));
        assertNull(shadowOf(application).getNextStartedService());

        network(true);
        assertTrue(service.download("http://127.0.0.1/a.ogg", false, false));
        assertNotNull(shadowOf(application).getNextStartedService());

        // An empty URI starts nothing either.
        send(service, download(""));
        assertNull(shadowOf(application).getNextStartedService());
    }

    @Test
    public void deletesOneSound() throws IOException {
        AudioCacheService service = start();
        String gone = cacheFile(service, "http://host/a.ogg");
        String kept = cacheFile(service, "http://host/b.ogg");
        // AsyncTask work runs at once on the calling thread, so FileDeleteTask and its callback
        // finish within send.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // deleting a local file needs no network
        network(false);

        send(service, action("DELETE").putExtra(EXTRA + "FROM_URI", "http://host/a.ogg"));
        // Connectivity is restored so later steps do not run offline.
        network(true);

        assertFalse(new File(gone).exists());
        assertFalse(service.isCached("http://host/a.ogg"));
        // After a delete the item stays known but is not cached and reads READY; the other item
        // and its file stay untouched.
        assertEquals(CacheItem.CacheStatus.READY, service.getStatus("http://host/a.ogg"));
        Intent deleted = sent(BROADCAST + "DELETED");
        assertEquals("http://host/a.ogg", deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(gone, deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(new File(kept).exists());
        assertTrue(service.isCached("http://host/b.ogg"));
    }

    @Test
    public void deleteReportsWhatItCannotDo() throws IOException {
        AudioCacheService service = start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // a folder that holds a file can't be deleted
        String folder = cacheFile(service, "http://host/folder");
        new File(folder).delete();
        new File(folder, "inside").mkdirs();
        // delete returns true for a known item even when removal fails, and the failure arrives as
        // an ERROR broadcast with the formatted unable_to_delete_file message.
        assertTrue(service.delete("http://host/folder"));
        idle();
        assertEquals(application.getString(R.string.unable_to_delete_file, folder),
                sent(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));

        int broadcasts = shadowOf(application).getBroadcastIntents().size();
        // An unknown URI makes delete return false and send no broadcast at all, which the
        // unchanged count shows.
        assertFalse(service.delete("http://host/unknown.ogg"));
        idle();
        assertEquals(broadcasts, shadowOf(application).getBroadcastIntents().size());

        String missing = cacheFile(service, "http://host/missing.ogg");
        new File(missing).delete();
        // A file that is already gone still counts as deleted.
        assertTrue(service.delete("http://host/missing.ogg"));
        assertFalse(service.isCached("http://host/missing.ogg"));
        assertEquals(CacheItem.CacheStatus.READY, service.getStatus("http://host/missing.ogg"));
    }

    @Test
    public void savesAndLoadsTheCache() throws IOException {
        AudioCacheService saved = start();
        String path = cacheFile(saved, "http://host/a.ogg");
        // This item has a path and a status but was never downloaded, checking that such items are
        // saved and restored as well.
        saved.setPath("http://host/b.ogg", "/elsewhere/b.ogg");
        saved.setStatus("http://host/b.ogg", CacheItem.CacheStatus.ERROR);

        send(saved, action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "sounds.dat"));
        runNext(AudioCacheSaver.class);
        assertEquals("sounds.dat", sent(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));

        // A fresh service instance is started with LOAD_CACHE, so everything asserted below comes
        // from the file written by the saver.
        AudioCacheService loaded = build(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "sounds.dat")).get();
        runNext(AudioCacheLoader.class);
        assertEquals("sounds.dat", sent(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, loaded.getStatus("http://host/a.ogg"));
        assertEquals(path, loaded.getFilePath("http://host/a.ogg"));
        assertTrue(loaded.isCached("http://host/a.ogg"));
        assertEquals(CacheItem.CacheStatus.ERROR, loaded.getStatus("http://host/b.ogg"));
        assertEquals("/elsewhere/b.ogg", loaded.getFilePath("http://host/b.ogg"));
        assertFalse(loaded.isCached("http://host/b.ogg"));
    }

    @Test
    public void loadEndsCancelledOrInErrorOnABadFile() throws IOException {
        AudioCacheService service = start();
        service.setStatus("http://host/a.ogg", CacheItem.CacheStatus.READY);

        // A missing file ends in CANCELLED and leaves the items the service already holds.
        send(service, action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "none.dat"));
        runNext(AudioCacheLoader.class);
        assertEquals("none.dat", sent(BROADCAST + "CANCELLED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.CacheStatus.READY, service.getStatus("http://host/a.ogg"));

        // Plain text is no cache layout, so reading it fails and the load ends in ERROR.
        try (FileOutputStream out = application.openFileOutput("words.dat", Context.MODE_PRIVATE)) {
            out.write("just a few words".getBytes("UTF-8"));
        }
        send(service, action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "words.dat"));
        runNext(AudioCacheLoader.class);
        assertNotNull(sent(BROADCAST + "ERROR"));
    }

    @Test
    public void loadWaitsForTheSaveAndDestroySavesTheLoadedFile() {
        ServiceController<AudioCacheService> controller = build(action("START"));
        AudioCacheService service = controller.get();
        // Save and load are sent back to back, but only the saver is started; the loader waits
        // until the save is done.
        send(service, action("SAVE_CACHE"));
        send(service, action("LOAD_CACHE"));
        Intent save = shadowOf(application).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertNull(shadowOf(application).getNextStartedService());

        // Running the saver and idling delivers its broadcast, after which the service starts the
        // loader.
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().handleIntent();
        idle();
        Intent load = runNext(AudioCacheLoader.class);
        // Without a FILENAME extra, this default name is used for both save and load.
        assertEquals("com.selmelix.zombiesounds_cache.dat", load.getStringExtra(EXTRA + "FILENAME"));
        assertNotNull(sent(BROADCAST + "LOADED"));

        // Destroying the service starts one more saver with the same default file name.
        controller.destroy();
        Intent last = shadowOf(application).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), last.getComponent().getClassName());
        assertEquals("com.selmelix.zombiesounds_cache.dat", last.getStringExtra(EXTRA + "FILENAME"));
    }
}
