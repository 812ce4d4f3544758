/*
 * Reads and submits track ratings over HTTP, each on a new background thread, and reports through
 * Callback with either the parsed JSON object or the exception, never both. get sends a GET with
 * the track as a query parameter. vote POSTs a JSON body with track, voter id and value, and on
 * success stores the value locally for myVote. Both share request, which treats any status but 200
 * as failure. The voter id and the local votes share one private preferences file.
 */
package ru.quarito.player;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Клиент рейтинга треков: GET — текущий рейтинг, POST — голос.
 * Результат приходит в колбэк из фонового потока.
 */
public final class RatingClient {
    /**
     * Only static methods; no instances.
     */
    private RatingClient() {}

    private static final String API = System.getProperty("ru.quarito.player.rating", "https://api.example/api/rating");

    /** Анонимный голосующий: UUID в SharedPreferences, стабильный на приборе. */
    public static String voter(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("radio_che_rating", Context.MODE_PRIVATE);
        String id = sp.getString("voter", null);
        // The id is created on first use and saved asynchronously with apply; later calls read it
        // back from preferences.
        if (id == null) {
            id = UUID.randomUUID().toString();
            sp.edit().putString("voter", id).apply();
        }
        return id;
    }

    /** Мой последний голос по этому треку из локального кэша (0, если не голосовал). */
    public static int myVote(Context ctx, String track) {
        // The key is "vote_" plus the track string; 0 means no vote was stored.
        return ctx.getSharedPreferences("radio_che_rating", Context.MODE_PRIVATE)
                .getInt("vote_" + track, 0);
    }

    /**
     * Runs on the request thread, so callers must move to the main thread before touching views.
     */
    public interface Callback { void done(JSONObject resp, Exception err); }

    public static void get(String track, Callback cb) {
        new Thread(() -> {
            JSONObject resp;
            try {
                // URLEncoder keeps spaces and reserved characters in the track name from breaking
                // the query string.
                URL u = new URL(API + "?track=" + URLEncoder.encode(track, "UTF-8"));
                resp = request(u, null);
            } catch (Exception e) {
                cb.done(null, e);
                return;
            }
            cb.done(resp, null);
        }, "rating-get").start();
    }

    public static void vote(Context ctx, String track, int value, Callback cb) {
        new Thread(() -> {
            JSONObject resp;
            try {
                JSONObject body = new JSONObject();
                body.put("track", track);
                body.put("voter", voter(ctx));
                body.put("value", value);
                resp = request(new URL(API), body);
                // Reached only after a 200 response, so a failed vote leaves the earlier local
                // value unchanged.
                ctx.getSharedPreferences("radio_che_rating", Context.MODE_PRIVATE)
                        .edit().putInt("vote_" + track, value).apply();
            } catch (Exception e) {
                cb.done(null, e);
                return;
            }
            cb.done(resp, null);
        }, "rating-vote").start();
    }

    private static JSONObject request(URL url, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(8000);
        c.setReadTimeout(8000);
        c.setRequestProperty("Accept", "application/json");
        try {
            if (body != null) {
                // A non-null body makes this a POST; with no body the connection uses its default
                // GET.
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream os = c.getOutputStream()) { os.write(out); }
            }
            int code = c.getResponseCode();
            // Any other status, including other 2xx codes, throws, and the caller passes the
            // exception to the callback.
            if (code != 200) throw new IOException("HTTP " + code);
            try (InputStream is = c.getInputStream()) {
                // At most 20000 bytes are read and decoded as UTF-8 before being parsed as one
                // JSON object.
                String s = new String(is.readNBytes(20000), StandardCharsets.UTF_8);
                return new JSONObject(s);
            }
        } finally {
            // Runs on success and on failure, so every path releases the connection.
            c.disconnect();
        }
    }
}
