/*
 * Keeps a local stock of MP3 recordings for playback without internet and exposes it as a Media3
 * playlist. sync downloads a JSON index over validated Wi-Fi, picks up to 12 valid entries within
 * a byte budget, and fetches each into the app's private radio_offline folder through a temporary
 * file. cached, minutes and playlist read that folder back, sorted by file name. Progress and
 * results go into the "offline" shared preference "status", which lastMessage returns. All sync
 * work runs under one static lock, so concurrent callers in the same process run one after
 * another.
 */
package ru.quarito.player;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OfflineStore {
    private static final String BASE = System.getProperty("ru.quarito.player.offline", "https://player-host.example");
    private static final String INDEX = BASE + "/offline/index.json";
    private static final int TARGET = 12;
    /**
     * 105 MiB, which is 110,100,480 bytes, is the total size allowed for one selection.
     */
    private static final long MAX_BYTES = 105L * 1024L * 1024L;
    private static final Object LOCK = new Object();

    private OfflineStore() {}

    /**
     * Requires the active network to be both validated and carried over Wi-Fi. sync checks this
     * before starting, before each file and on every read chunk.
     */
    public static boolean wifiAvailable(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null || cm.getActiveNetwork() == null) return false;
        NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return nc != null
                && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                && nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    public static boolean internetAvailable(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null || cm.getActiveNetwork() == null) return false;
        NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    public static File folder(Context ctx) {
        File f = new File(ctx.getFilesDir(), "radio_offline");
        if (!f.exists()) //noinspection ResultOfMethodCallIgnored
            f.mkdirs();
        return f;
    }

    private static boolean validName(String n) {
        // Accepts only names made of eight digits, a dash, six digits and ".mp3". Temporary
        // ".download" files therefore never match and are never listed.
        return n != null && n.matches("[0-9]{8}-[0-9]{6}\\.mp3");
    }

    public static List<File> cached(Context ctx) {
        File[] files = folder(ctx).listFiles((d, n) -> validName(n));
        if (files == null) return new ArrayList<>();
        List<File> r = new ArrayList<>();
        // Files of 100000 bytes or less are treated as not usable and are left out. Sorting by
        // these digit-only names gives a stable order.
        for (File f : files) if (f.length() > 100000) r.add(f);
        r.sort(Comparator.comparing(File::getName));
        return r;
    }

    /**
     * Converts total bytes to minutes assuming a constant bitrate. For example, 4,608,000 bytes ×
     * 8 / 192000 = 192 s = 3.2 min, which rounds to 3.
     */
    public static int minutes(Context ctx) {
        long b = 0;
        for (File f : cached(ctx)) b += f.length();
        // estimated at 192 kbit/s
        return (int) Math.round((b * 8.0 / 192000.0) / 60.0);
    }

    public static List<MediaItem> playlist(Context ctx) {
        List<MediaItem> items = new ArrayList<>();
        for (File f : cached(ctx)) {
            items.add(new MediaItem.Builder()
                    .setUri(Uri.fromFile(f))
                    .setMediaId("offline:" + f.getName())
                    .setMediaMetadata(new MediaMetadata.Builder()
                            .setTitle("РАДИО ЧЁ · В дороге")
                            .setArtist("Запись эфира · без интернета")
                            .setIsPlayable(true)
                            .build())
                    .build());
        }
        return items;
    }

    public static String lastMessage(Context ctx) {
        return ctx.getSharedPreferences("offline", Context.MODE_PRIVATE)
                .getString("status", "Музыкальный запас ещё не загружен");
    }

    private static void setStatus(Context ctx, String s) {
        ctx.getSharedPreferences("offline", Context.MODE_PRIVATE).edit().putString("status", s).apply();
    }

    private static HttpURLConnection connect(String address) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
        c.setConnectTimeout(12000);
        c.setReadTimeout(20000);
        // Redirects are not followed. A 3xx reply therefore fails the 200 check in sync instead of
        // being fetched from another host.
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("User-Agent", "RadioChe-Android/1.2");
        return c;
    }

    public static void sync(Context ctx) {
        synchronized (LOCK) {
            if (!wifiAvailable(ctx)) {
                setStatus(ctx, "Загрузка доступна только по Wi-Fi");
                return;
            }
            HttpURLConnection indexConn = null;
            try {
                setStatus(ctx, "Обновляем запас по Wi-Fi...");
                indexConn = connect(INDEX);
                if (indexConn.getResponseCode() != 200) throw new IOException("Каталог: HTTP " + indexConn.getResponseCode());
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                try (InputStream in = indexConn.getInputStream()) {
                    byte[] buf = new byte[8192]; int n;
                    while ((n = in.read(buf)) != -1) {
                        data.write(buf, 0, n);
                        // Caps the index at 200000 bytes before parsing, so an oversized reply
                        // aborts the sync.
                        if (data.size() > 200000) throw new IOException("Слишком большой каталог");
                    }
                }
                JSONArray all = new JSONObject(data.toString(StandardCharsets.UTF_8.name())).getJSONArray("segments");
                LinkedHashMap<String, Long> selection = new LinkedHashMap<>();
                long budget = 0;
                // Scans entries in index order. An entry that would exceed the budget is skipped,
                // but the scan continues, so a smaller later entry can still fit. For example,
                // with 105,000,000 bytes already chosen, a 6 MB entry is skipped and a 5 MB one is
                // taken.
                for (int i = 0; i < all.length() && selection.size() < TARGET; i++) {
                    JSONObject o = all.getJSONObject(i);
                    String name = o.optString("file"); long bytes = o.optLong("size", 0);
                    if (validName(name) && bytes >= 100000 && bytes <= 11000000 && budget + bytes <= MAX_BYTES) { selection.put(name, bytes); budget += bytes; }
                }
                if (selection.isEmpty()) throw new IOException("Нет готовых записей");
                for (Map.Entry<String, Long> entry : selection.entrySet()) {
                    // Losing Wi-Fi between files stops the sync, keeps the files already saved and
                    // skips the pruning step below.
                    if (!wifiAvailable(ctx)) { setStatus(ctx, "Wi-Fi пропал — загрузка остановлена"); return; }
                    File dst = new File(folder(ctx), entry.getKey());
                    // A file already on disk with exactly the size from the index is not
                    // downloaded again, so repeated syncs only fetch new or changed entries.
                    if (dst.isFile() && dst.length() == entry.getValue()) continue;
                    File tmp = new File(folder(ctx), entry.getKey() + ".download"); HttpURLConnection c = null;
                    try {
                        c = connect(BASE + "/offline/" + entry.getKey());
                        if (c.getResponseCode() != 200) throw new IOException("MP3 HTTP " + c.getResponseCode());
                        long total = 0;
                        try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(tmp)) {
                            byte[] buf = new byte[32768]; int n;
                            while ((n = in.read(buf)) != -1) {
                                total += n;
                                // Aborts if the server sends more bytes than the index declared,
                                // or if Wi-Fi drops mid-stream. Counting happens before the write,
                                // so the extra chunk is never written.
                                if (total > entry.getValue() || !wifiAvailable(ctx)) throw new IOException("Загрузка прервана");
                                out.write(buf, 0, n);
                            }
                            // Forces the data to storage before the rename, so the final name
                            // appears only on fully written content.
                            out.getFD().sync();
                        }
                        if (total != entry.getValue()) throw new IOException("Неполный MP3");
                        if (!tmp.renameTo(dst)) throw new IOException("Не удалось сохранить запись");
                    } finally {
                        if (c != null) c.disconnect();
                        // Runs after both success and failure. After a successful rename the
                        // temporary file no longer exists, so this only removes partial downloads.
                        if (tmp.exists()) tmp.delete();
                    }
                }
                // Pruning runs only after every selected file is in place. It deletes cached
                // recordings the new index no longer selects.
                for (File f : cached(ctx)) if (!selection.containsKey(f.getName())) f.delete();
                setStatus(ctx, "В запасе примерно " + minutes(ctx) + " мин · автообновление по Wi-Fi");
            } catch (Exception e) {
                // Any failure, including a bad index or an interrupted download, keeps the
                // existing stock and reports how many minutes remain.
                setStatus(ctx, "Запас: " + minutes(ctx) + " мин · обновление не удалось");
            } finally { if (indexConn != null) indexConn.disconnect(); }
        }
    }
}
