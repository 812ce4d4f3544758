package ru.quarito.player;

import static java.util.stream.Collectors.toList;
import static org.junit.Assert.*;

import android.content.Context;
import android.net.NetworkCapabilities;
import android.net.Uri;

import androidx.media3.common.MediaItem;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.RadioStub;

@RunWith(RobolectricTestRunner.class)
public class OfflineStoreTest {
    private final Host host = new Host();
    private final Context ctx = host.app;
    private RadioStub stub;

    @Before
    public void setUp() throws Exception {
        stub = Host.stub();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private static void file(Path path, long bytes) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(path.toFile(), "rw")) {
            f.setLength(bytes);
        }
    }

    /** A recording on the stand-in. */
    private static void recording(String name, long bytes) throws IOException {
        file(Host.dir.resolve("offline").resolve(name), bytes);
    }

    private List<String> stock() {
        return OfflineStore.cached(ctx).stream().map(File::getName).collect(toList());
    }

    @Test
    public void syncOverWifiFetchesTheSelection() throws Exception {
        host.network(NetworkCapabilities.TRANSPORT_WIFI);
        for (int i = 10; i <= 22; i++) recording("20261201-1200" + i + ".mp3", 100_001);
        OfflineStore.sync(ctx);
        assertEquals(12, stock().size());
        assertFalse(stock().contains("20261201-120022.mp3"));

        stub = Host.stub();
        recording("radio.mp3", 200_000);
        recording("20261202-000000.mp3", 99_999);
        recording("20261202-000001.mp3", 11_000_001);
        for (int i = 10; i < 20; i++) recording("20261202-0000" + i + ".mp3", 11_000_000);
        recording("20261202-000020.mp3", 200_000);
        recording("20261202-000021.mp3", 100_001);
        OfflineStore.sync(ctx);
        List<String> expected = new ArrayList<>();
        for (int i = 10; i < 20; i++) expected.add("20261202-0000" + i + ".mp3");
        expected.add("20261202-000021.mp3");
        assertEquals(expected, stock());
        assertEquals("В запасе примерно 76 мин · автообновление по Wi-Fi", OfflineStore.lastMessage(ctx));

        stub.log.clear();
        OfflineStore.sync(ctx);
        assertEquals(List.of("GET /offline/index.json"), stub.log);
    }

    @Test
    public void readsTheStockBack() throws Exception {
        assertEquals("Музыкальный запас ещё не загружен", OfflineStore.lastMessage(ctx));
        Path folder = OfflineStore.folder(ctx).toPath();
        file(folder.resolve("20261201-130000.mp3"), 1_800_000);
        file(folder.resolve("20261201-120000.mp3"), 1_800_000);
        file(folder.resolve("20261201-140000.mp3"), 100_000);
        file(folder.resolve("20261201-150000.mp3.download"), 1_800_000);
        file(folder.resolve("radio.mp3"), 1_800_000);
        assertEquals(List.of("20261201-120000.mp3", "20261201-130000.mp3"), stock());
        // 3,600,000 bytes at 192 kbit/s are 2.5 minutes.
        assertEquals(3, OfflineStore.minutes(ctx));
        List<MediaItem> items = OfflineStore.playlist(ctx);
        assertEquals(2, items.size());
        assertEquals("offline:20261201-120000.mp3", items.get(0).mediaId);
        assertEquals(Uri.fromFile(folder.resolve("20261201-120000.mp3").toFile()), items.get(0).localConfiguration.uri);
    }

    @Test
    public void serviceRefreshesTheStockWhenWifiComesUp() throws Exception {
        recording("20261201-120000.mp3", 150_000);
        recording("20261201-130000.mp3", 150_000);
        host.service = Robolectric.buildService(PlaybackService.class).create();
        host.network(NetworkCapabilities.TRANSPORT_WIFI);
        assertTrue(host.until(10, () -> OfflineStore.lastMessage(ctx).startsWith("В запасе")));
        assertEquals(List.of("20261201-120000.mp3", "20261201-130000.mp3"), stock());
    }

    @Test
    public void syncNeedsValidatedWifi() throws Exception {
        recording("20261201-120000.mp3", 150_000);
        for (int transport : new int[] {NetworkCapabilities.TRANSPORT_CELLULAR, -1}) {
            host.network(transport);
            OfflineStore.sync(ctx);
            assertEquals("Загрузка доступна только по Wi-Fi", OfflineStore.lastMessage(ctx));
        }
        assertTrue(stub.log.isEmpty());
        assertTrue(stock().isEmpty());
    }

    /**
     * Syncs against a server on the stand-in's port that answers the index and each recording as
     * given, and checks that the stock stayed as it was.
     */
    private void assertSyncFails(int indexCode, String index, int fileCode, int fileBytes) throws Exception {
        int port = stub.port();
        stub.stop();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", x -> {
            boolean isIndex = x.getRequestURI().getPath().endsWith("/index.json");
            byte[] body = isIndex ? index.getBytes(StandardCharsets.UTF_8) : new byte[fileBytes];
            x.sendResponseHeaders(isIndex ? indexCode : fileCode, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        try {
            OfflineStore.sync(ctx);
        } finally {
            server.stop(0);
            Host.stub = stub = new RadioStub(port, Host.dir);
        }
        assertArrayEquals(new String[] {"20261130-000000.mp3"}, OfflineStore.folder(ctx).list());
        assertEquals("Запас: 1 мин · обновление не удалось", OfflineStore.lastMessage(ctx));
    }

    @Test
    public void failedSyncKeepsTheStock() throws Exception {
        host.network(NetworkCapabilities.TRANSPORT_WIFI);
        file(OfflineStore.folder(ctx).toPath().resolve("20261130-000000.mp3"), 1_440_000);
        String one = "{\"segments\":[{\"file\":\"20261201-120000.mp3\",\"size\":150000}]}";
        assertSyncFails(404, one, 200, 150_000);
        assertSyncFails(200, "<html></html>", 200, 150_000);
        assertSyncFails(200, one + " ".repeat(200_000), 200, 150_000);
        assertSyncFails(200, one.replace("20261201-120000", "radio"), 200, 150_000);
        assertSyncFails(200, one, 404, 150_000);
        assertSyncFails(200, one, 200, 150_001);
        assertSyncFails(200, one, 200, 149_999);
    }
}
