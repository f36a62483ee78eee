/*
 * Tests the referral screen against a local GameServer, with a referrer holding 120 points and a
 * friend holding none. open signs an account in through the launcher, builds the screen with the
 * SHOWINPUTREFERAL extra and waits until its loading layer is gone. submit types a code and waits
 * for the toast its reply brings. The checks cover the referrer's list and share text, entering a
 * code, refusals and connection failure, and the confirmation asked before leaving for the game.
 */
package eldefen.cryptomemo.Activities;

import static eldefen.cryptomemo.Activities.PromotionalCodeActivityTest.await;
import static eldefen.cryptomemo.Activities.PromotionalCodeActivityTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import data.UserSession;
import eldefen.cryptomemo.R;
import gameserver.GameServer;
import messages.DialogStrings;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReferalActivityTest {
    GameServer server;
    GameServer.Account referrer, friend;

    @Before
    public void startServer() throws Exception {
        server = new GameServer().start(0);
        referrer = server.addAccount("referrer@example.com", 120);
        friend = server.addAccount("friend@example.com", 0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Signs the e-mail in and opens the screen, waiting until its referrals have loaded. */
    ReferalActivity open(String email, boolean showInput) {
        signIn(server, email);
        ReferalActivity screen = Robolectric.buildActivity(ReferalActivity.class,
                new Intent().putExtra("SHOWINPUTREFERAL", showInput)).setup().get();
        // Waiting on the loading layer means the referrals from the server are on screen before
        // the test reads them.
        await(() -> screen.loadingLayout.getVisibility() == View.GONE);
        return screen;
    }

    /** Submits the code and returns the toast it brings (the loading layer gone). */
    static String submit(ReferalActivity screen, String code) {
        // The toast count taken before the click lets the wait tell a new toast from one already
        // shown. The latest toast's text is returned once the count has risen and the loading
        // layer is hidden.
        int toasts = ShadowToast.shownToastCount();
        ((EditText) screen.findViewById(R.id.editCode)).setText(code);
        screen.findViewById(R.id.submitButton).performClick();
        await(() -> ShadowToast.shownToastCount() > toasts && screen.loadingLayout.getVisibility() == View.GONE);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void myReferralsAndCodeShowAndShare() {
        // Two accounts name the referrer, and the friend's 3 withdrawals are expected on its row.
        friend.referrerId = referrer.id;
        friend.withdrawals = 3;
        server.addAccount("other@example.com", 0).referrerId = referrer.id;
        ReferalActivity screen = open(referrer.email, false);

        assertEquals(referrer.code, ((TextView) screen.findViewById(R.id.myCodeText)).getText().toString());
        assertEquals("120 Points", ((TextView) screen.findViewById(R.id.points)).getText().toString());
        ListView list = screen.findViewById(R.id.referrals);
        ListAdapter rows = list.getAdapter();
        assertEquals(2, rows.getCount());
        // Each row is the e-mail, four spaces and the withdrawal count, with the friend listed
        // first.
        assertEquals("friend@example.com    3", ((TextView) rows.getView(0, null, list)).getText().toString());
        assertEquals("other@example.com    0", ((TextView) rows.getView(1, null, list)).getText().toString());

        screen.findViewById(R.id.shareLayout).performClick();
        // Sharing starts a chooser; the ACTION_SEND intent inside it carries text ending with the
        // share link from sign-in and the referrer's code.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.endsWith(" " + UserSession.getShareLink() + " My Referal Code is: " + referrer.code));
    }

    @Test
    public void enteredCodeRecordsTheReferrer() {
        ReferalActivity screen = open(friend.email, false);
        assertEquals(View.VISIBLE, screen.referralInputLayout.getVisibility());

        // The code is matched after trimming and regardless of case. On success, both the session
        // and the server record the referrer, and the input gives way to the referred layout.
        assertEquals("Code entered correctly", submit(screen, " " + referrer.code.toLowerCase() + " "));
        assertEquals(referrer.id, UserSession.getInstance().getReferrerId());
        assertEquals(referrer.id, friend.referrerId);
        assertEquals(View.GONE, screen.referralInputLayout.getVisibility());
        assertEquals(View.VISIBLE, screen.referredLayout.getVisibility());
    }

    @Test
    public void refusedCodesAndFailedRepliesLeaveTheInput() {
        ReferalActivity screen = open(friend.email, false);

        // A code made only of spaces counts as empty.
        assertEquals("Code cannot be empty", submit(screen, "  "));
        assertEquals("You can not refer to yourself", submit(screen, friend.code));
        assertEquals("The code entered does not exist", submit(screen, "NOSUCH1"));
        // This is set on the server only, so the session still shows no referrer and the screen
        // still offers the input, while the server refuses the code.
        friend.referrerId = referrer.id;
        AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ERR1: Err: you already entered a code", submit(screen, referrer.code));
        // That refusal comes back as a toast with no dialog; the session keeps 0 and the input
        // stays visible.
        assertEquals(none, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, UserSession.getInstance().getReferrerId());
        assertEquals(View.VISIBLE, screen.referralInputLayout.getVisibility());

        server.stop();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // The field still holds the referrer's code; with the server stopped, the reply is the
        // connection message in a dialog rather than a toast.
        screen.findViewById(R.id.submitButton).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != before && screen.loadingLayout.getVisibility() == View.GONE);
        assertEquals(DialogStrings.connectionMessage, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void askedForInputBackAndSkipAskBeforeGoingToMain() {
        // Both ways out, back and skip, are tried, each on a fresh sign-in and screen.
        for (boolean back : new boolean[]{true, false}) {
            ReferalActivity screen = open(referrer.email, true);
            if (back) {
                screen.onBackPressed();
            } else {
                screen.findViewById(R.id.skipButton).performClick();
            }
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            // Leaving first asks in a dialog: nothing is started and the screen stays open until
            // the negative button is pressed, which opens MainActivity and finishes the screen.
            assertTrue(ask.isShowing() && !screen.isFinishing() && shadowOf(screen).getNextStartedActivity() == null);
            ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            assertTrue(screen.isFinishing());
        }
    }
}
