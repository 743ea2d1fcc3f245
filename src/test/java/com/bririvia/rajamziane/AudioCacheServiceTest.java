/*
 * Tests AudioCacheService under Robolectric by sending it action intents, letting the Device run
 * the services they start, and checking the service's maps, the files on disk and the local
 * broadcasts. setUp registers one receiver for five broadcast actions before it starts and binds
 * the service, so every such broadcast from the service lands in broadcasts. tearDown stops the
 * services, unregisters the receiver and closes the server. It then resets each cache name a test
 * registered through cacheName and deletes each file registered through track. Downloads come from
 * a TestServer, and saved cache files go to the app's files directory.
 */
package com.bririvia.rajamziane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action, extra and broadcast names are all built on this prefix, e.g. PREFIX +
     * "AudioCache.action.DOWNLOAD".
     */
    private static final String PREFIX = "com.bririvia.rajamziane.";
    /**
     * URIs built on this only name cache items; no test here downloads them.
     */
    private static final String LOCAL = "http://127.0.0.1/cachetest-";
    /**
     * The payload the test server returns, compared byte for byte with the downloaded file.
     */
    private static final byte[] BODY = "ID3 audio bytes".getBytes(StandardCharsets.UTF_8);

    private final Application app = RuntimeEnvironment.getApplication();
    private final Device device = new Device();
    /**
     * Matching broadcasts in arrival order; tests clear it to look at one phase alone.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * tearDown passes each name to the static putCache with null so a later test does not find
     * that entry.
     */
    private final List<String> cacheNames = new ArrayList<>();
    private final List<File> files = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private TestServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        IntentFilter filter = new IntentFilter();
        // The five broadcasts the service sends that the tests check.
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + name);
        }
        // Every category of a broadcast must be listed in the filter for it to match, so
        // broadcasts carrying the default category need this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Starting and binding here sets service before any test body runs.
        startService();
    }

    @After
    public void tearDown() {
        // Services are stopped before the receiver goes, so nothing they still send is missed or
        // sent to a dead receiver.
        device.stopAll();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.close();
        for (String name : cacheNames) {
            AudioCacheService.putCache(name, null);
        }
        for (File file : files) {
            file.delete();
        }
    }

    @Test
    public void downloadFetchesTheFileOnceAndPlaysIt() throws Exception {
        String url = server.serve("/cachetest-download.mp3", 200, "audio/mpeg", BODY);
        // Passed as AUTOPLAY_INTENT; after the download the next started activity must be this
        // player screen.
        PendingIntent play = PendingIntent.getActivity(app, 0,
                new Intent(app, Audioplayer_1586449724_0151c2ee21.class), PendingIntent.FLAG_IMMUTABLE);
        run(action("DOWNLOAD", url).putExtra(PREFIX + "extra.AUTOPLAY", true)
                .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", play));

        File file = track(new File(service.getFilePath(url)));
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertTrue(Arrays.equals(BODY, Files.readAllBytes(file.toPath())));
        assertTrue(service.isReady(url));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, service.getItem(url).status);
        assertEquals(file.getPath(), only("DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertEquals(Audioplayer_1586449724_0151c2ee21.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A second DOWNLOAD of the same URL must answer ALREADY_IN_CACHE with the same path and
        // start no new download.
        broadcasts.clear();
        run(action("DOWNLOAD", url));
        assertEquals(file.getPath(), only("ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.TO_PATH"));
        // Only a download that starts puts the service in the foreground until downloads end.
        assertTrue(shadowOf(service).isForegroundStopped());

        // With no active network, download returns false, adds no item and starts no downloader.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String offline = server.serve("/cachetest-offline.mp3", 200, "audio/mpeg", BODY);
        assertFalse(service.download(offline));
        assertFalse(service.isInCache(offline));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelDownloadCancelsTheRunningDownload() throws Exception {
        // The held response waits on server.release, and server.requested opens when the request
        // arrives.
        String url = server.serveHeld("/cachetest-cancel.mp3", "audio/mpeg", BODY);
        assertTrue(service.download(url));
        File file = track(new File(service.getFilePath(url)));

        // Device runs an IntentService's work to its end before the next start, so here the
        // downloader is started by hand and the cancel reaches it while its download waits.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        // The worker looper is read by reflection so its thread can be joined once the held
        // response is released.
        Looper worker = ReflectionHelpers.getField(downloader.get(), "mServiceLooper");
        // Waiting for the request makes the cancel reach a download that is in progress.
        assertTrue(server.requested.await(10, TimeUnit.SECONDS));
        service.cancelDownload(url);
        // The service starts the downloader again to deliver the cancel; as start id 2 it must
        // make the downloader stop itself.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
        // The response is released only after destroy; the worker gets up to 10 s to finish before
        // the device settles.
        server.release.countDown();
        worker.getThread().join(10000);
        device.settle();

        // A cancelled item keeps the status CANCELLED, is not ready, loses its partial file and
        // sends no broadcast.
        assertEquals(CacheItem.CacheItemStatus.CANCELLED, service.getItem(url).status);
        assertFalse(service.isReady(url));
        assertFalse(file.exists());
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void deleteRemovesTheFileAndKeepsTheItem() throws Exception {
        String url = server.serve("/cachetest-delete.mp3", 200, "audio/mpeg", BODY);
        run(action("DOWNLOAD", url));
        File file = track(new File(service.getFilePath(url)));
        assertTrue(file.exists());

        run(action("DELETE", url));
        // DELETED can arrive after run returns, so the test waits for it.
        device.until(() -> !all("DELETED").isEmpty());
        assertFalse(file.exists());
        // Deleting removes the file but keeps the item, which is in the cache yet not ready.
        assertTrue(service.isInCache(url));
        assertFalse(service.isReady(url));
        assertEquals(url, only("DELETED").getStringExtra(PREFIX + "extra.FROM_URI"));
        assertEquals(file.getPath(), only("DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
    }

    @Test
    public void savedCacheLoadsBackInANewService() throws Exception {
        String name = cacheName("cachetest-save.cache");
        String uri = LOCAL + "saved.mp3";
        String collected = LOCAL + "collected.mp3";
        // Items collected before any file is selected are kept in the selected file's map.
        service.setAvailable(collected, true);
        service.selectFile(name);
        device.settle();
        assertTrue(service.isReady(collected));
        service.setAvailable(uri, true);
        // The progress of 40 is checked after the reload to show that saved fields come back.
        service.setStatusWithProgress(uri, 40, CacheItem.CacheItemStatus.DOWNLOADED);

        run(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        assertEquals(name, only("SAVED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(app.getFileStreamPath(name).exists());

        broadcasts.clear();
        // With ONLY_IF_CHANGED and nothing changed since the last save, no SAVED is sent.
        run(saveOnlyIfChanged());
        assertTrue(all("SAVED").isEmpty());
        // The 2 ms pause keeps the status change from falling in the same millisecond as the last
        // save.
        Thread.sleep(2);
        service.setStatus(uri, CacheItem.CacheItemStatus.READY);
        run(saveOnlyIfChanged());
        assertEquals(1, all("SAVED").size());

        // A change made after the saver has written the map, before its SAVED result arrives,
        // is still unsaved.
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE"), 0, 0);
        // The saver is built by hand so its looper can be idled, writing the map before the
        // service gets its result.
        ServiceController<AudioCacheSaver> saver = Robolectric.buildService(AudioCacheSaver.class).create();
        saver.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        shadowOf((Looper) ReflectionHelpers.getField(saver.get(), "mServiceLooper")).idle();
        Thread.sleep(2);
        service.setStatus(uri, CacheItem.CacheItemStatus.READY);
        // settle delivers the saver's SAVED result only after the change below.
        device.settle();
        saver.destroy();
        run(saveOnlyIfChanged());
        assertEquals(3, all("SAVED").size());

        // Clearing the entry and restarting makes the new service read the file, which it answers
        // with LOADED.
        AudioCacheService.putCache(name, null);
        device.stopAll();
        broadcasts.clear();
        startService();
        service.selectFile(name);
        device.settle();
        assertEquals(name, only("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        CacheItem item = service.getItem(uri);
        assertTrue(item.available);
        assertEquals(CacheItem.CacheItemStatus.READY, item.status);
        assertEquals(40, item.progress);
    }

    @Test
    public void loadAndMergeJoinsAnotherFileAndForgetsAMissingOne() throws Exception {
        String other = cacheName("cachetest-other.cache");
        String missing = cacheName("cachetest-missing.cache");
        String x = LOCAL + "x.mp3";
        String y = LOCAL + "y.mp3";
        // A map built and saved apart from the service, as another cache file.
        AudioCacheMap otherMap = new AudioCacheMap(8, null);
        otherMap.setFilePath(x, "/x.mp3");
        otherMap.setAvailable(x, true);
        File otherFile = app.getFileStreamPath(other);
        otherMap.save(otherFile);
        service.setAvailable(y, true);

        service.loadAndMerge(other);
        // The merged file is removed from disk once it is loaded, which ends the wait.
        device.until(() -> !otherFile.exists());
        assertEquals(other, only("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(service.isReady(x));
        assertEquals("/x.mp3", service.getFilePath(x));
        // y, collected before the merge, stays beside the merged x.
        assertTrue(service.isReady(y));

        // A missing name starts a loader once; after that load settles, a second call starts
        // nothing.
        service.loadAndMerge(missing);
        assertNotNull(shadowOf(app).peekNextStartedService());
        device.settle();
        service.loadAndMerge(missing);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsWrittenIntoThatFile() throws Exception {
        String first = cacheName("cachetest-first.cache");
        cacheName("cachetest-second.cache");
        service.selectFile(first);
        device.settle();
        String url = server.serve("/cachetest-other-file.mp3", 200, "audio/mpeg", BODY);
        assertTrue(service.download(url));
        File file = track(new File(service.getFilePath(url)));

        // Switching files while the download runs; its result must still go into the first file.
        service.selectFile("cachetest-second.cache");
        device.settle();

        assertTrue(file.exists());
        assertEquals(file.getPath(), only("DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH"));
        // The selected second map does not hold the URL, but the first file on disk holds it as
        // DOWNLOADED with its path.
        assertFalse(service.isInCache(url));
        AudioCacheMap saved = AudioCacheMap.load(app.getFileStreamPath(first));
        assertTrue(saved.isReady(url));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, saved.getStatus(url));
        assertEquals(file.getPath(), saved.getFilePath(url));
    }

    @Test
    public void queriesAnswerFromTheSelectedMap() {
        String name = cacheName("cachetest-query.cache");
        String uri = LOCAL + "query.mp3";
        String unknown = LOCAL + "unknown.mp3";
        AudioCacheMap map = new AudioCacheMap(8, null);
        // A path inside the map's directory; getFileName must return only its last part.
        String path = new File(map.getDirectory(), "cachetest-query.mp3").getPath();
        map.setFilePath(uri, path);
        map.setAvailable(uri, true);
        map.setStatus(uri, CacheItem.CacheItemStatus.DOWNLOADED);
        // putCache hands this exact map to the service under name, as assertSame below shows.
        AudioCacheService.putCache(name, map);
        service.selectFile(name);

        assertSame(map.getItem(uri), service.getItem(uri));
        assertTrue(service.isInCache(uri));
        assertTrue(service.isReady(uri));
        assertEquals(path, service.getFilePath(uri));
        assertEquals("cachetest-query.mp3", service.getFileName(uri));
        assertEquals(map.getDirectory(), service.getCacheDirectory());
        // Unknown URIs give an item that is not available and empty strings, not null.
        assertFalse(service.getItem(unknown).available);
        assertFalse(service.isInCache(unknown));
        assertEquals("", service.getFilePath(unknown));
        assertEquals("", service.getFileName(unknown));
    }

    @Test
    public void mapPastItsSizeDeletesTheLeastRecentlyUsedFile() throws Exception {
        String name = cacheName("cachetest-small.cache");
        String old = LOCAL + "old.mp3";
        // A map of size 1 that already holds one available item with a file on disk; one more item
        // must evict it, delete the file and send DELETED with the URI and path.
        AudioCacheMap small = new AudioCacheMap(1, null);
        File file = track(new File(small.getDirectory(), "cachetest-evicted.mp3"));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), BODY);
        small.setFilePath(old, file.getPath());
        small.setAvailable(old, true);
        AudioCacheService.putCache(name, small);
        service.selectFile(name);

        service.setAvailable(LOCAL + "new.mp3", true);
        device.settle();
        assertFalse(file.exists());
        assertFalse(service.isInCache(old));
        assertEquals(old, only("DELETED").getStringExtra(PREFIX + "extra.FROM_URI"));
        assertEquals(file.getPath(), only("DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
    }

    private void startService() {
        // The START intent makes the service a started one; onBind on the device's instance then
        // yields the binder.
        run(new Intent(PREFIX + "AudioCache.action.START", null, app, AudioCacheService.class));
        Intent intent = new Intent(app, AudioCacheService.class);
        @SuppressWarnings("unchecked")
        LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>) device.service(AudioCacheService.class).onBind(intent);
        service = binder.getService();
    }

    /**
     * Settling after each start lets the work of the started services run before the test asserts.
     */
    private void run(Intent intent) {
        app.startService(intent);
        device.settle();
    }

    private Intent action(String name, String uri) {
        return new Intent(PREFIX + "AudioCache.action." + name, null, app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", uri);
    }

    private Intent saveOnlyIfChanged() {
        return new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true);
    }

    private String cacheName(String name) {
        cacheNames.add(name);
        return name;
    }

    private File track(File file) {
        files.add(file);
        return file;
    }

    private List<Intent> all(String name) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + name)) {
                found.add(intent);
            }
        }
        return found;
    }

    /**
     * Fails unless exactly one broadcast of that action arrived; the failure message names the
     * action.
     */
    private Intent only(String name) {
        List<Intent> found = all(name);
        assertEquals(name, 1, found.size());
        return found.get(0);
    }
}
