/*
 * Entry screen that wires five buttons to their screens and then, if Firebase has a current user,
 * signs that e-mail in with the game server on a background task. SignInTask posts the e-mail,
 * builds a UserData from the JSON reply and passes both to UserSession.signIn. Its result string
 * goes to onPostExecute on the main thread, where "OK" shows the account and opens either the game
 * or, for a new account, the referral screen. Any other result is shown in statusText, and
 * onResume redraws the account line only once the home buttons are visible.
 */
package eldefen.cryptomemo.Activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import data.UserSession;
import eldefen.cryptomemo.R;
import models.UserData;
import network.ApiClient;
import network.AppConfig;

import org.json.JSONObject;

/** The app's start and home: signs the account in, opens the game, and then holds one button per screen. */
public class LogoActivity extends AppCompatActivity {
    TextView statusText;
    /**
     * onResume reads this view's visibility as its sign-in check; in this class, only showAccount
     * makes it visible.
     */
    View homeButtons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logo);
        statusText = findViewById(R.id.statusText);
        homeButtons = findViewById(R.id.homeButtons);
        opens(R.id.gameButton, MainActivity.class);
        opens(R.id.claimButton, ClaimActivity.class);
        opens(R.id.claimMoneyButton, ClaimMoneyActivity.class);
        opens(R.id.promoCodeButton, PromotionalCodeActivity.class);
        opens(R.id.referralsButton, ReferalActivity.class);
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // Without a Firebase user there is no e-mail to send, so sign-in is not attempted.
        if (firebaseUser == null) {
            statusText.setText("Not signed in");
        } else {
            statusText.setText("Signing in " + firebaseUser.getEmail());
            // The network request must stay off the main thread, so the e-mail is handed to an
            // AsyncTask.
            new SignInTask().execute(firebaseUser.getEmail());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from a screen once this one signed in: the points may have changed.
        if (homeButtons.getVisibility() == View.VISIBLE) {
            showAccount();
        }
    }

    /**
     * Each click starts the given screen with an explicit intent that carries no extras.
     */
    private void opens(int buttonId, final Class<?> screen) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LogoActivity.this, screen));
            }
        });
    }

    private void showAccount() {
        // Points are read through the session instance, meaning UserData.getAllPoints, not
        // UserData.getPoints.
        statusText.setText(UserSession.getUser().getUserName() + ": " + UserSession.getInstance().getPoints() + " Points");
        homeButtons.setVisibility(View.VISIBLE);
    }

    public class SignInTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... emails) {
            try {
                ApiClient userApi = new ApiClient();
                // emails[0] is the e-mail passed to execute; it is sent as the userName form
                // field.
                userApi.setUserName(emails[0]);
                JSONObject data = userApi.requestJson(AppConfig.getUserUrl(), LogoActivity.this);
                // requestJson returns null for an empty reply, which is treated here as an unknown
                // account.
                if (data == null) {
                    return "No account for " + emails[0];
                }
                UserData account = new UserData();
                account.setCode(data.getString("code"));
                // Numeric fields arrive as strings and are parsed: "42" gives 42, while a
                // non-number throws NumberFormatException into the catch.
                account.setUserId(Integer.parseInt(data.getString("userId")));
                account.setEmail(data.getString("email"));
                account.setWithdrawalEmail(data.getString("withdrawalEmail"));
                // The lvl key is stored as the level name, which UserData.getWithdrawals later
                // parses as a number.
                account.setLevelName(data.getString("lvl"));
                account.setLanguage(data.getString("language"));
                account.setCountry(data.getString("country"));
                account.setAllPoints(Integer.parseInt(data.getString("allPoints")));
                account.setUserStateId(Integer.parseInt(data.getString("userStateId")));
                account.setUserState(Integer.parseInt(data.getString("userStateId")));
                account.setAllGivePoints(Integer.parseInt(data.getString("allGivePoints")));
                account.setReferralVar1(Integer.parseInt(data.getString("referalVar1")));
                account.setReferralVar2(Integer.parseInt(data.getString("referalVar2")));
                account.setWait(Integer.parseInt(data.getString("wait")));
                // signIn reads more keys from the same reply (token, links, claim and ad settings,
                // gameId, accountAge, referrerId), so it can still throw after account is
                // complete.
                UserSession.signIn(account, data);
                // onPostExecute recognises success only by this exact string.
                return "OK";
            } catch (Exception e) {
                return "ERR: " + e;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread, so updating views here is allowed.
            if (result.equals("OK")) {
                showAccount();
                // A new account is asked for a referral code before the game.
                Intent next = new Intent(LogoActivity.this, MainActivity.class);
                // With accountAge "4" and referrerId "0" in the reply this is true, and the
                // referral screen opens with SHOWINPUTREFERAL set; with referrerId "9" the game
                // opens instead.
                if (UserSession.getInstance().isNewAccount()) {
                    next = new Intent(LogoActivity.this, ReferalActivity.class).putExtra("SHOWINPUTREFERAL", true);
                }
                // This activity is not finished, so returning from the next screen lands back here
                // and onResume refreshes the points.
                startActivity(next);
            } else {
                // Shows the failure text, either "No account for" plus the e-mail or "ERR: " plus
                // the exception.
                statusText.setText(result);
            }
        }
    }
}
