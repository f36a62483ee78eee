package eldefen.cryptomemo.Activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;

import data.UserSession;
import eldefen.cryptomemo.R;
import java.time.Duration;
import models.UserData;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstRoundLightsItsTiles() throws Exception {
        UserData account = new UserData();
        account.setUserId(7);
        UserSession.signIn(account, new JSONObject("{token:t1,shareLink:s,claimEnabled:1,minClaimPoints:100,"
                + "claimIntervalHours:24,pointRate:0.01,adTypes:'',adColonyAppId:'false',adColonyZoneId:'',"
                + "gameId:101,accountAge:1,referrerId:0}"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));

        Drawable.ConstantState lit = activity.getResources().getDrawable(R.drawable.orange).getConstantState();
        int litTiles = 0;
        for (int i = 1; i <= 16; i++) {
            View tile = activity.findViewById(activity.getResources().getIdentifier("tile" + i, "id", activity.getPackageName()));
            if (tile.getBackground().getConstantState() == lit) {
                litTiles++;
            }
        }
        assertEquals(activity.tilesPerRound[0], litTiles);
    }
}
