/*
 * Prints rather than asserts: it runs a whole app session against a local GameServer, and the
 * output shows what each screen displays. The player has a referrer, so the launcher goes on
 * without asking for referral input. The launcher is polled in real time until it starts a screen;
 * that screen is built as the game, run for 1.1 s and printed with its lit tiles. Each home button
 * of the launcher is then clicked, the screen its intent names is built and given 2 s of real
 * time, and its visible texts are printed.
 */
package eldefen.cryptomemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eldefen.cryptomemo.Activities.LogoActivity;
import eldefen.cryptomemo.Activities.MainActivity;
import gameserver.GameServer;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app: the game-server stand-in, the launcher until the game shows, then each screen from the home (mvn -B test -Dtest=StartApp). */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        GameServer server = new GameServer().start(0);
        server.addAccount("player@example.com", 120).referrerId = server.addAccount("friend@example.com", 0).id;
        System.setProperty("cryptomemo.baseUrl", server.baseUrl());
        System.setProperty("cryptomemo.account", "player@example.com");
        System.out.println("Game server: " + server.baseUrl());

        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        System.out.println("Launcher:" + shows(logo));
        Intent started = null;
        // Polls up to 100 times at 50 ms, about 5 s, so the sign-in reply can arrive and the work
        // it posts can run.
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(logo).getNextStartedActivity();
        }
        System.out.println("Launcher started: " + (started == null ? "nothing" : started.getComponent().getClassName()));

        MainActivity game = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        StringBuilder lit = new StringBuilder();
        for (int i = 1; i <= 16; i++) {
            View tile = game.findViewById(game.getResources().getIdentifier("tile" + i, "id", game.getPackageName()));
            // Drawables loaded from the same resource share one ConstantState, so this picks out
            // the tiles whose background is the orange image.
            if (tile.getBackground().getConstantState() == game.getResources().getDrawable(R.drawable.orange).getConstantState()) {
                lit.append(' ').append(i);
            }
        }
        System.out.println("Game screen:" + shows(game) + ", lit tiles" + lit);

        for (int button : new int[] {R.id.gameButton, R.id.claimButton, R.id.claimMoneyButton, R.id.promoCodeButton, R.id.referralsButton}) {
            logo.findViewById(button).performClick();
            Intent screen = shadowOf(logo).getNextStartedActivity();
            // The screen's class is taken from the started intent and built with that same intent,
            // whatever class it names.
            Activity opened = Robolectric.buildActivity(Class.forName(screen.getComponent().getClassName()).asSubclass(Activity.class), screen).setup().get();
            for (int i = 0; i < 40; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("'" + ((TextView) logo.findViewById(button)).getText() + "' opens " + opened.getLocalClassName() + ":" + shows(opened));
        }
        server.stop();
    }

    /** The texts of the screen's shown views, in order. */
    private static String shows(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        // A view that is GONE or INVISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Non-empty texts are added in depth-first order, each in brackets.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
