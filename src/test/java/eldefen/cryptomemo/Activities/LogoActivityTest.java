/*
 * Tests the launcher screen. It signs in the account named by the `cryptomemo.account` system
 * property against a `GameServer` at the configured base URL. It then starts either the referral
 * screen or the main screen and shows a status line. The launcher stays open as the home screen,
 * and its buttons start the other screens. `launch` repeats until the status no longer reads
 * "Signing in", so each test sees the finished outcome. The account property is cleared after each
 * test so it does not carry over to the next.
 */
package eldefen.cryptomemo.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import data.UserSession;
import eldefen.cryptomemo.R;
import gameserver.GameServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogoActivityTest {
    GameServer server;

    @Before
    public void startServer() throws Exception {
        server = new GameServer().start(0);
        System.setProperty("cryptomemo.baseUrl", server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("cryptomemo.account");
    }

    /** Runs the launcher signed in as this account (none: null) until it opened a screen or says why not. */
    static LogoActivity launch(String email) throws InterruptedException {
        // A null e-mail clears the property, which leaves no account to sign in.
        if (email == null) {
            System.clearProperty("cryptomemo.account");
        } else {
            System.setProperty("cryptomemo.account", email);
        }
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        // Checks at most 100 times, 50 ms apart (about 5 seconds). The main looper is run each
        // time so results posted by the sign-in take effect.
        for (int i = 0; i < 100 && logo.statusText.getText().toString().startsWith("Signing in"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return logo;
    }

    @Test
    public void signsInOpensTheGameAndStaysAsTheHome() throws Exception {
        GameServer.Account account = server.addAccount("ann@example.com", 120);
        LogoActivity logo = launch("ann@example.com");
        Intent started = shadowOf(logo).getNextStartedActivity();
        assertEquals(ReferalActivity.class.getName(), started.getComponent().getClassName());
        // An account without a referrer is sent to the referral screen, with the referral input
        // shown.
        assertTrue(started.getBooleanExtra("SHOWINPUTREFERAL", false));

        // Once a referrer is set, the same account opens the main screen instead.
        account.referrerId = server.addAccount("bob@example.com", 0).id;
        logo = launch("ann@example.com");
        started = shadowOf(logo).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The launcher does not finish, so it stays as the home screen.
        assertFalse(logo.isFinishing());
        assertEquals("ann@example.com: 120 Points", logo.statusText.getText().toString());
        UserSession session = UserSession.getInstance();
        assertEquals(account.id, session.getUserId());
        assertEquals(account.token, session.getToken());
        assertEquals(account.token, UserSession.currentToken());
        // The game id and claim interval are the values the server returns at sign-in.
        assertEquals("101", session.getGameId());
        assertEquals("168", UserSession.getClaimIntervalHours());

        // Paired arrays: the button at index i must start the screen at index i.
        int[] buttons = {R.id.gameButton, R.id.claimButton, R.id.claimMoneyButton, R.id.promoCodeButton, R.id.referralsButton};
        Class<?>[] screens = {MainActivity.class, ClaimActivity.class, ClaimMoneyActivity.class, PromotionalCodeActivity.class, ReferalActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            logo.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(logo).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void withoutAnAccountSaysSoAndStays() throws Exception {
        LogoActivity logo = launch(null);
        assertEquals("Not signed in", logo.statusText.getText().toString());
        assertNull(shadowOf(logo).getNextStartedActivity());

        // A name the server has no account for gets its own status line and opens no screen.
        logo = launch("nobody@example.com");
        assertEquals("No account for nobody@example.com", logo.statusText.getText().toString());
        assertNull(shadowOf(logo).getNextStartedActivity());
        assertFalse(logo.isFinishing());
    }
}
