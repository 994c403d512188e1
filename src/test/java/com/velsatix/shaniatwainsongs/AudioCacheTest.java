package com.velsatix.shaniatwainsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String PKG = "com.velsatix.shaniatwainsongs.";
    /**
     * Its length is what the server announces, so a download that stops after the first 100 bytes
     * cannot match it byte for byte.
     */
    private static final byte[] SONG = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Written from the server's handler threads and read on the test thread, hence a concurrent
     * list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Handshake for /slow: the handler counts this down once the first 100 bytes are flushed,
     * telling the test the transfer is under way.
     */
    private final CountDownLatch firstChunkSent = new CountDownLatch(1);
    /**
     * The /slow handler waits on this, up to ten seconds, before sending the remaining 19900
     * bytes.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Port 0 asks the system for any free port; url() reads the real port back from the
        // server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path + " " + exchange.getRequestHeaders().getFirst("Accept"));
            boolean html = path.endsWith(".html");
            // Only .html paths get an HTML content type, which the service must refuse; everything
            // else is served as audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // Declares the full length up front even though the body goes out in two parts.
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG, 0, 100);
                out.flush();
                if (path.startsWith("/slow")) {
                    firstChunkSent.countDown();
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(SONG, 100, SONG.length - 100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        cache = Host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Frees any handler still waiting so stop(0) is not left behind a thread blocked for up to
        // ten seconds.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void start(Class<?> service, String action, String extra, String value) {
        Intent i = new Intent(PKG + action, null, app, service);
        i.putExtra(PKG + "extra." + extra, value);
        app.startService(i);
    }

    private List<String> statuses() {
        List<String> states = new ArrayList<>();
        for (Intent i : Host.broadcasts(PKG + "AudioCache.broadcast.STATUS_CHANGE")) {
            states.add(i.getStringExtra(PKG + "extra.STATUS"));
        }
        return states;
    }

    @Test
    public void downloadLandsInCacheDirectoryAndIsNotFetchedTwice() throws Exception {
        // The escaped space and query string check naming: the cached file must still end in .mp3,
        // and the server logs the decoded path "/a song.mp3".
        String uri = url("/a%20song.mp3?x=1");
        Intent download = new Intent(PKG + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        app.startService(download.putExtra(PKG + "extra.FROM_URI", uri).putExtra(PKG + "extra.AUTOPLAY", true));
        Host.run();

        File file = new File(cache.getFilePath(uri));
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertTrue(file.getName().endsWith(".mp3"));
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isDownloaded(uri));
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        List<Intent> downloaded = Host.broadcasts(PKG + "AudioCache.broadcast.DOWNLOADED");
        assertEquals(1, downloaded.size());
        assertTrue(downloaded.get(0).getBooleanExtra(PKG + "extra.AUTOPLAY", false));
        assertEquals(List.of("/a song.mp3 audio/*"), requests);

        // A second plain download of a cached uri answers ALREADY_IN_CACHE without contacting the
        // server.
        start(AudioCacheService.class, "AudioCache.action.DOWNLOAD", "FROM_URI", uri);
        Host.run();
        assertEquals(1, Host.broadcasts(PKG + "AudioCache.broadcast.ALREADY_IN_CACHE").size());
        assertEquals(1, requests.size());

        // The same intent with OVERWRITE added fetches again, raising the request count from 1 to
        // 2.
        app.startService(download.putExtra(PKG + "extra.OVERWRITE", true));
        Host.run();
        assertEquals(2, requests.size());
    }

    @Test
    public void htmlReplyEndsInErrorAndNoConnectionStartsNothing() {
        String page = url("/page.html");
        start(AudioCacheService.class, "AudioCache.action.DOWNLOAD", "FROM_URI", page);
        Host.run();
        // A text/html reply leaves the uri in ERROR with no file, and the ERROR broadcast's FILE
        // extra mentions the content type.
        assertEquals(CacheItem.State.ERROR, cache.getStatus(page));
        assertFalse(cache.isDownloaded(page));
        assertFalse(new File(cache.getFilePath(page)).exists());
        String message = Host.broadcasts(PKG + "AudioCache.broadcast.ERROR").get(0).getStringExtra(PKG + "extra.FILE");
        assertTrue(message, message.contains("text/html"));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the download is not even recorded, and the request count stays at
        // the one HTML request.
        shadowOf(cm).setActiveNetworkInfo(null);
        String song = url("/song.mp3");
        start(AudioCacheService.class, "AudioCache.action.DOWNLOAD", "FROM_URI", song);
        Host.run();
        assertFalse(cache.contains(song));
        assertEquals(1, requests.size());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        String uri = url("/slow.mp3");
        start(AudioCacheService.class, "AudioCache.action.DOWNLOAD", "FROM_URI", uri);
        Host.startWithoutWaiting();
        // Waiting for the first chunk proves the download is mid-transfer before the cancel is
        // sent.
        assertTrue(firstChunkSent.await(10, TimeUnit.SECONDS));
        // The cancel goes to FileDownloader with the same FROM_URI, not to AudioCacheService.
        start(FileDownloader.class, "FileDownloader.action.CANCEL", "FROM_URI", uri);
        Host.startWithoutWaiting();
        // The server finishes only after the cancel; the download must still end CANCELLED with an
        // empty cache directory.
        release.countDown();
        Host.run();

        assertEquals(CacheItem.State.CANCELLED, cache.getStatus(uri));
        assertFalse(cache.isDownloaded(uri));
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
    }

    @Test
    public void deleteRemovesDownloadedFile() {
        String uri = url("/song.mp3");
        start(AudioCacheService.class, "AudioCache.action.DOWNLOAD", "FROM_URI", uri);
        Host.run();
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());

        start(AudioCacheService.class, "AudioCache.action.DELETE", "FROM_URI", uri);
        Host.run();
        assertFalse(file.exists());
        // After delete the uri is still known to the cache, back at READY rather than removed.
        assertEquals(CacheItem.State.READY, cache.getStatus(uri));
        assertFalse(cache.isDownloaded(uri));
        assertEquals(1, Host.broadcasts(PKG + "AudioCache.broadcast.DELETED").size());

        String other = url("/other.mp3");
        start(AudioCacheService.class, "AudioCache.action.DOWNLOAD", "FROM_URI", other);
        Host.run();
        File otherFile = new File(cache.getFilePath(other));
        start(AudioCacheService.class, "AudioCache.action.DELETE", "FROM_URI", other);
        Host.startWithoutWaiting();
        // Stopping the service right after the second delete is started must still leave that file
        // removed.
        Host.stop(AudioCacheService.class);
        Host.run();
        assertFalse(otherFile.exists());
    }

    @Test
    public void savedCacheLoadsIntoNewService() {
        // Two entries in different states are saved, so the later load must restore both the state
        // and the file path.
        cache.setStatus("http://host/a.mp3", CacheItem.State.DOWNLOADED);
        cache.setFilePath("http://host/a.mp3", "/x/a.mp3");
        cache.setDownloaded("http://host/a.mp3", true);
        cache.setStatus("http://host/b.mp3", CacheItem.State.QUEUED);
        start(AudioCacheService.class, "AudioCache.action.SAVE_CACHE", "FILENAME", "test_cache.dat");
        Host.startWithoutWaiting();
        start(AudioCacheService.class, "AudioCache.action.LOAD_CACHE", "FILENAME", "test_cache.dat");
        Host.startWithoutWaiting();
        // Started while the save may still be running, the load is held by its file name in
        // pendingLoadFilename.
        assertEquals("test_cache.dat", cache.pendingLoadFilename);
        Host.run();
        assertEquals(1, Host.broadcasts(PKG + "AudioCache.broadcast.SAVED").size());
        assertEquals(1, Host.broadcasts(PKG + "AudioCache.broadcast.LOADED").size());

        Host.stop(AudioCacheService.class);
        // The new service starts without the saved entries, so whatever it holds after LOAD_CACHE
        // came from the file.
        AudioCacheService fresh = Host.service(AudioCacheService.class);
        assertFalse(fresh.contains("http://host/a.mp3"));
        start(AudioCacheService.class, "AudioCache.action.LOAD_CACHE", "FILENAME", "test_cache.dat");
        Host.run();
        assertEquals(2, Host.broadcasts(PKG + "AudioCache.broadcast.LOADED").size());
        assertTrue(fresh.isDownloaded("http://host/a.mp3"));
        assertEquals("/x/a.mp3", fresh.getFilePath("http://host/a.mp3"));
        assertEquals(CacheItem.State.QUEUED, fresh.getStatus("http://host/b.mp3"));
    }
}
