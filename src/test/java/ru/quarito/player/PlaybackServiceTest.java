package ru.quarito.player;

import static org.junit.Assert.*;

import android.net.NetworkCapabilities;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.RadioStub;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {
    private final Host host = new Host();
    private RadioStub stub;
    private Path live;
    private final List<Long> errors = new ArrayList<>();
    private final List<Long> requests = new ArrayList<>();
    private final List<String> items = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        stub = Host.stub();
        live = Host.dir.resolve("live.mp3");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private Player player() {
        return host.service.get().getSessions().get(0).getPlayer();
    }

    private void start() throws Exception {
        host.start();
        host.controller.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                errors.add(SystemClock.uptimeMillis());
            }

            @Override
            public void onMediaItemTransition(MediaItem item, int reason) {
                items.add(item.mediaId);
            }
        });
    }

    /** Drives the clock for seconds, noting when the stand-in gets a live stream request. */
    private void watch(double seconds) throws Exception {
        int[] seen = {stub.log.size()};
        host.until(seconds, () -> {
            for (; seen[0] < stub.log.size(); seen[0]++) {
                if (stub.log.get(seen[0]).endsWith("/listen/live/radio.mp3")) requests.add(SystemClock.uptimeMillis());
            }
            return false;
        });
    }

    /** Time from the last player error to the first live request after it. */
    private long retryDelay() {
        return requestAfter(errors.get(errors.size() - 1));
    }

    private long requestAfter(long time) {
        return requests.stream().filter(t -> t > time).findFirst().orElseThrow() - time;
    }

    @Test
    public void livePlays() throws Exception {
        Host.mp3(live, 300);
        host.network(NetworkCapabilities.TRANSPORT_WIFI);
        host.start();
        assertTrue(host.until(10, () -> host.controller.isPlaying() && player().getCurrentPosition() > 0));
        assertEquals("radio_che_live", host.controller.getCurrentMediaItem().mediaId);
        assertTrue(host.controller.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_AUDIO));
        long position = player().getCurrentPosition();
        host.until(2, () -> false);
        assertTrue(player().getCurrentPosition() > position);
    }

    @Test
    public void offAirFallsBackToStock() throws Exception {
        Path stock = OfflineStore.folder(host.app).toPath();
        Host.mp3(stock.resolve("20261201-130000.mp3"), 300);
        Host.mp3(stock.resolve("20261201-120000.mp3"), 300);
        host.start();
        assertTrue(host.until(10, () -> host.controller.getMediaItemCount() == 2 && host.controller.isPlaying()));
        assertEquals("offline:20261201-120000.mp3", host.controller.getMediaItemAt(0).mediaId);
        assertEquals("offline:20261201-130000.mp3", host.controller.getMediaItemAt(1).mediaId);
        assertEquals(Player.REPEAT_MODE_ALL, host.controller.getRepeatMode());
    }

    @Test
    public void retryWithoutNetworkGoesStraightToStock() throws Exception {
        host.network(-1);
        start();
        watch(4);
        assertEquals(1, errors.size());
        Host.mp3(OfflineStore.folder(host.app).toPath().resolve("20261201-120000.mp3"), 300);
        int before = requests.size();
        watch(3);
        assertEquals(before, requests.size());
        assertEquals("offline:20261201-120000.mp3", host.controller.getCurrentMediaItem().mediaId);
    }

    @Test
    public void reconnectsWithGrowingDelay() throws Exception {
        host.network(NetworkCapabilities.TRANSPORT_WIFI);
        start();
        watch(5);
        assertEquals(1, errors.size());
        assertEquals(1500, retryDelay(), 300);
        watch(6);
        assertEquals(2, errors.size());
        assertEquals(3000, retryDelay(), 300);
        // A network coming up while the retry waits brings it forward.
        watch(4);
        assertEquals(3, errors.size());
        long available = SystemClock.uptimeMillis();
        host.network(NetworkCapabilities.TRANSPORT_WIFI);
        watch(1);
        assertEquals(400, requestAfter(available), 400);
        // Back on air, the waiting retry resumes playback.
        watch(4);
        assertEquals(4, errors.size());
        Host.mp3(live, 300);
        assertTrue(host.until(15, () -> host.controller.isPlaying()));
        // After playing, the backoff starts again from 1.5 s.
        Files.delete(live);
        host.controller.stop();
        host.controller.prepare();
        watch(6);
        assertEquals(5, errors.size());
        assertEquals(1500, retryDelay(), 300);
        // A pause drops the pending retry.
        watch(4);
        host.controller.pause();
        int before = requests.size();
        watch(15);
        assertEquals(before, requests.size());
    }

    @Test
    public void recordingEndGoesBackToLive() throws Exception {
        Path stock = OfflineStore.folder(host.app).toPath();
        Host.mp3(stock.resolve("20261201-120000.mp3"), 240);
        Host.mp3(stock.resolve("20261201-130000.mp3"), 240);
        host.network(NetworkCapabilities.TRANSPORT_WIFI);
        host.start();
        assertTrue(host.until(10, () -> host.controller.isPlaying() && host.controller.getMediaItemCount() == 2));
        Host.mp3(live, 300);
        assertTrue(host.until(60, () -> host.controller.isPlaying()
                && host.controller.getCurrentMediaItem().mediaId.equals("radio_che_live")));
        assertEquals(Player.REPEAT_MODE_OFF, host.controller.getRepeatMode());
    }

    /** Off air, with a first recording that cannot play. */
    private void startOnBrokenStock() throws Exception {
        Path stock = OfflineStore.folder(host.app).toPath();
        Files.write(stock.resolve("20261201-110000.mp3"), new byte[100_001]);
        Host.mp3(stock.resolve("20261201-120000.mp3"), 300);
        start();
    }

    @Test
    public void failedRecordingGoesLiveWithNetwork() throws Exception {
        host.network(NetworkCapabilities.TRANSPORT_WIFI);
        startOnBrokenStock();
        assertTrue(host.until(10, () -> items.lastIndexOf("radio_che_live") > items.indexOf("offline:20261201-110000.mp3")
                && items.contains("offline:20261201-110000.mp3")));
        assertFalse(items.contains("offline:20261201-120000.mp3"));
    }

    @Test
    public void failedRecordingIsSkippedWithoutNetwork() throws Exception {
        host.network(-1);
        startOnBrokenStock();
        assertTrue(host.until(10, () -> host.controller.isPlaying()
                && host.controller.getCurrentMediaItem().mediaId.equals("offline:20261201-120000.mp3")));
    }
}
