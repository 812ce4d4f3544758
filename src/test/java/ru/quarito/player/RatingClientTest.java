package ru.quarito.player;

import static org.junit.Assert.*;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RatingClientTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.stub();
    }

    @Test
    public void getsTheRatingOfATrack() throws Exception {
        String track = "Кино & Ко — Группа крови";
        Object[] got = Host.answer(cb -> RatingClient.get(track, cb));
        assertNull(got[1]);
        JSONObject resp = (JSONObject) got[0];
        assertEquals(track, resp.getString("track"));
        assertEquals(0, resp.getInt("votes"));
    }

    @Test
    public void votesUnderThisDevicesVoter() throws Exception {
        String track = "Ночная смена";
        assertEquals(0, RatingClient.myVote(ctx, track));
        JSONObject first = (JSONObject) Host.answer(cb -> RatingClient.vote(ctx, track, 5, cb))[0];
        assertEquals(5, first.getInt("score"));
        JSONObject second = (JSONObject) Host.answer(cb -> RatingClient.vote(ctx, track, 2, cb))[0];
        assertEquals(1, second.getInt("votes"));
        assertEquals(2, second.getInt("score"));
        assertEquals(RatingClient.voter(ctx), RatingClient.voter(ctx));
        assertEquals(2, RatingClient.myVote(ctx, track));
    }

    @Test
    public void refusedVoteReportsTheErrorAndKeepsMyVote() throws Exception {
        Object[] got = Host.answer(cb -> RatingClient.vote(ctx, "", 4, cb));
        assertNull(got[0]);
        assertEquals("HTTP 400", ((Exception) got[1]).getMessage());
        assertEquals(0, RatingClient.myVote(ctx, ""));
    }
}
