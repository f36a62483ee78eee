/*
 * Robolectric tests of `ClaimMoneyActivity`, where a wallet chosen in a spinner limits which coin
 * tiles show. Each wallet needs a withdrawal e-mail confirmed by a code before a claim is sent. A
 * `GameServer` runs for each test. `open` signs a server account in and waits until the wallets
 * and coins have loaded. `local` opens the screen on a `session` that has no server account.
 * `requestCode`, `confirmCode` and `claim` drive the dialogs step by step. The claim rules are
 * shared with `ClaimActivityTest` through its static helpers.
 */
package eldefen.cryptomemo.Activities;

import static eldefen.cryptomemo.Activities.ClaimActivityTest.HOUR;
import static eldefen.cryptomemo.Activities.ClaimActivityTest.RATE_TITLE;
import static eldefen.cryptomemo.Activities.ClaimActivityTest.latest;
import static eldefen.cryptomemo.Activities.ClaimActivityTest.message;
import static eldefen.cryptomemo.Activities.ClaimActivityTest.ratesAtItsCounts;
import static eldefen.cryptomemo.Activities.ClaimActivityTest.session;
import static eldefen.cryptomemo.Activities.ClaimActivityTest.title;
import static eldefen.cryptomemo.Activities.PromotionalCodeActivityTest.await;
import static eldefen.cryptomemo.Activities.PromotionalCodeActivityTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import data.UserSession;
import eldefen.cryptomemo.R;
import gameserver.GameServer;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import models.CoinItem;
import models.WalletItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ClaimMoneyActivityTest {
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

    /** Signs the account in and opens the screen once its wallets and coins are loaded. */
    ClaimMoneyActivity open(String email, int points) {
        account = server.addAccount(email, points);
        signIn(server, email);
        ClaimMoneyActivity screen = Robolectric.buildActivity(ClaimMoneyActivity.class).setup().get();
        // Loading is asynchronous, so the wait needs all three conditions: the spinner has an
        // adapter, all six coins are listed, and the loading layout is hidden.
        await(() -> screen.walletSpinner.getAdapter() != null && screen.coins.size() == 6
                && screen.loadingLayout.getVisibility() == View.GONE);
        return screen;
    }

    /** Opens the screen on a session of no server account, once it has loaded (its wallets are refused). */
    ClaimMoneyActivity local() {
        System.setProperty("cryptomemo.baseUrl", server.baseUrl());
        ClaimMoneyActivity screen = Robolectric.buildActivity(ClaimMoneyActivity.class).setup().get();
        // Waits for the dialog that refuses the wallets and for loading to end.
        await(() -> latest() != null && screen.loadingLayout.getVisibility() == View.GONE);
        return screen;
    }

    static void select(ClaimMoneyActivity screen, int position) {
        // The wait covers the selection change reaching the spinner before tests read the tiles.
        screen.walletSpinner.setSelection(position, false);
        await(() -> screen.walletSpinner.getSelectedItemPosition() == position);
    }

    /** The coin tiles shown, by their labels. */
    static List<LinearLayout> tiles(ClaimMoneyActivity screen) {
        List<LinearLayout> tiles = new ArrayList<>();
        // The coin container holds rows, each row holds cells, and the tile is the first child of
        // each cell.
        for (int row = 0; row < screen.coinContainer.getChildCount(); row++) {
            LinearLayout cells = (LinearLayout) screen.coinContainer.getChildAt(row);
            for (int cell = 0; cell < cells.getChildCount(); cell++) {
                tiles.add((LinearLayout) ((LinearLayout) cells.getChildAt(cell)).getChildAt(0));
            }
        }
        return tiles;
    }

    static List<String> labels(ClaimMoneyActivity screen) {
        List<String> labels = new ArrayList<>();
        // The label is the second child of each tile.
        tiles(screen).forEach(tile -> labels.add(((TextView) tile.getChildAt(1)).getText().toString()));
        return labels;
    }

    /** Saves this e-mail and continues; returns the dialog's message, or the code the server printed when it sent one. */
    static String requestCode(ClaimMoneyActivity screen, String email) {
        screen.emailInput.setText(email);
        screen.saveEmailButton.performClick();
        AlertDialog confirm = latest();
        // Redirects `System.out` to a buffer so the code the server prints can be read. The
        // `finally` block restores it even if the wait fails.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            await(() -> screen.loadingLayout.getVisibility() == View.GONE
                    && (latest() != confirm || screen.codeLayout.getVisibility() == View.VISIBLE));
        } finally {
            System.setOut(out);
        }
        // `Pattern.quote` makes the dots in the e-mail match literally, and the digits after the
        // colon are taken as the code.
        Matcher code = Pattern.compile("Verification code for " + Pattern.quote(email) + " .*: (\\d+)").matcher(printed.toString());
        // A new dialog takes priority over a printed code, and "no code" marks that neither
        // appeared.
        return latest() != confirm ? message() : code.find() ? code.group(1) : "no code";
    }

    static String confirmCode(ClaimMoneyActivity screen, String code) {
        AlertDialog before = latest();
        screen.codeInput.setText(code);
        screen.confirmCodeButton.performClick();
        // Waits until the reply dialog has replaced the one shown before.
        await(() -> latest() != before && screen.loadingLayout.getVisibility() == View.GONE);
        return message();
    }

    static String claim(ClaimMoneyActivity screen) {
        screen.claimButton.performClick();
        AlertDialog confirm = latest();
        // The confirmation dialog must be titled "CLAIM" before it is accepted.
        assertEquals("CLAIM", title());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> latest() != confirm && screen.loadingLayout.getVisibility() == View.GONE);
        return message();
    }

    @Test
    public void walletsListTheirEmailAndCoinsAndATappedCoinShowsItsValue() {
        ClaimMoneyActivity screen = open("player@example.com", 2100);
        ArrayAdapter<?> names = (ArrayAdapter<?>) screen.walletSpinner.getAdapter();
        // Position 0, "SELECT", is a placeholder and chooses no wallet.
        assertEquals(Arrays.asList("SELECT", "Email Wallet", "Exchange Wallet"),
                Arrays.asList(names.getItem(0), names.getItem(1), names.getItem(2)));
        select(screen, 1);
        assertEquals("You still do not have an email associated with: Email Wallet", screen.walletInfoText.getText().toString());
        // Each wallet lists only the coins it pays, so the two wallets show different tile sets.
        assertEquals(Arrays.asList("BTC", "ETH", "LTC", "BCH"), labels(screen));
        select(screen, 2);
        assertEquals(Arrays.asList("BTC", "ETH", "DOGE", "USDC"), labels(screen));
        // a wallet that pays the second coin of a row but not the first still shows and selects it
        screen.coins.get(0).wallet2 = 0;
        screen.refreshCoinList();
        assertEquals(Arrays.asList("ETH", "DOGE", "USDC"), labels(screen));
        // After the removal, tile 1 is DOGE.
        tiles(screen).get(1).performClick();
        // 2100 points are 0.21 USD, which buy 1.4 DOGE at 0.15 USD a coin
        assertEquals("At This Moment\n2100 Points = " + String.format("%.8f", 1.4) + " DOGE", screen.estimateText.getText().toString());
        assertEquals(View.VISIBLE, screen.estimateLabel.getVisibility());
        // Below 2000 points a tapped coin shows no value.
        UserSession.getUser().setAllPoints(1999);
        select(screen, 1);
        tiles(screen).get(0).performClick();
        assertEquals("", screen.estimateText.getText().toString());
        // The label above the estimate hides together with the cleared text.
        assertEquals(View.GONE, screen.estimateLabel.getVisibility());
    }

    @Test
    public void withdrawalEmailChangesOnceTheSentCodeIsEntered() {
        ClaimMoneyActivity screen = open("player@example.com", 1000);
        select(screen, 1);
        screen.selectWalletButton.performClick();
        assertEquals(View.VISIBLE, screen.emailLayout.getVisibility());
        screen.emailInput.setText("");
        screen.saveEmailButton.performClick();
        // An empty e-mail is refused at once, without asking to confirm.
        assertEquals("Empty Email", message());
        assertEquals("Enter a valid email for a listed wallet", requestCode(screen, "no address"));
        String code = requestCode(screen, "pay@example.com");
        // A sent code is six digits.
        assertTrue(code, code.matches("\\d{6}"));
        assertEquals("The entered code is not correct. Please check your inbox and spam.", confirmCode(screen, "x"));
        assertEquals("Withdrawal Email modified successfully :D", confirmCode(screen, code));
        assertEquals("Email Wallet Associated With:\npay@example.com", screen.walletInfoText.getText().toString());
        // Saving the already associated e-mail again is refused.
        screen.saveEmailButton.performClick();
        assertEquals("You already have this Email associated for withdrawals", message());
        // A second code within a minute of the last one is refused.
        assertEquals("Please wait a minute before asking for a new code", requestCode(screen, "new@example.com"));
        // Another account asks for the same e-mail on its other wallet.
        server.addAccount("other@example.com", 0);
        signIn(server, "other@example.com");
        // The other account picks wallet 2 and asks for the e-mail already held by the first
        // account.
        select(screen, 2);
        assertEquals("This email is already taken.", requestCode(screen, "pay@example.com"));
    }

    @Test
    public void claimWithWalletCoinAndEmailEndsInTheRatingDialog() throws Exception {
        ClaimMoneyActivity screen = open("player@example.com", 1000);
        // Two earlier withdrawals make this claim number 3, which asks for a rating.
        account.withdrawals = 2;
        // The claim checks in order: a wallet, then a coin, then an e-mail for that wallet.
        select(screen, 0);
        screen.claimButton.performClick();
        assertEquals("Select Wallet", message());
        select(screen, 1);
        screen.claimButton.performClick();
        assertEquals("Select Coin", message());
        tiles(screen).get(0).performClick();
        screen.claimButton.performClick();
        assertEquals("You still do not have an email associated with: Email Wallet", message());
        // Associates the e-mail by confirming the code the server printed.
        confirmCode(screen, requestCode(screen, "pay@example.com"));
        int dialogs = ShadowDialog.getShownDialogs().size();
        // The server's reply names the points, the coin and the e-mail used.
        assertEquals("MSJ SM: 1000 Points sent in BTC to pay@example.com", claim(screen));
        assertTrue(ShadowDialog.getShownDialogs().stream().skip(dialogs).anyMatch(d -> RATE_TITLE.equals(String.valueOf(shadowOf(d).getTitle()))));
        assertEquals("3", ClaimActivityTest.sent(screen.claimApi, "withdrawalNumber"));
        assertEquals(3, account.withdrawals);
        assertEquals(0, account.points);
        assertEquals(0, UserSession.getUser().getAllPoints());
    }

    @Test
    public void claimIntervalLeftIsShownInDaysAndHours() {
        ClaimMoneyActivity screen = open("player@example.com", 1000);
        String spam = "To prevent SPAM. You can only request withdrawals every 7 days. ( ";
        // 143 hours and 30 seconds ago leaves just under 25 hours, shown rounded up as "1 days and
        // 1 hours".
        long[] ago = {143, 150};
        String[] left = {"1 days and 1 hours to Claim)", "18 hours to Claim)"};
        for (int i = 0; i < ago.length; i++) {
            account.lastClaim = System.currentTimeMillis() - ago[i] * HOUR - 30000;
            ClaimActivityTest.next(screen::startClaim, screen.loadingLayout);
            assertEquals(spam + left[i], message());
        }
        // Once the interval passed the claim is sent: here without a wallet or coin, which the server refuses.
        account.lastClaim = System.currentTimeMillis() - 168 * HOUR - 30000;
        ClaimActivityTest.next(screen::startClaim, screen.loadingLayout);
        assertEquals("MSJ This coin is not available here", message());
    }

    @Test
    public void startClaimRefusesBeforeAnyRequest() throws Exception {
        session("true", 1, 1000);
        ClaimMoneyActivity screen = local();
        ClaimActivityTest.refusesBeforeAnyRequest(screen, screen::startClaim, screen.loadingLayout, "support@mail.example");
    }

    @Test
    public void aCoinIsAvailableOnlyThroughTheWalletsItsFlagNames() throws Exception {
        session("true", 1, 1000);
        ClaimMoneyActivity screen = local();
        // The placeholder comes first, so spinner position s selects wallet s.
        List<String> names = new ArrayList<>(Arrays.asList("SELECT"));
        CoinItem[] coins = new CoinItem[5];
        for (int w = 0; w < 5; w++) {
            WalletItem wallet = new WalletItem();
            wallet.name = "Wallet " + (char) ('A' + w);
            // Wallet s is given id "Wallet" + s, to pair it with the coin flag `wallets`.
            wallet.walletId = "Wallet" + (w + 1);
            wallet.email = "";
            screen.wallets.add(wallet);
            names.add(wallet.name);
            coins[w] = new CoinItem();
            // Coin w sets only the flag of wallet w + 1.
            coins[w].wallet1 = w == 0 ? 1 : 0;
            coins[w].wallet2 = w == 1 ? 1 : 0;
            coins[w].wallet3 = w == 2 ? 1 : 0;
            coins[w].wallet4 = w == 3 ? 1 : 0;
            coins[w].wallet5 = w == 4 ? 1 : 0;
        }
        screen.walletSpinner.setAdapter(new ArrayAdapter<>(screen, R.layout.spinner_layout, names));
        // Position 0 makes no coin available. Any other position makes only the coin whose flag
        // matches that wallet available.
        for (int selected = 0; selected <= 5; selected++) {
            select(screen, selected);
            for (int c = 0; c < 5; c++) {
                assertEquals("wallet " + selected + " coin " + c, selected == c + 1, screen.isCoinAvailable(coins[c]));
            }
        }
    }

    @Test
    public void okAndMsjSmFinishTheClaimOtherRepliesAreShown() throws Exception {
        session("true", 1, 1000);
        ClaimMoneyActivity screen = local();
        String[] replies = {"OK", "MSJ SM: Sent in BTC", "MSJ Try again tomorrow", "ERR: Err: unknown account", "FAIL"};
        String[] shown = {null, "MSJ SM: Sent in BTC", "MSJ Try again tomorrow", "ERR: Err: unknown account",
                "An error has occurred, try again. ERROR: FAIL"};
        for (int i = 0; i < replies.length; i++) {
            UserSession.getUser().setAllPoints(1000);
            int dialogs = ShadowDialog.getShownDialogs().size();
            // Feeds each reply straight into `onPostExecute`.
            screen.new SubmitClaimTask().onPostExecute(replies[i]);
            boolean finished = i < 2;
            assertEquals(finished ? 0 : 1000, UserSession.getUser().getAllPoints());
            assertEquals(finished, ShadowDialog.getShownDialogs().stream().skip(dialogs)
                    .anyMatch(d -> RATE_TITLE.equals(String.valueOf(shadowOf(d).getTitle()))));
            if (shown[i] != null) {
                assertEquals(shown[i], message());
            }
        }
        // The withdrawal counts that lead to the rating dialog are the same as on the other claim
        // screen.
        ratesAtItsCounts(screen::onClaimSuccess);
    }
}
