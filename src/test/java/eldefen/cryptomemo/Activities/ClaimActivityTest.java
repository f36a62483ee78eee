/*
 * Robolectric tests of `ClaimActivity` against a `GameServer` that is started before each test and
 * stopped after it. `open` adds a server account and signs it in. `session` instead builds the
 * signed-in state directly, for checks that never reach the server. The dialog helpers read the
 * most recently shown alert. `next` waits for a new dialog and a hidden loading layout, because
 * the claim work finishes asynchronously. `ClaimMoneyActivityTest` reuses several of these static
 * helpers for the same claim rules.
 */
package eldefen.cryptomemo.Activities;

import static eldefen.cryptomemo.Activities.PromotionalCodeActivityTest.await;
import static eldefen.cryptomemo.Activities.PromotionalCodeActivityTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import data.UserSession;
import gameserver.GameServer;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;
import messages.DialogStrings;
import models.UserData;
import network.ApiClient;
import network.AppConfig;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class ClaimActivityTest {
    /**
     * `RATE_TITLE` is the title of the rating dialog. `SENT` is the message shown when a claim
     * finishes without a rating request.
     */
    static final String RATE_TITLE = "Great!!! :D", SENT = "Good! Sent correctly, check your account and email";
    /**
     * One hour in milliseconds, used to set how long ago the last claim was.
     */
    static final long HOUR = 3600000L;
    GameServer server;
    GameServer.Account account;

    @Before
    public void startServer() throws Exception {
        server = new GameServer().start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    ClaimActivity open(int points) {
        // Keeps the account so tests can change its server-side fields (points, withdrawals, last
        // claim) between steps.
        account = server.addAccount("player@example.com", points);
        signIn(server, account.email);
        return Robolectric.buildActivity(ClaimActivity.class).setup().get();
    }

    /** A session as the sign-in leaves it, without the server: the claim checks read only this. */
    static void session(String claimEnabled, int state, int allPoints) throws Exception {
        UserData user = new UserData();
        user.setEmail("player@example.com");
        user.setUserState(state);
        user.setAllPoints(allPoints);
        user.setReferralVar1(55);
        // org.json accepts the unquoted keys and single-quoted values here. `minClaimPoints` of
        // 100 and `claimIntervalHours` of 168 (7 days) are the limits the refusal and interval
        // tests rely on.
        UserSession.signIn(user, new JSONObject("{token:t,shareLink:s,claimEnabled:'" + claimEnabled + "',minClaimPoints:100,"
                + "claimIntervalHours:168,pointRate:0.0001,adTypes:'',adColonyAppId:'false',adColonyZoneId:'',gameId:101,accountAge:1,referrerId:0}"));
    }

    static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message() {
        return shadowOf(latest()).getMessage().toString();
    }

    static String title() {
        return String.valueOf(shadowOf(latest()).getTitle());
    }

    /** Runs the action and waits until it has shown a new dialog and hidden the loading screen. */
    static void next(Runnable action, View loading) {
        // Captures the current dialog so the wait can tell by identity when a different one has
        // appeared.
        AlertDialog before = latest();
        action.run();
        await(() -> latest() != before && loading.getVisibility() == View.GONE);
    }

    /**
     * Builds the estimate text with eight decimals. For example, estimate(1000, 0.1, "BTC") gives
     * "At This Moment\n1000 Points = 0.10000000 BTC".
     */
    static String estimate(int points, double value, String coin) {
        return "At This Moment\n" + points + " Points = " + String.format("%.8f", value) + " " + coin;
    }

    @Test
    public void estimateIsPointsTimesRateTimesPrice() throws Exception {
        ClaimActivity screen = open(1000);
        // Reads the rate from the server's constant, so the expected estimate follows whatever
        // rate the server uses.
        double rate = Double.parseDouble(GameServer.POINT_RATE);
        screen.usdcIcon.performClick();
        // The first coin is checked with no price factor: its estimate is points times rate.
        assertEquals(estimate(1000, 1000 * rate, "USDC"), screen.estimateText.getText().toString());
        View[] icons = {screen.btcIcon, screen.bchIcon, screen.ethIcon, screen.ltcIcon, screen.dogeIcon};
        String[] coins = {"BTC", "BCH", "ETH", "LTC", "DOGE"};
        for (int i = 0; i < coins.length; i++) {
            icons[i].performClick();
            await(() -> screen.loadingLayout.getVisibility() == View.GONE);
            // Fetches the same price file the screen read, so the expectation uses the current
            // price.
            double price = Double.parseDouble(new ApiClient().requestString(AppConfig.getPriceUrl() + coins[i] + ".txt", screen));
            assertEquals(estimate(1000, 1000 * rate * price, coins[i]), screen.estimateText.getText().toString());
        }
        // A price server that writes a decimal comma for BTC and has no ETH price.
        HttpServer prices = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        prices.createContext("/price/BTC.txt", exchange -> {
            // The declared length of 3 matches the three bytes written.
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write("0,5".getBytes());
            exchange.close();
        });
        prices.start();
        // Points the app's requests at the local price server.
        System.setProperty("cryptomemo.baseUrl", "http://127.0.0.1:" + prices.getAddress().getPort() + "/");
        try {
            screen.btcIcon.performClick();
            await(() -> screen.loadingLayout.getVisibility() == View.GONE);
            // The reply "0,5" must be read as 0.5. For example, 1000 points give 1000 × rate ×
            // 0.5.
            assertEquals(estimate(1000, 1000 * rate * 0.5, "BTC"), screen.estimateText.getText().toString());
            screen.ethIcon.performClick();
            await(() -> screen.loadingLayout.getVisibility() == View.GONE);
            // No context serves an ETH price, so that request fails and the estimate is cleared to
            // empty.
            assertEquals("", screen.estimateText.getText().toString());
        } finally {
            prices.stop(0);
        }
    }

    @Test
    public void claimSendsTheNextWithdrawalAndAsksForARatingAtItsCounts() throws Exception {
        ClaimActivity screen = open(1000);
        // With two earlier withdrawals this claim is number 3. The count 2 is in the rating list,
        // so the rating dialog follows.
        account.withdrawals = 2;
        screen.claimButton.performClick();
        // Claiming before a coin is picked only asks for a currency.
        assertEquals("Please select the currency in which you want to withdraw to Coinbase", message());
        screen.usdcIcon.performClick();
        screen.claimButton.performClick();
        assertEquals("CLAIM in USDC", title());
        AlertDialog confirm = latest();
        next(() -> confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick(), screen.loadingLayout);
        assertEquals(RATE_TITLE, title());
        assertEquals("3", sent(screen.claimRequest, "withdrawalNumber"));
        assertEquals(3, account.withdrawals);
        // The whole balance is given: the server's `givePoints` is 1000, and both the server
        // points and the session points drop to 0.
        assertEquals(1000, account.givePoints);
        assertEquals(0, account.points);
        assertEquals(0, UserSession.getUser().getAllPoints());
        // Accepting the rating dialog reveals the in-screen rating bar.
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> screen.ratingLayout.getVisibility() == View.VISIBLE);

        // a week later, with 1000 points played again
        account.points = 1000;
        UserSession.getUser().setAllPoints(1000);
        // A last claim at time 0 is far outside the 7-day interval, so the next claim is allowed.
        account.lastClaim = 0;
        screen.usdcIcon.performClick();
        next(screen::startClaim, screen.loadingLayout);
        assertEquals(SENT, message());
        // This time the count is 3, which is not in the rating list, so the plain sent message is
        // shown and withdrawal 4 is posted.
        assertEquals("4", sent(screen.claimRequest, "withdrawalNumber"));
    }

    /** The rating dialog follows a finished claim at these withdrawal counts, else the sent message. */
    static void ratesAtItsCounts(Runnable onClaimSuccess) {
        // Runs counts 0 to 31, covering every listed count and the gaps between them.
        for (int count = 0; count <= 31; count++) {
            // `onClaimSuccess` reads the withdrawal count from the level name, so the count is set
            // there.
            UserSession.getUser().setLevelName("" + count);
            onClaimSuccess.run();
            boolean rate = Arrays.asList(0, 1, 2, 5, 10, 15, 20, 25, 30).contains(count);
            assertEquals("count " + count, rate ? RATE_TITLE : SENT, rate ? title() : message());
        }
    }

    /** A field the request posted. */
    static Object sent(ApiClient request, String name) throws Exception {
        // Reads the private `fields` map of the request through reflection, to see what was
        // posted.
        Field fields = ApiClient.class.getDeclaredField("fields");
        fields.setAccessible(true);
        return ((Map<?, ?>) fields.get(request)).get(name);
    }

    @Test
    public void highRatingFallsBackToTheStorePageAndTheLinkOpensTheWebsite() {
        ClaimActivity screen = open(1000);
        screen.websiteLink.performClick();
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(UserSession.WEBSITE_URL, web.getDataString());
        // A rating of 2 starts no activity. A rating of 4 opens the store page and finishes the
        // screen.
        screen.ratingBar.setRating(2);
        await(() -> true);
        assertNull(shadowOf(screen).getNextStartedActivity());
        screen.ratingBar.setRating(4);
        await(screen::isFinishing);
        // The store link carries this app's package name.
        assertEquals("market://details?id=" + screen.getPackageName(), shadowOf(screen).getNextStartedActivity().getDataString());
        assertEquals(View.GONE, screen.ratingLayout.getVisibility());
    }

    @Test
    public void claimIntervalLeftIsShownInDaysAndHours() {
        ClaimActivity screen = open(1000);
        screen.usdcIcon.performClick();
        String spam = "To prevent SPAM. You can only request withdrawals every 7 days. ( ";
        // With a 168-hour interval, 130 hours and 30 seconds ago leaves just under 38 hours, shown
        // as "1 days and 14 hours". 150 hours ago leaves just under 18 hours. The extra 30 seconds
        // show that partial hours are counted up to the next whole hour.
        long[] ago = {130, 150};
        String[] left = {"1 days and 14 hours to Claim)", "18 hours to Claim)"};
        for (int i = 0; i < ago.length; i++) {
            account.lastClaim = System.currentTimeMillis() - ago[i] * HOUR - 30000;
            next(screen::startClaim, screen.loadingLayout);
            assertEquals(spam + left[i], message());
        }
        // 168 hours and 30 seconds ago is past the interval, so the claim goes through. No
        // withdrawal had been made before, and count 0 asks for a rating.
        account.lastClaim = System.currentTimeMillis() - 168 * HOUR - 30000;
        next(screen::startClaim, screen.loadingLayout);
        assertEquals(RATE_TITLE, title());
        assertEquals(1, account.withdrawals);
    }

    @Test
    public void startClaimRefusesBeforeAnyRequest() throws Exception {
        // `session` signs in without the server, so the base URL has to be set here.
        System.setProperty("cryptomemo.baseUrl", server.baseUrl());
        session("true", 1, 1000);
        ClaimActivity screen = Robolectric.buildActivity(ClaimActivity.class).setup().get();
        // Each screen shows its own contact address in the disabled-account message, so it is
        // passed in.
        refusesBeforeAnyRequest(screen, screen::startClaim, screen.loadingLayout, "support@contact.example");
    }

    /** A claim's checks, in order: claims disabled, the account disabled, too few points, then a VPN and no network. */
    static void refusesBeforeAnyRequest(Activity screen, Runnable claim, View loading, String contact) throws Exception {
        // Each row holds claimEnabled, the user state, the points, and the expected message. Every
        // row fails exactly one check.
        Object[][] refusals = {{"false", 1, 1000, DialogStrings.claimDisabled},
                {"true", 0, 1000, "Your account has been disabled. Please contact us: " + contact},
                {"true", 1, 0, "You Have 0 Points"}, {"true", 1, 99, "You must have at least 100 Points"}};
        for (Object[] refusal : refusals) {
            session((String) refusal[0], (Integer) refusal[1], (Integer) refusal[2]);
            claim.run();
            assertEquals(refusal[3], message());
        }
        // Exactly 100 points passes the minimum of 100, so a request starts and the loading layout
        // shows at once.
        session("true", 1, 100);
        claim.run();
        assertEquals(View.VISIBLE, loading.getVisibility());
        await(() -> loading.getVisibility() == View.GONE);

        ConnectivityManager network = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        // Marks the active network as a VPN transport, which the claim refuses with a "VPN"
        // dialog.
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), vpn);
        claim.run();
        assertEquals("VPN", title());
        // With no active network the claim shows the connection message, suffixed with " (1)".
        shadowOf(network).setActiveNetworkInfo(null);
        claim.run();
        assertEquals(DialogStrings.connectionMessage + " (1)", message());
    }

    @Test
    public void okAndMsjSmFinishTheClaimOtherRepliesAreShown() throws Exception {
        session("true", 1, 1000);
        ClaimActivity screen = Robolectric.buildActivity(ClaimActivity.class).setup().get();
        String[] replies = {"OK", "MSJ SM: Sent in BTC", "MSJ Try again tomorrow", "ERR: Err: unknown account", "FAIL"};
        String[] shown = {null, "MSJ SM: Sent in BTC", "MSJ Try again tomorrow", "ERR: Err: unknown account",
                "An error has occurred, try again. ERROR: FAIL"};
        for (int i = 0; i < replies.length; i++) {
            UserSession.getUser().setAllPoints(1000);
            int dialogs = ShadowDialog.getShownDialogs().size();
            // Feeds each reply straight into `onPostExecute`, with no network involved.
            screen.new SubmitClaimTask().onPostExecute(replies[i]);
            // Only "OK" and replies starting "MSJ SM:" finish the claim. Finishing zeroes the
            // points and shows the rating dialog. The other replies keep the points and show a
            // message.
            boolean finished = i < 2;
            assertEquals(finished ? 0 : 1000, UserSession.getUser().getAllPoints());
            // Skips dialogs that were shown earlier, so only the ones this reply produced are
            // searched.
            assertEquals(finished, ShadowDialog.getShownDialogs().stream().skip(dialogs)
                    .anyMatch(d -> RATE_TITLE.equals(String.valueOf(shadowOf(d).getTitle()))));
            if (shown[i] != null) {
                assertEquals(shown[i], message());
            }
        }
        ratesAtItsCounts(screen::onClaimSuccess);
        // a level that is not a number counts as no withdrawal
        UserSession.getUser().setLevelName("Gold");
        screen.onClaimSuccess();
        // Count 0 is in the rating list, so the rating title is shown and the loading layout is
        // hidden.
        assertEquals(RATE_TITLE, title());
        assertEquals(View.GONE, screen.loadingLayout.getVisibility());
    }
}
