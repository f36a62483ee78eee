package eldefen.cryptomemo;

import static org.robolectric.Shadows.shadowOf;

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

/** Starts the app: the game-server stand-in, then the launcher until the game shows (mvn -B test -Dtest=StartApp). */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        GameServer server = new GameServer().start(0);
        server.addAccount("player@example.com", 120);
        System.setProperty("cryptomemo.baseUrl", server.baseUrl());
        System.setProperty("cryptomemo.account", "player@example.com");
        System.out.println("Game server: " + server.baseUrl());

        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        System.out.println("Launcher: " + ((TextView) ((ViewGroup) logo.findViewById(android.R.id.content)).getChildAt(0)).getText());
        Intent started = null;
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
            if (tile.getBackground().getConstantState() == game.getResources().getDrawable(R.drawable.orange).getConstantState()) {
                lit.append(' ').append(i);
            }
        }
        System.out.println("Game screen: credits " + text(game, R.id.creditsText) + ", level " + text(game, R.id.levelLabel)
                + ", round " + text(game, R.id.roundLabel) + ", score " + text(game, R.id.scoreLabel) + ", lit tiles" + lit);
        server.stop();
    }

    private static CharSequence text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
