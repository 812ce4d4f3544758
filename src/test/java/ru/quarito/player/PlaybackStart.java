package ru.quarito.player;

import android.net.NetworkCapabilities;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here: Robolectric plays Android's part for the service, presses play, brings up
 * validated Wi-Fi and prints each second what a listener sees, for ru.quarito.player.seconds seconds
 * (30 by default). Once the live item plays, it reads, votes for and reads again its rating.
 * Run by the README's start command against the stand-in; the plain test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackStart {
    @Test
    public void run() throws Exception {
        Host host = new Host();
        host.start();
        host.network(NetworkCapabilities.TRANSPORT_WIFI);
        boolean rated = false;
        int seconds = Integer.getInteger("ru.quarito.player.seconds", 30);
        for (int second = 1; second <= seconds; second++) {
            host.until(1, () -> false);
            System.out.println(second + " s: " + host.state());
            if (!rated && host.controller.isPlaying() && host.controller.getCurrentMediaItem().mediaId.equals("radio_che_live")) {
                rated = true;
                String title = String.valueOf(host.controller.getMediaMetadata().title);
                System.out.println("rating: " + Arrays.toString(Host.answer(cb -> RatingClient.get(title, cb))));
                System.out.println("vote 5: " + Arrays.toString(Host.answer(cb -> RatingClient.vote(host.app, title, 5, cb))));
                System.out.println("rating: " + Arrays.toString(Host.answer(cb -> RatingClient.get(title, cb)))
                        + ", my vote " + RatingClient.myVote(host.app, title));
            }
        }
        host.stop();
    }
}
