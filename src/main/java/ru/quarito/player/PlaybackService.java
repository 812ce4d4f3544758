/*
 * Plays the live stream in the background through a media session and falls back to a cached
 * offline playlist when the stream fails. Player errors, item transitions and end of playback move
 * between two states on the offline flag. A live error goes offline when a cache exists; otherwise
 * it schedules the retry runnable with a growing delay. Offline events return to live once the
 * network is back. Player access is kept on the main looper through mainHandler. onCreate builds
 * the player, the session and the network callback, and onDestroy cancels posts, unregisters and
 * releases them.
 */
package ru.quarito.player;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

import java.util.List;

/**
 * Фоновое воспроизведение прямого эфира.
 *
 * При ошибке эфира, если есть кэш, переходим на оффлайн-плейлист (по кругу);
 * иначе повторяем подключение с нарастающей задержкой. Из оффлайна возвращаемся
 * в эфир при смене или окончании трека, если появилась сеть.
 */
public class PlaybackService extends MediaSessionService {
    /**
     * The same stream URI is used for the initial item in onCreate and for the item rebuilt in
     * switchToLive.
     */
    private static final String LIVE =
            System.getProperty("ru.quarito.player.live", "https://stream.example/listen/live/radio.mp3");

    private MediaSession session;
    private ExoPlayer player;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ConnectivityManager.NetworkCallback networkCallback;
    private ConnectivityManager connectivityManager;
    /**
     * Counts consecutive live errors that had no cache to fall back on and sets the backoff delay;
     * playback starting, the user pausing and switchToLive all reset it to 0.
     */
    private int failedAttempts = 0;

    /**
     * True while the offline playlist is loaded; it selects the listener branches and makes the
     * retry runnable and the network callback do nothing.
     */
    private boolean offline = false;

    private void switchToOffline() {
        // Switches only while playback is wanted; a second call while already offline returns at
        // once.
        if (offline || player == null || !player.getPlayWhenReady()) return;
        List<MediaItem> playlist = OfflineStore.playlist(this);
        // With an empty playlist nothing changes and the player stays on the live item.
        if (playlist.isEmpty()) return;
        offline = true;
        // REPEAT_MODE_ALL makes the cached list loop, so the next item after the last wraps to the
        // first.
        player.setRepeatMode(Player.REPEAT_MODE_ALL);
        // Cancels a pending reconnect so it cannot fire after the live item has been replaced.
        mainHandler.removeCallbacks(retry);
        player.setMediaItems(playlist);
        player.prepare();
        player.play();
    }

    private void switchToLive() {
        if (!offline || player == null || !player.getPlayWhenReady()) return;
        offline = false;
        player.setRepeatMode(Player.REPEAT_MODE_OFF);
        // A fresh live session starts backoff again at 1500 ms.
        failedAttempts = 0;
        // Built with the same id and metadata as the item in onCreate, so controllers see the same
        // live entry.
        MediaItem live = new MediaItem.Builder()
                .setUri(LIVE).setMediaId("radio_che_live")
                .setMediaMetadata(new MediaMetadata.Builder()
                        .setTitle("РАДИО ЧЁ — прямой эфир")
                        .setArtist("Музыка за пределами привычного")
                        .setIsPlayable(true).build()).build();
        player.setMediaItem(live);
        player.prepare();
        player.play();
    }

    // Повторное подключение к эфиру.
    private final Runnable retry = () -> {
        // Skipped when the user has paused, when the stream has already recovered, or when offline
        // mode took over after the post.
        if (player == null || !player.getPlayWhenReady() || player.isPlaying() || offline) return;
        // Сети нет, а кэш есть — сразу оффлайн.
        if (!OfflineStore.internetAvailable(this) && !OfflineStore.cached(this).isEmpty()) {
            switchToOffline();
            return;
        }
        // stop then prepare reopens the source from scratch after the error instead of resuming
        // the failed load.
        player.stop();
        player.prepare();
        player.play();
    };

