/*
 * Checks the promotional-code screen against a local GameServer holding two accounts, with 10 and
 * 20 points. Each test signs an account in through the launcher and opens the screen on the
 * resulting session. It then types a code, waits in real time for the dialog the reply brings, and
 * checks the points on both the session and the server. The signIn and await helpers are also used
 * by ReferalActivityTest.
 */
package eldefen.cryptomemo.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import data.UserSession;
import eldefen.cryptomemo.R;
import gameserver.GameServer;
import java.util.function.BooleanSupplier;
import messages.DialogStrings;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PromotionalCodeActivityTest {
    GameServer server;
    GameServer.Account first, second;

    @Before
    public void startServer() throws Exception {
        server = new GameServer().start(0);
        first = server.addAccount("first@example.com", 10);
        second = server.addAccount("second@example.com", 20);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the launcher against the server until it has signed this e-mail in. */
    static void signIn(GameServer server, String email) {
        System.setProperty("cryptomemo.baseUrl", server.baseUrl());
        System.setProperty("cryptomemo.account", email);
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        // Sign-in counts as done once the launcher has started its next screen, so the session is
        // ready for the screen built after it.
        await(() -> shadowOf(logo).getNextStartedActivity() != null);
    }

    /** Lets background tasks reply and the main looper run them, for up to five seconds. */
    static void await(BooleanSupplier done) {
        // Each pass runs the main looper before checking, so replies already posted count. Between
        // passes it sleeps 20 ms so the background request can progress, and it fails after 5 s of
        // real time.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** The message of the next dialog shown after entering the code. */
    static String redeem(PromotionalCodeActivity screen, String code) {
        // The dialog showing before the click is remembered, so the wait below needs a new dialog
        // object and the progress layer gone, not just any dialog.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) screen.findViewById(R.id.codeText)).setText(code);
        screen.findViewById(R.id.promocode_submit).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && screen.progressLayout.getVisibility() == View.GONE);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static PromotionalCodeActivity open(GameServer server, String email) {
        signIn(server, email);
        // The screen is built with no intent and works from the UserSession that sign-in left.
        return Robolectric.buildActivity(PromotionalCodeActivity.class).setup().get();
    }

    @Test
    public void codeForEveryoneIsRedeemed() {
        PromotionalCodeActivity screen = open(server, first.email);

        // Surrounding spaces and case do not matter: "  welcome " redeems the same code later
        // entered as "WELCOME", giving 10 + 50 = 60.
        assertEquals("Congratulations. You have successfully redeemed 50 Points. :D", redeem(screen, "  welcome "));
        assertEquals(60, UserSession.getInstance().getPoints());
        assertEquals(60, first.points);
    }

    @Test
    public void codeForSpecificUsersOnlyMatchesThem() {
        // First gets 10 + 500; the second account, which is not among the winners, keeps 20 on
        // both sides.
        assertEquals("Congratulations. You have successfully redeemed 500 Points. :D", redeem(open(server, first.email), "WINNER"));
        assertEquals(510, UserSession.getInstance().getPoints());

        assertEquals("This code exists but you have not won it. It is for specific users who have won the code in a contest or raffle.",
                redeem(open(server, second.email), "WINNER"));
        assertEquals(20, UserSession.getInstance().getPoints());
        assertEquals(20, second.points);
    }

    @Test
    public void failedLookupsAndRefusedRedeemsShowTheirMessage() throws Exception {
        PromotionalCodeActivity screen = open(server, first.email);

        assertEquals("The code entered does not exist", redeem(screen, "NOSUCHCODE"));
        assertEquals("This code has expired", redeem(screen, "spring"));
        assertEquals(10, UserSession.getInstance().getPoints());

        // With the server down, a blank code brings no dialog: after 300 ms the latest dialog is
        // the same object and the progress layer is hidden.
        server.stop();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) screen.findViewById(R.id.codeText)).setText("   ");
        screen.findViewById(R.id.promocode_submit).performClick();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, screen.progressLayout.getVisibility());
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

        assertEquals(DialogStrings.connectionMessage, redeem(screen, "WELCOME"));
        // A real code with the server down gets the connection message; the server is then started
        // again before @After stops it.
        server.start(0);
    }
}
