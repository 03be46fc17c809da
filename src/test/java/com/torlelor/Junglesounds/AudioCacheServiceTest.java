/*
 * Exercises AudioCacheService and its download path against a local HTTP server that serves a
 * 40000-byte body as audio, as an HTML page, or in two halves held apart by a latch. Each test
 * builds a fresh AppHost, clears the static cache-map registry and records the service's local
 * broadcasts, then drives the service through started intents and `settle`. The tests cover
 * downloads, answers from the cache, deletes, saving and loading the cache file, the merge when
 * Audio225691 binds, and playing downloaded rows through AudioService. They also cover failure and
 * cancel, and the size limit and merge rules of AudioCacheMap.
 */
package com.torlelor.Junglesounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every extra key the service reads or writes starts with this prefix.
     */
    private static final String X = "com.torlelor.Junglesounds.extra.";
    /**
     * The response body; 40000 bytes lets the slow handler send it as two halves of 20000.
     */
    private static final byte[] AUDIO = new byte[40000];

    /**
     * Holds back the second half of /slow.ogg until the cancel test or tearDown counts it down,
     * for ten seconds at most.
     */
    private final CountDownLatch releaseSlow = new CountDownLatch(1);
    /**
     * The receiver registered in setUp fills this list on the main thread as the looper is idled.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * volatile because the server's handler threads write it while the test thread reads it.
     */
    private volatile String accept;
    private HttpServer server;
    private HttpServer birdsong;
    private AppHost host;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Port 0 takes any free port; url() reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each exchange its own thread, so a held slow response does not block
        // other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/track.ogg", ex -> answer(ex, "audio/ogg", false));
        server.createContext("/page", ex -> answer(ex, "text/html; charset=utf-8", false));
        server.createContext("/slow.ogg", ex -> answer(ex, "audio/ogg", true));
        server.start();
        // the registry of cache maps is static
        for (String name : new String[] {"audio_cache.dat", "Audio225691_cache.dat", "t.dat"}) {
            // Clears the static registry for every cache file name the tests use, so maps saved or
            // loaded by an earlier test do not carry over.
            AudioCacheService.putCacheMap(name, null);
        }
        // The host resets LocalBroadcastManager, so the receiver below must be registered after
        // the host is built.
        host = new AppHost();
        service = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        // With CATEGORY_DEFAULT in the filter, broadcasts sent with that category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction("com.torlelor.Junglesounds.AudioCache.broadcast." + action);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Releases any held slow response before stopping the server, so its handler thread is not
        // left waiting out the ten seconds.
        releaseSlow.countDown();
        server.stop(0);
        if (birdsong != null) {
            birdsong.stop(0);
        }
    }

    private void answer(HttpExchange exchange, String type, boolean slow) throws IOException {
        accept = exchange.getRequestHeaders().getFirst("Accept");
        exchange.getResponseHeaders().set("Content-Type", type);
        // The full 40000 is always declared as the length, so a slow response looks to the client
        // like a transfer still in progress until the second half arrives.
        exchange.sendResponseHeaders(200, AUDIO.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(AUDIO, 0, slow ? 20000 : AUDIO.length);
            if (slow) {
                out.flush();
                releaseSlow.await(10, TimeUnit.SECONDS);
                out.write(AUDIO, 20000, 20000);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static Intent action(String name, String uri) {
        // FROM_URI is put even when it is null, for actions that ignore it.
        return new Intent("com.torlelor.Junglesounds.AudioCache.action." + name).putExtra(X + "FROM_URI", uri);
    }

    private void run(Intent intent) {
        // The explicit component is needed because AppHost routes started intents by their
        // component class.
        intent.setClass(host.app, AudioCacheService.class);
        host.app.startService(intent);
        host.settle();
    }

    private Intent broadcast(String name) {
        // Returns the first recorded match, so the earliest broadcast with that name wins.
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith(".broadcast." + name)) {
                return intent;
            }
        }
        throw new AssertionError("no " + name + " broadcast in " + broadcasts);
    }

    @Test
    public void downloadKeepsTheFileAndStartsAutoplay() throws IOException {
        String uri = url("/track.ogg");
        // The autoplay PendingIntent is a broadcast, so once the download finishes, its firing
        // appears among the app's sent broadcasts.
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        run(action("DOWNLOAD", uri).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play));

        File file = new File(broadcast("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        // The handler recorded the request's Accept header, so this checks what the downloader
        // asked for.
        assertEquals("audio/*", accept);
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(uri).status);
        assertTrue(service.getCacheItem(uri).keep);
        assertEquals("test.PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cachedFileIsAnsweredFromCacheAndDeleteRemovesIt() {
        String uri = url("/track.ogg");
        run(action("DOWNLOAD", uri));
        File file = new File(service.getItemFile(uri));
        assertTrue(file.exists());

        // A second download of the same URI must answer ALREADY_IN_CACHE with the same path
        // instead of fetching again.
        run(action("DOWNLOAD", uri));
        assertEquals(file.getPath(), broadcast("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));

        run(action("DELETE", uri));
        assertFalse(file.exists());
        assertEquals(file.getPath(), broadcast("DELETED").getStringExtra(X + "TO_PATH"));
        // After a delete, the item stays in the map but is no longer kept.
        assertFalse(service.getCacheItem(uri).keep);
    }

    @Test
    public void saveCacheAndLoadCacheUseTheCurrentFile() {
        // State is set directly on the service's fields, and SAVE_CACHE then writes it to the
        // current file in the app's files directory.
        service.currentFile = "t.dat";
        service.setItemStatus("a", CacheItem.Status.DOWNLOADED);
        service.setItemKeep("a", true);
        service.setItemPriority("a", 3);
        service.cache.setItemFile("a", "a.ogg");
        run(action("SAVE_CACHE", null));
        assertTrue(host.app.getFileStreamPath("t.dat").exists());
        assertEquals("t.dat", broadcast("SAVED").getStringExtra(X + "FILENAME"));

        // Clearing the registry entry and replacing the map forces LOAD_CACHE to read the item
        // back from the file rather than from memory.
        AudioCacheService.putCacheMap("t.dat", null);
        service.cache = new AudioCacheMap(10, null);
        run(action("LOAD_CACHE", null));
        broadcast("LOADED");
        CacheItem item = service.getCacheItem("a");
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals("a.ogg", item.fileName);
        assertTrue(item.keep);
        assertEquals(3, item.priority);
    }

    @Test
    public void activityBindMergesItsCacheFileAndRowsShowCacheState() throws IOException {
        // A cache file under the activity's own name that holds one kept item, which the bind must
        // merge.
        AudioCacheMap own = new AudioCacheMap(10, null);
        own.setItemFile("a", "a.ogg");
        own.setItemKeep("a", true);
        own.save(host.app, "Audio225691_cache.dat");

        Audio225691 activity = host.start(Audio225691.class, new Intent(host.app, Audio225691.class)).get();
        // After the bind, the service works on the shared audio_cache.dat, holds the merged kept
        // item, and the activity's own file is gone.
        assertEquals("audio_cache.dat", service.currentFile);
        assertTrue(service.getCacheItem("a").keep);
        assertFalse(host.app.getFileStreamPath("Audio225691_cache.dat").exists());

        // a row shows its track's cache state
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        // The status is set before a fresh holder is bound, so the row must read the service's
        // cache state at bind time.
        service.setItemStatus(adapter.getItem(0).uri, CacheItem.Status.DOWNLOADING);
        PlaylistAdapter.RowHolder row = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(row, 0);
        assertEquals("Downloading", ((TextView) row.itemView.findViewById(R.id.row_status)).getText().toString());
    }

    /**
     * Starts the activity with Birdsong (row 3) served on this machine and downloads it through
     * the row menu's group 12; only the downloaded file can be played.
     */
    private Audio225691 downloadBirdsong() throws IOException {
        // The port is fixed because the URI checked below names localhost:8765.
        birdsong = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        birdsong.createContext("/birdsong.ogg", ex -> answer(ex, "audio/ogg", false));
        birdsong.start();
        Audio225691 activity = host.start(Audio225691.class, new Intent()).get();
        rowMenu(activity, 12);
        String file = service.getItemFile("http://localhost:8765/birdsong.ogg");
        assertTrue(new File(file).exists());
        // The downloaded path is registered as playable media of 10000 ms, so only playback from
        // that file can succeed.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(10000, 0));
        return activity;
    }

    private void rowMenu(Audio225691 activity, int group) {
        // The menu item has id 3 and the given group; the settle afterwards lets the started
        // services run the action.
        RoboMenuItem item = new RoboMenuItem(3);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.settle();
    }

    @Test
    public void downloadAndPlayOnADownloadedRowPlaysItAndLeavesNoNotification() throws IOException {
        Audio225691 activity = downloadBirdsong();
        // Group 11 on a row that is already downloaded must play it and leave the cache service
        // out of the foreground.
        rowMenu(activity, 11);
        AudioService player = host.service(AudioService.class);
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals("Birdsong", player.getNowPlayingText());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aDownloadedRowPlaysItsFileWithoutTheServer() throws IOException {
        Audio225691 activity = downloadBirdsong();
        // The server is stopped before the click, so playback can only come from the cached file,
        // as isStreaming confirms.
        birdsong.stop(0);
        activity.onItemClicked(3);
        host.settle();
        AudioService player = host.service(AudioService.class);
        assertEquals(AudioService.State.Playing, player.getState());
        assertFalse(player.isStreaming());
    }

    @Test
    public void failedAndCancelledDownloadsLeaveNoFile() throws Exception {
        int closedPort;
        // Opening and closing a socket yields a port that nothing listens on, so connecting to it
        // is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String unreachable = "http://127.0.0.1:" + closedPort + "/x.ogg";
        String page = url("/page");
        run(action("DOWNLOAD", unreachable));
        // Both a refused connection and an HTML answer must end in ERROR with no file left behind.
        run(action("DOWNLOAD", page));
        assertEquals(CacheItem.Status.ERROR, service.cache.getStatus(unreachable));
        assertEquals(CacheItem.Status.ERROR, service.cache.getStatus(page));
        assertFalse(new File(service.getItemFile(page)).exists());
        broadcast("ERROR");

        // a cancel reaches the download while it runs
        String slow = url("/slow.ogg");
        // These steps are run by hand instead of through settle. The cache service starts
        // FileDownloader, and the test delivers that start itself so it can cancel while the
        // transfer waits on the latch.
        service.onStartCommand(action("DOWNLOAD", slow), 0, 1);
        FileDownloader downloader = host.service(FileDownloader.class);
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        long end = System.currentTimeMillis() + 10000;
        // The main looper is idled until the item reports DOWNLOADING, which means the first half
        // is being read and the handler is held, for ten seconds at most.
        while (service.cache.getStatus(slow) != CacheItem.Status.DOWNLOADING && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        downloader.onStartCommand(new Intent("com.torlelor.Junglesounds.FileDownloader.action.CANCEL")
                .putExtra(X + "FROM_URI", slow), 0, 2);
        // Releasing the second half lets the download thread finish its read, see the cancel, and
        // report CANCELLED.
        releaseSlow.countDown();
        host.settle();
        assertEquals(CacheItem.Status.CANCELLED, service.cache.getStatus(slow));
        assertFalse(new File(service.getItemFile(slow)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void mapDropsTheOldestOverItsSizeAndMergeKeepsKeptItems() throws IOException {
        List<String> deleted = new ArrayList<>();
        // The listener records each deleted item's URI joined to its boolean flag.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, ok) -> deleted.add(uri + ok));
        AudioCacheMap other = new AudioCacheMap(2, null);
        // Real files are created in the static cache directory so the map's deletes have something
        // to remove.
        new File(AudioCacheMap.cacheDirectory).mkdirs();
        for (String name : new String[] {"a", "b", "c", "b2", "c2"}) {
            new File(AudioCacheMap.cacheDirectory, name).createNewFile();
        }
        map.setItemFile("a", "a");
        map.setItemFile("b", "b");
        map.setItemKeep("b", true);
        map.setItemFile("c", "c");
        // With size 2, adding c drops the oldest unkept item, a, and deletes its file; b survives
        // because it is kept.
        assertFalse(map.isItemPresent("a"));
        assertFalse(new File(map.getItemFile("a")).exists());

        other.setItemFile("b", "b2");
        other.setItemFile("c", "c2");
        other.setItemKeep("c", true);
        // In the merge, map's kept b keeps its own file over b2, and other's kept c replaces c
        // with c2. The listener must then have reported a, b and c, each with true.
        map.merge(other);
        assertEquals("b", map.getItemName("b"));
        assertEquals("c2", map.getItemName("c"));
        assertEquals("[atrue, btrue, ctrue]", deleted.toString());
    }
}
