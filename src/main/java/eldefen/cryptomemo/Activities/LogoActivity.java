package eldefen.cryptomemo.Activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import data.UserSession;
import models.UserData;
import network.ApiClient;
import network.AppConfig;

import org.json.JSONObject;

public class LogoActivity extends AppCompatActivity {
    TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        statusText = new TextView(this);
        setContentView(statusText);
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null) {
            statusText.setText("Not signed in");
        } else {
            statusText.setText("Signing in " + firebaseUser.getEmail());
            new SignInTask().execute(firebaseUser.getEmail());
        }
    }

    public class SignInTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... emails) {
            try {
                ApiClient userApi = new ApiClient();
                userApi.setUserName(emails[0]);
                JSONObject data = userApi.requestJson(AppConfig.getUserUrl(), LogoActivity.this);
                if (data == null) {
                    return "No account for " + emails[0];
                }
                UserData account = new UserData();
                account.setCode(data.getString("code"));
                account.setUserId(Integer.parseInt(data.getString("userId")));
                account.setEmail(data.getString("email"));
                account.setWithdrawalEmail(data.getString("withdrawalEmail"));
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
                UserSession.signIn(account, data);
                return "OK";
            } catch (Exception e) {
                return "ERR: " + e;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.equals("OK")) {
                startActivity(new Intent(LogoActivity.this, MainActivity.class));
                finish();
            } else {
                statusText.setText(result);
            }
        }
    }
}
