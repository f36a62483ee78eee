/*
 * Drives the memory game screen under Robolectric against a local GameServer that is started fresh
 * for each test. A session comes from one of two helpers: startGame signs a fixed account straight
 * into UserSession, and launchGame signs in through the launcher and reuses the intent it started.
 * The helpers read the board by the resource each tile's background was made from. Game timers are
 * advanced by moving the paused main looper in 20 ms steps, while server replies, which arrive
 * from another thread, are awaited in real time. The tests cover rounds, strikes, leaving
 * mid-game, a missing session, a full scored game, a tampered score, an unknown account and a wait
 * imposed by the server.
 */
package eldefen.cryptomemo.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import data.UserSession;
import eldefen.cryptomemo.Alarms.OnAlarmReceive;
import eldefen.cryptomemo.R;
import gameserver.GameServer;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import models.UserData;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    GameServer server;

    @Before
    public void startServer() throws Exception {
        // The base URL is read from the started server and set as a system property before any
        // screen is built, so every screen in the test reaches this server.
        server = new GameServer().start(0);
        System.setProperty("cryptomemo.baseUrl", server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
        // The account property is set by fourStrikesEndTheGameAndAnErrReplyIsShown; clearing it
        // keeps that account from carrying into the next test, while the base URL is simply
        // overwritten by the next @Before.
        System.clearProperty("cryptomemo.account");
    }

    /** The game for a session set directly (an account the server doesn't hold). */
    private static ActivityController<MainActivity> startGame(int userId) throws Exception {
        UserData account = new UserData();
        account.setUserId(userId);
        // The 30 starting points and the gameId 101 in the config below are the values a refused
        // submission must leave unchanged in fourStrikesEndTheGameAndAnErrReplyIsShown.
        account.setAllPoints(30);
        // org.json accepts this lenient text, with unquoted keys and single-quoted values. The
        // session must be set before the activity is built, because setup() runs onCreate at once.
        UserSession.signIn(account, new JSONObject("{token:t1,shareLink:s,claimEnabled:1,minClaimPoints:100,"
                + "claimIntervalHours:24,pointRate:0.01,adTypes:'',adColonyAppId:'false',adColonyZoneId:'',"
                + "gameId:101,accountAge:1,referrerId:0}"));
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The game as the launcher opens it, signed in on the server (with a referrer: no referral input first). */
    private MainActivity launchGame(GameServer.Account account) throws Exception {
        // The referrer is a separate account with no points, and the player's referrerId points at
        // it, so the launcher sees a player who already has a referrer.
        account.referrerId = server.addAccount("referrer." + account.email, 0).id;
        LogoActivity logo = LogoActivityTest.launch(account.email);
        // The game is built from the very intent the launcher started, so it gets whatever the
        // launcher put in it rather than a bare intent.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(logo).getNextStartedActivity()).setup().get();
    }

    private static int shown(Drawable drawable) {
        // Gives the resource id the drawable was created from, read off its Robolectric shadow, or
        // 0 for no drawable, so an empty strike image compares equal to 0.
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    private static View tile(MainActivity activity, int tile) {
        // Tiles are looked up by name, tile1 to tile16, through getIdentifier.
        return activity.findViewById(activity.getResources().getIdentifier("tile" + tile, "id", activity.getPackageName()));
    }

    private static List<Integer> tilesShowing(MainActivity activity, int drawable) {
        List<Integer> tiles = new ArrayList<>();
        // Scans tiles in ascending order, so the returned list is sorted; comparing it with
        // sequenceTiles therefore also requires the sequence to be held in ascending order.
        for (int i = 1; i <= 16; i++) {
            if (shown(tile(activity, i).getBackground()) == drawable) {
                tiles.add(i);
            }
        }
        return tiles;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Lets the game's clock run until the condition holds. */
    private static void play(BooleanSupplier condition) {
        // The condition is checked before each step, so no time passes when it already holds;
        // otherwise the clock moves 20 ms a step, and the test fails after 500 steps, which is 10
        // s of game time.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("game never got there", i < 500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Waits for the server's reply to reach the screen. */
    private static void awaitReply(BooleanSupplier condition) throws InterruptedException {
        // Sleeps 50 ms of real time per step so the server's reply thread can finish, then runs
        // what it posted without moving the game clock; it gives up after about 5 s and fails
        // through the final assertion.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no reply shown", condition.getAsBoolean());
    }

    /** Four wrong taps, one a round. */
    private static void strikeOut(MainActivity activity) {
        for (int strike = 0; strike < 4; strike++) {
            play(() -> activity.inputEnabled);
            // The lowest-numbered tile outside the current sequence is the wrong tap; this needs
            // at least one of the 16 tiles to be left out of the round.
            int wrong = 1;
            while (activity.sequenceTiles.contains(wrong)) {
                wrong++;
            }
            tile(activity, wrong).performClick();
        }
        // The fourth strike ends the game, so this waits until the result has been handled before
        // the caller looks at the reply.
        play(() -> activity.resultProcessed);
    }

    @Test
    public void roundLightsItsTilesAndTapsScoreOrStrike() throws Exception {
        MainActivity activity = startGame(7).get();
        // 1.1 s of game time is enough for round 1's tiles to be lit before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        List<Integer> lit = tilesShowing(activity, R.drawable.orange);
        assertEquals(activity.tilesPerRound[0], lit.size());
        assertEquals(activity.sequenceTiles, lit);

        play(() -> activity.inputEnabled);
        tile(activity, lit.get(0)).performClick();
        // A first tap on a lit tile adds the round's points; in round 1 that makes the label "1",
        // as the next assertion shows.
        assertEquals("" + activity.getRoundPoints(), text(activity, R.id.scoreLabel));
        tile(activity, lit.get(0)).performClick();
        assertEquals("tapping a found tile twice scores nothing", "1", text(activity, R.id.scoreLabel));
        int wrong = 1;
        while (lit.contains(wrong)) {
            wrong++;
        }
        tile(activity, wrong).performClick();
        assertEquals(R.drawable.x, shown(((ImageView) activity.findViewById(R.id.strike1)).getDrawable()));
        assertEquals(0, shown(((ImageView) activity.findViewById(R.id.strike2)).getDrawable()));
        // After 210 ms, the tiles that were lit but not found (all but the first) show the missed
        // image.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(210));
        assertEquals(lit.subList(1, lit.size()), tilesShowing(activity, R.drawable.missed));

        // round 2 is timed: left alone it runs out and adds the second strike
        play(() -> "World: 2".equals(text(activity, R.id.roundLabel)) && activity.inputEnabled);
        // 3.8 s with no taps is longer than round 2 allows, so its timeout adds strike 2 and moves
        // the game on to round 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3800));
        assertEquals(R.drawable.x, shown(((ImageView) activity.findViewById(R.id.strike2)).getDrawable()));
        assertEquals("World: 3", text(activity, R.id.roundLabel));
    }

    @Test
    public void aGameLeftByItsBackButtonStopsTicking() throws Exception {
        ActivityController<MainActivity> game = startGame(7);
        MainActivity activity = game.get();
        play(() -> activity.inputEnabled);
        // The sequence is copied so the loop does not iterate the activity's own list while taps
        // are processed.
        for (int tile : new ArrayList<>(activity.sequenceTiles)) {
            tile(activity, tile).performClick();
        }
        play(() -> "World: 2".equals(text(activity, R.id.roundLabel)));
        activity.findViewById(R.id.backButton).performClick();
        // After the back button, the test runs the full pause, stop and destroy steps. It then
        // runs 30 s of game time, far past round 2's limit seen above, which must bring no
        // timeout, strike or end of game.
        game.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("World: 2", text(activity, R.id.roundLabel));
        assertFalse(activity.resultProcessed);
    }

    @Test
    public void withoutASessionGoesBackToTheLauncher() throws Exception {
        // the state before any sign-in, as when Android brings the screen back after the process ended
        UserSession.setUser(new UserData());
        // Replaces the private static singleton with a fresh UserSession by reflection, so
        // getInstance holds no token or config left by earlier tests.
        Field session = UserSession.class.getDeclaredField("instance");
        session.setAccessible(true);
        session.set(null, new UserSession());
        // The alarm receiver runs on this empty session first; the screen built after it must
        // still find no session.
        new OnAlarmReceive().onReceive(RuntimeEnvironment.getApplication(), new Intent());
        // Built with no intent and no session, the screen has to start LogoActivity and finish
        // itself.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(LogoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aWholeGameSubmitsItsScore() throws Exception {
        GameServer.Account account = server.addAccount("ann@example.com", 120);
        MainActivity activity = launchGame(account);
        assertEquals("G: 1-1", text(activity, R.id.levelLabel));
        int score = 0;
        // Plays all 20 rounds, tapping every tile of each sequence and adding getRoundPoints after
        // each tap, which gives the round's value at that moment; a full game sums to 246.
        for (int round = 1; round <= 20; round++) {
            String world = "World: " + round;
            play(() -> world.equals(text(activity, R.id.roundLabel)) && activity.inputEnabled);
            for (int tile : new ArrayList<>(activity.sequenceTiles)) {
                tile(activity, tile).performClick();
                score += activity.getRoundPoints();
            }
        }
        assertEquals(246, score);
        assertEquals("" + score, text(activity, R.id.scoreLabel));
        play(() -> activity.resultProcessed);

        View scorePanel = activity.findViewById(R.id.scorePanel);
        awaitReply(() -> scorePanel.getVisibility() == View.VISIBLE);
        assertEquals("Game 1-1 Completed", text(activity, R.id.gameTitle));
        assertEquals("You have earned\n246\nPoints", text(activity, R.id.earnedText));
        // 120 starting points plus 246 earned makes 366, on both the session and the server's
        // account, and the game id moves from 101 to 102.
        assertEquals(366, UserSession.getInstance().getPoints());
        assertEquals(366, account.points);
        assertEquals("102", UserSession.getInstance().getGameId());
        assertEquals(View.GONE, activity.findViewById(R.id.resultPanel).getVisibility());
        // The credits text is checked after 5 s of game time, once its update has had time to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("366", text(activity, R.id.creditsText));
    }

    @Test
    public void aTamperedScoreFormIsNotSubmitted() throws Exception {
        MainActivity activity = startGame(7).get();
        play(() -> activity.inputEnabled);
        tile(activity, activity.sequenceTiles.get(0)).performClick();
        // totalScore is a static field, hence the null target. Adding 100 to it puts it out of
        // step with the single tile that was scored, so checkAndSubmitScore shows ERR 108 in a
        // dialog instead of submitting.
        Field shownScore = MainActivity.class.getDeclaredField("totalScore");
        shownScore.setAccessible(true);
        shownScore.setInt(null, shownScore.getInt(null) + 100);

        activity.checkAndSubmitScore();
        assertEquals("ERR 108", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void fourStrikesEndTheGameAndAnErrReplyIsShown() throws Exception {
        // The server has no account for this e-mail, and the session below is set directly, so the
        // server answers with an unknown-account error.
        System.setProperty("cryptomemo.account", "ghost@example.com");
        MainActivity activity = startGame(99).get();
        synchronized (server) { // holds the reply back while the end of the game shows
            strikeOut(activity);
            // There is one strike per round, so the fourth lands in round 4, the label checked
            // below.
            for (int strike : new int[] {R.id.strike1, R.id.strike2, R.id.strike3, R.id.strike4}) {
                assertEquals(R.drawable.x, shown(((ImageView) activity.findViewById(strike)).getDrawable()));
            }
            assertEquals(View.VISIBLE, activity.findViewById(R.id.resultPanel).getVisibility());
            assertEquals("World: 4", text(activity, R.id.roundLabel));
        }
        awaitReply(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("MSJ: Unknown account", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A refused submission leaves the session's game id and points as startGame set them, and
        // no score panel is shown.
        assertEquals("101", UserSession.getInstance().getGameId());
        assertEquals(30, UserSession.getInstance().getPoints());
        assertEquals(View.GONE, activity.findViewById(R.id.scorePanel).getVisibility());
    }

    @Test
    public void aWaitHoldsTheGameBackUntilTheAlarm() throws Exception {
        GameServer.Account account = server.addAccount("bob@example.com", 120);
        MainActivity activity = launchGame(account);
        // The wait is set after launch, so it does not hold up the sign-in; the server's reply to
        // the end of the game then carries a 5-minute wait.
        account.wait = 5;
        play(() -> activity.inputEnabled);
        // One tile is found before striking out, so the game ends with points; the wait reply does
        // not credit them, and 120 stays on both sides.
        tile(activity, activity.sequenceTiles.get(0)).performClick();
        strikeOut(activity);

        awaitReply(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Time to rest. You can play again in 5 Minutes", ShadowToast.getTextOfLatestToast());
        assertEquals(5, UserSession.getInstance().getWaitMinutes());
        assertEquals(120, account.points);
        assertEquals(120, UserSession.getInstance().getPoints());
        assertEquals("101", UserSession.getInstance().getGameId());
        assertEquals(View.GONE, activity.findViewById(R.id.scorePanel).getVisibility());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm must fall within 10 s of five minutes from now.
        long inFive = System.currentTimeMillis() + 5 * 60_000;
        assertTrue(Math.abs(alarm.getTriggerAtMs() - inFive) < 10_000);
        // Firing the alarm's PendingIntent and running the looper clears the wait back to 0, and
        // the game screen stays open.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, UserSession.getInstance().getWaitMinutes());
        assertFalse(activity.isFinishing());
    }
}
