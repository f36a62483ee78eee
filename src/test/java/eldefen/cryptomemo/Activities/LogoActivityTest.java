package eldefen.cryptomemo.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import data.UserSession;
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

    /** Runs the launcher signed in as this account (none: null) until it opened the game or says why not. */
    static LogoActivity launch(String email) throws InterruptedException {
        if (email == null) {
            System.clearProperty("cryptomemo.account");
        } else {
            System.setProperty("cryptomemo.account", email);
        }
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        for (int i = 0; i < 100 && !logo.isFinishing() && logo.statusText.getText().toString().startsWith("Signing in"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return logo;
    }

    @Test
    public void signsInAndOpensTheGame() throws Exception {
        GameServer.Account account = server.addAccount("ann@example.com", 120);
        LogoActivity logo = launch("ann@example.com");

        Intent started = shadowOf(logo).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(logo.isFinishing());
        UserSession session = UserSession.getInstance();
        assertEquals(account.id, session.getUserId());
        assertEquals(120, session.getPoints());
        assertEquals(account.token, session.getToken());
        assertEquals(account.token, UserSession.currentToken());
        assertEquals("101", session.getGameId());
        assertEquals("ann@example.com", UserSession.getUser().getUserName());
        assertEquals("168", UserSession.getClaimIntervalHours());
    }

    @Test
    public void withoutAnAccountSaysSoAndStays() throws Exception {
        LogoActivity logo = launch(null);
        assertEquals("Not signed in", logo.statusText.getText().toString());
        assertNull(shadowOf(logo).getNextStartedActivity());

        logo = launch("nobody@example.com");
        assertEquals("No account for nobody@example.com", logo.statusText.getText().toString());
        assertNull(shadowOf(logo).getNextStartedActivity());
        assertFalse(logo.isFinishing());
    }
}