    private void queueRetry(long delayMs) {
        // Removing first keeps at most one pending retry, so a newer call replaces the earlier
        // delay instead of adding a second reconnect.
        mainHandler.removeCallbacks(retry);
        mainHandler.postDelayed(retry, delayMs);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = new ExoPlayer.Builder(this)
                .build();
        player.setAudioAttributes(
                new AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                        .build(),
                /* handleAudioFocus= */ true
        );
        MediaMetadata meta = new MediaMetadata.Builder()
                .setTitle("РАДИО ЧЁ — прямой эфир")
                .setArtist("Музыка за пределами привычного")
                .setIsPlayable(true)
                .build();
        player.setMediaItem(new MediaItem.Builder().setUri(LIVE).setMediaMetadata(meta)
                .setMediaId("radio_che_live").build());
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                // Errors while paused are ignored, so nothing reconnects or switches until
                // playback is requested.
                if (!player.getPlayWhenReady()) return;
                if (offline) {
                    // Оффлайн-трек не воспроизвёлся: при наличии сети — в эфир,
                    // иначе — к следующему треку.
                    if (OfflineStore.internetAvailable(PlaybackService.this)) {
                        switchToLive();
                    } else {
                        // With REPEAT_MODE_ALL this wraps from the last cached track to the first,
                        // so a bad file is skipped rather than ending playback.
                        player.seekToNextMediaItem();
                        player.prepare();
                        player.play();
                    }
                    return;
                }
                if (!OfflineStore.cached(PlaybackService.this).isEmpty()) {
                    switchToOffline();
                    return;
                }
                failedAttempts++;
                // The delay doubles from 1500 ms: attempts 1, 2, 3, 4 give 1500, 3000, 6000 and
                // 12000 ms, and attempt 5 or later stays at 1500·16 = 24000 ms, under the 30000
                // cap.
                long delay = Math.min(30_000L,
                        1500L * (1L << Math.min(failedAttempts - 1, 4)));
                queueRetry(delay);
            }

            @Override
            public void onMediaItemTransition(MediaItem mediaItem, int reason) {
                // Автоматический переход к следующему оффлайн-треку при наличии сети — возврат в эфир.
                if (offline && OfflineStore.internetAvailable(PlaybackService.this)
                        && reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) {
                    switchToLive();
                }
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                // Оффлайн-плейлист закончился: при наличии сети — в эфир, иначе — с начала.
                if (offline && state == Player.STATE_ENDED && player.getPlayWhenReady()) {
                    if (OfflineStore.internetAvailable(PlaybackService.this)) {
                        switchToLive();
                    } else {
                        // Restarts the first cached item at position 0, since STATE_ENDED leaves
                        // the player idle at the end.
                        player.seekTo(0, 0);
                        player.prepare();
                        player.play();
                    }
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (isPlaying) {
                    // Successful playback clears the backoff and drops any queued retry.
                    failedAttempts = 0;
                    mainHandler.removeCallbacks(retry);
                }
            }

            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                if (!playWhenReady) {
                    // Pausing cancels pending reconnects, so a later resume that fails starts the
                    // backoff again at 1500 ms.
                    failedAttempts = 0;
                    mainHandler.removeCallbacks(retry);
                }
            }
        });
        // Loads the live item without starting it; sound begins only when a controller sets
        // playWhenReady.
        player.prepare();
        // onGetSession hands this single session to every controller.
        session = new MediaSession.Builder(this, player).build();

        // Возврат сети: переподключаемся, только если воспроизведение запрошено.
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Refreshes the offline stock in the background; sync blocks and checks for Wi-Fi
                // itself.
                new Thread(() -> OfflineStore.sync(PlaybackService.this), "offline-sync").start();
                // The connectivity callback is not called on the main looper, so the check and
                // queueRetry are posted there, where the player is used.
                mainHandler.post(() -> {
                    if (player == null) return;
                    if (player.getPlayWhenReady() && !player.isPlaying() && !offline) {
                        // The short 400 ms delay replaces any longer backoff retry that is already
                        // queued.
                        queueRetry(400L);
                    }
                });
            }
        };
        if (connectivityManager != null) {
            try {
                connectivityManager.registerDefaultNetworkCallback(networkCallback);
            } catch (RuntimeException e) {
                // Clearing the field makes onDestroy skip unregistering a callback that was never
                // registered.
                networkCallback = null;
            }
        }
    }

    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        return session;
    }

    @Override
    public void onDestroy() {
        // Dropping all posted retries and network posts first keeps them from running against a
        // released player.
        mainHandler.removeCallbacksAndMessages(null);
        if (connectivityManager != null && networkCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (RuntimeException ignored) {
            }
        }
        if (session != null) {
            session.release();
            session = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
