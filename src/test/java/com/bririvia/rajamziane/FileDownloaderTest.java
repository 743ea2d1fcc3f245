/*
 * Robolectric tests of the FileDownloader service against a local TestServer, using intents built
 * the way AudioCacheService builds them. A receiver registered in setUp collects every broadcast
 * the service sends into broadcasts, and actions() reduces them to short names such as PROGRESS
 * for comparison. Most tests start the service and let Device.settle run its worker until the
 * download ends. The cancel test drives a ServiceController by hand and waits on the server,
 * because its download must still be running when the cancel arrives.
 */
package com.bririvia.rajamziane;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Prefix of the extras in both directions; FROM_URI, TO_PATH and the other names are appended
     * to it.
     */
    private static final String EXTRA = "com.bririvia.rajamziane.extra.";
    /**
     * Prefix of the five broadcast actions; actions() strips exactly this many characters.
     */
    private static final String BROADCAST = "com.bririvia.rajamziane.FileDownloader.broadcast.";

    private final Application context = RuntimeEnvironment.getApplication();
    private final Device device = new Device();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * A new server for each test, closed in tearDown.
     */
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        // A filter must hold every category an intent carries, so this lets broadcasts marked
        // DEFAULT match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        device.stopAll();
        server.close();
    }

    /**
     * The intent AudioCacheService starts a download with.
     */
    private Intent download(String url, File to) {
        Intent intent = new Intent(context, FileDownloader.class);
        intent.putExtra(EXTRA + "FROM_URI", url);
        intent.putExtra(EXTRA + "TO_PATH", to.getAbsolutePath());
        intent.putExtra(EXTRA + "ACCEPT_HEADER", "audio/*");
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "tracks.cache");
        // The start time of the download; the cancel test sends cancels stamped before and after
        // it.
        intent.putExtra(EXTRA + "TIMESTAMP", 1000L);
        intent.putExtra(EXTRA + "OVERWRITE", false);
        // A response whose type is text/html is refused; the error test serves such a page.
        intent.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(List.of("text/html")));
        return intent;
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Every collected action starts with BROADCAST, as only those actions are registered.
            actions.add(intent.getAction().substring(BROADCAST.length()));
        }
        return actions;
    }

    @Test
    public void downloadsTheFileAndBroadcastsEachStep() throws Exception {
        // Two whole chunks of the 2 MiB buffer: a PROGRESS after each, and none for the end.
        byte[] body = new byte[4 << 20];
        // A fixed seed gives the same body on every run.
        new Random(1).nextBytes(body);
        String url = server.serve("/track.mp3", 200, "audio/mpeg", body);
        File to = new File(context.getCacheDir(), "track-1.mp3");

        context.startService(download(url, to));
        device.settle();

        // 4 MiB read through the 2 MiB buffer fills it twice, giving PROGRESS at 2 MiB and at 4
        // MiB. The read that finds the end sends none.
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), actions());
        assertEquals(2L << 20, broadcasts.get(1).getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(4L << 20, broadcasts.get(2).getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        // TOTAL_BYTES comes from the served length, 4 MiB.
        assertEquals(4L << 20, broadcasts.get(2).getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        for (Intent broadcast : broadcasts) {
            assertEquals(url, broadcast.getStringExtra(EXTRA + "FROM_URI"));
            assertEquals("tracks.cache", broadcast.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        }
        // Index 3 is DOWNLOADED, which names the file written.
        assertEquals(to.getAbsolutePath(), broadcasts.get(3).getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(body, Files.readAllBytes(to.toPath()));
        // The server records the Accept header per path, and it must be the one passed in
        // ACCEPT_HEADER.
        assertEquals("audio/*", server.acceptHeaders.get("/track.mp3"));
    }

    @Test
    public void aMissingExtraA404OrAnUnacceptableTypeIsAnError() {
        File to = new File(context.getCacheDir(), "page.mp3");
        Intent noPath = download(server.serve("/a.mp3", 200, "audio/mpeg", new byte[] {1}), to);
        // Dropping one required extra is the first case.
        noPath.removeExtra(EXTRA + "TO_PATH");
        Intent[] intents = {
                noPath,
                download(server.serve("/missing.mp3", 404, "text/plain", new byte[0]), to),
                download(server.serve("/page.mp3", 200, "text/html; charset=utf-8", "<html/>".getBytes()), to)};
        // The expected text for each case, at the same index as its intent.
        String[] messages = {context.getString(R.string.error_invalid_parameters), "404", "text/html"};

        for (int i = 0; i < intents.length; i++) {
            broadcasts.clear();
            context.startService(intents[i]);
            device.settle();

            // A missing extra fails before any download starts, so no DOWNLOADING precedes its
            // ERROR.
            assertEquals(i == 0 ? List.of("ERROR") : List.of("DOWNLOADING", "ERROR"), actions());
            Intent error = broadcasts.get(broadcasts.size() - 1);
            String message = error.getStringExtra(EXTRA + "ERROR_MESSAGE");
            // The URL is removed from the message first, since its port or path could hold "404"
            // or "text/html" and match by chance.
            assertTrue(message, message.replace(intents[i].getStringExtra(EXTRA + "FROM_URI"), "").contains(messages[i]));
            assertEquals("tracks.cache", error.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
            // No case may leave a file at the target.
            assertFalse(to.exists());
        }
    }

    @Test
    public void aCancelForTheRunningUriStopsItsDownload() throws Exception {
        // The response is held until release is counted down. The space is encoded for the
        // request, so the name written later must be decoded back to "slow song.mp3".
        String url = server.serveHeld("/music/slow song.mp3", "audio/mpeg", new byte[1000]).replace(" ", "%20");
        // A folder as TO_PATH: the file is named after the URL.
        File folder = new File(context.getCacheDir(), "downloads");
        folder.mkdirs();
        Intent start = download(url, folder);
        // Built by hand rather than through Device, which idles the worker until its queue is
        // empty, and a held response would keep it from ever emptying.
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, start).create();
        controller.startCommand(0, 1);
        // Waits until the request reaches the server, so the download is under way on the worker.
        assertTrue(server.requested.await(10, TimeUnit.SECONDS));
        // Settling lets the main looper deliver the DOWNLOADING broadcast.
        device.settle();
        assertEquals(List.of("DOWNLOADING"), actions());
        assertEquals(new File(folder, "slow song.mp3").getAbsolutePath(),
                broadcasts.get(0).getStringExtra(EXTRA + "TO_PATH"));

        // Another URI's cancel, and one stamped before the download started, leave it running.
        Intent other = new Intent("com.bririvia.rajamziane.FileDownloader.action.CANCEL", null, context, FileDownloader.class);
        other.putExtra(EXTRA + "FROM_URI", url + "?other");
        controller.withIntent(other).startCommand(0, 2);
        // Same URI, but stamped 999, before the download's 1000.
        Intent stale = new Intent(other).putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "TIMESTAMP", 999L);
        controller.withIntent(stale).startCommand(0, 3);
        device.settle();
        assertEquals(List.of("DOWNLOADING"), actions());
        // Neither cancel stopped the service.
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());

        // Same URI and stamped 2000, after the start, so this one applies.
        Intent cancel = new Intent(other).putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "TIMESTAMP", 2000L);
        controller.withIntent(cancel).startCommand(0, 4);
        device.settle();
        assertEquals(List.of("DOWNLOADING", "CANCELLED"), actions());
        // The service stopped itself; the device destroys it while the worker still downloads.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // Destroys the service the way Device does once a service has stopped itself.
        controller.destroy();
        // Lets the held response finish so the worker can see the cancel.
        server.release.countDown();

        // The worker, finishing, sends CANCELLED again (the first commit's behaviour) and
        // never DOWNLOADED.
        device.until(() -> actions().size() == 3);
        assertEquals(List.of("DOWNLOADING", "CANCELLED", "CANCELLED"), actions());
        assertEquals(url, broadcasts.get(1).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(url, broadcasts.get(2).getStringExtra(EXTRA + "FROM_URI"));
        // The cancelled download leaves no file, partial or whole, in the folder.
        assertEquals(List.of(), Arrays.asList(folder.list()));
    }

    @Test
    public void aCancelIsNeverTakenForADownloadRequest() {
        // With no extras, a cancel stops whatever download runs.
        Intent cancel = new Intent("com.bririvia.rajamziane.FileDownloader.action.CANCEL", null, context, FileDownloader.class);
        // Nothing is downloading here, yet a cancel without FROM_URI still reports CANCELLED.
        context.startService(cancel);
        device.settle();
        assertEquals(List.of("CANCELLED"), actions());

        // One for a URI not being downloaded stops nothing and reports nothing.
        broadcasts.clear();
        // The served URL only supplies a real URI that no download is using.
        context.startService(new Intent(cancel).putExtra(EXTRA + "FROM_URI", server.serve("/other.mp3", 200, "audio/mpeg", new byte[1])));
        device.settle();
        assertEquals(List.of(), actions());
    }
}
