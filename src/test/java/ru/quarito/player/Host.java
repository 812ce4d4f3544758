package ru.quarito.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.session.MediaController;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import stubs.RadioStub;

/**
 * What Android does for the app on a phone, done under Robolectric for the tests and the start:
 * the device's MP3 decoder, the default network, the service created when a media controller
 * binds to it, and the main looper's clock.
 */
final class Host {
    /** The stand-in for the tests, one a run: the app reads its three settings once. */
    static RadioStub stub;
    static Path dir;
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<PlaybackService> service;
    MediaController controller;

    Host() {
        // A pass-through decoder for audio/mpeg; ExoPlayer's decoder cache outlives a test.
        MediaCodecUtil.clearDecoderInfoCache();
        MediaFormat mp3 = new MediaFormat();
        mp3.setString(MediaFormat.KEY_MIME, "audio/mpeg");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.mp3.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(mp3).build())
                .build());
        ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
    }

    /**
     * Makes the default network a validated one of this transport, or none for -1, and calls the
     * registered default-network callbacks as Android does when a network comes up.
     */
    void network(int transport) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setDefaultNetworkActive(transport >= 0);
        Network net = cm.getActiveNetwork();
        if (net == null) return;
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(net, caps);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(net);
    }

    /** Creates the service, binds a media controller to it and presses play. */
    void start() throws Exception {
        service = Robolectric.buildService(PlaybackService.class).create();
        ComponentName name = new ComponentName(app, PlaybackService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(name,
                service.get().onBind(new Intent(MediaSessionService.SERVICE_INTERFACE)));
        ListenableFuture<MediaController> future =
                new MediaController.Builder(app, new SessionToken(app, name)).buildAsync();
        until(5, future::isDone);
        controller = future.get();
        controller.play();
    }

    void stop() {
        if (controller != null) controller.release();
        if (service != null) service.destroy();
    }

    /** Drives the main looper in small steps until done holds or the seconds pass; says whether it held. */
    boolean until(double seconds, BooleanSupplier done) throws InterruptedException {
        long end = SystemClock.uptimeMillis() + (long) (seconds * 1000);
        while (!done.getAsBoolean()) {
            if (SystemClock.uptimeMillis() >= end) return false;
            step();
        }
        return true;
    }

    void step() throws InterruptedException {
        // ExoPlayer's threads and the network run in real time beside this clock.
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** What a listener sees now. */
    String state() {
        PlaybackException error = controller.getPlayerError();
        return controller.getMediaMetadata().title + " | " + controller.getCurrentMediaItem().mediaId
                + " | " + (controller.isPlaying() ? "playing" : "not playing")
                + (error == null ? "" : " | " + error.getErrorCodeName())
                + " | " + OfflineStore.lastMessage(app) + " (" + OfflineStore.minutes(app) + " мин)";
    }

    /** Starts the stand-in on first use and points the settings at it; empties its DIR for each test. */
    static RadioStub stub() throws IOException {
        if (stub == null) {
            dir = Files.createTempDirectory("radio-stub");
            stub = new RadioStub(0, dir);
            String base = "http://127.0.0.1:" + stub.port();
            System.setProperty("ru.quarito.player.live", base + "/listen/live/radio.mp3");
            System.setProperty("ru.quarito.player.offline", base);
            System.setProperty("ru.quarito.player.rating", base + "/api/rating");
        }
        try (Stream<Path> files = Files.walk(dir)) {
            files.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(dir)).forEach(p -> p.toFile().delete());
        }
        Files.createDirectories(dir.resolve("offline"));
        stub.log.clear();
        return stub;
    }

    /** What a rating request's callback got, waited for: the JSON answer and the error. */
    static Object[] answer(Consumer<RatingClient.Callback> request) throws Exception {
        CompletableFuture<Object[]> done = new CompletableFuture<>();
        request.accept((resp, err) -> done.complete(new Object[] {resp, err}));
        return done.get(20, TimeUnit.SECONDS);
    }

    /** A playable MP3 of silent MPEG-1 Layer III frames, 417 bytes each. */
    static void mp3(Path file, int frames) throws IOException {
        byte[] data = new byte[417 * frames];
        for (int i = 0; i < data.length; i += 417) {
            data[i] = (byte) 0xFF;
            data[i + 1] = (byte) 0xFB;
            data[i + 2] = (byte) 0x90;
        }
        Files.createDirectories(file.getParent());
        Files.write(file, data);
    }
}
