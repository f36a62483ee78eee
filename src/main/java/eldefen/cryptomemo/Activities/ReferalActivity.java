/*
 * Runs the referral screen: it shows the user's own code and points, lists the users this account
 * referred, and may let the user enter another user's code once. Submitting a code starts
 * VerifyReferralTask, which looks the code up and stores the referrer's id and email in static
 * fields. On success it chains SubmitReferralTask, which fetches a string from the key endpoint,
 * encrypts it with a random IV and posts it with the code and referrer id. LoadReferralsTask runs
 * from onCreate to fill the list. The shared loadingLayout is shown before each request and hidden
 * on each completion path, while showInputReferral and codeEntered decide how leaving the screen
 * behaves.
 */
package eldefen.cryptomemo.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import adapter.ReferralAdapter;

import eldefen.cryptomemo.R;

import network.ApiClient;
import network.AppConfig;

import com.safedk.android.utils.Logger;

import data.Preferences;
import data.UserSession;
import data.ReferralItem;

import messages.DialogStrings;

import utils.AppUtils;

import java.security.SecureRandom;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReferalActivity extends AppCompatActivity {

    public Context context;
    public Activity activity;
    RelativeLayout loadingLayout;
    AlertDialog errorDialog;
    RelativeLayout referralInputLayout;
    RelativeLayout referredLayout;
    RelativeLayout shareLayout;
    TextView myCodeText;
    EditText codeInput;
    Button submitButton;
    Button skipButton;
    /**
     * Each of these three clients is replaced by a fresh ApiClient in its task's onPreExecute, so
     * these first instances are never the ones a request goes through.
     */
    ApiClient userClient = new ApiClient();
    ApiClient submitClient = new ApiClient();
    ApiClient referralsClient = new ApiClient();
    /**
     * Static, so all instances share these three values: the submit handler writes referralCode,
     * VerifyReferralTask writes the referrer id and email, and SubmitReferralTask reads all three.
     */
    static String referralCode;
    static String referrerId;
    static String referrerEmail;
    ListView referralList;
    TextView pointsText;
    /**
     * Filled from the SHOWINPUTREFERAL extra; when true, leaving goes to MainActivity instead of
     * returning to the previous screen.
     */
    boolean showInputReferral = false;
    /**
     * Becomes true only after the server answers OK to the submit request; it turns off the leave
     * confirmation.
     */
    boolean codeEntered = false;
    ArrayList<ReferralItem> referrals = new ArrayList<>();

    /**
     * Hides the spinner, cancels any error dialog still showing so only one is on screen, and
     * appends the code to the message, for example "(2)" when the submit handler finds no
     * connection. Retry does not repeat the failed request: it rechecks connectivity, reopening
     * this dialog with code 2 or opening the VPN dialog, and otherwise just closes. Exit finishes
     * the activity.
     */
    public void showErrorDialog(int code) {
        loadingLayout.setVisibility(View.GONE);
        try {
            // Any failure while cancelling is ignored so the new dialog is still built.
            if (errorDialog != null) {
                if (errorDialog.isShowing()) {
                    errorDialog.cancel();
                }
            }
        } catch (Exception e) {
        }
        errorDialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(DialogStrings.connectionTitle)
                .setMessage(DialogStrings.connectionMessage+" ("+code+")")
                .setNegativeButton(DialogStrings.retryButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!AppUtils.isOnline(context)) {
                            showErrorDialog(2);
                        } else {
                            if (AppUtils.isVpnActive(context)) {
                                showVpnDialog();
                            }
                        }
                    }

                })
                .setPositiveButton(DialogStrings.exitButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Same retry logic as showErrorDialog, but it reports code 3 when offline. This dialog is not
     * kept in errorDialog, so showErrorDialog never cancels it.
     */
    public void showVpnDialog() {
        loadingLayout.setVisibility(View.GONE);
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("VPN")
                .setMessage(DialogStrings.vpnMessage)
                .setNegativeButton(DialogStrings.retryButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!AppUtils.isOnline(context)) {
                            showErrorDialog(3);
                        } else {
                            if (AppUtils.isVpnActive(context)) {
                                showVpnDialog();
                            }
                        }
                    }

                })
                .setPositiveButton(DialogStrings.exitButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Three cases. If input was requested and no code was accepted, the user must confirm before
     * going to MainActivity. If input was requested and a code was accepted, it goes straight to
     * MainActivity. Otherwise it reapplies the screen setting and does a normal back. The "PUT
     * REFERAL" button has an empty handler, so it only closes the dialog and keeps the user here.
     */
    @Override
    public void onBackPressed() {
        if (showInputReferral && !codeEntered) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("")
                    .setMessage("Are you sure you don't want to put a referral code? You won't have another chance to put it on.")
                    .setNegativeButton("EXIT", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            logAndStartActivity(ReferalActivity.this, new Intent(ReferalActivity.this, MainActivity.class));
                            finish();
                        }

                    })
                    .setPositiveButton("PUT REFERAL", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setCancelable(false)
                    .show();
        } else if(showInputReferral) {
            logAndStartActivity(ReferalActivity.this, new Intent(ReferalActivity.this, MainActivity.class));
            finish();
        } else {
            AppUtils.applyScreenSetting(context, activity, false);
            super.onBackPressed();
        }
    }

    /**
     * Builds the views, wires the skip, submit and share actions, and starts loading the referral
     * list. The input panel's final visibility depends on three checks made in order.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        context = ReferalActivity.this;
        activity = ReferalActivity.this;
        AppUtils.initActivity(ReferalActivity.this);
        // Any stored ifScreenOn value other than "1", or any exception while reading it, leads to
        // applyScreenSetting with false. A second failure inside that call is ignored.
        try {
            String screenOn = Preferences.getString(context, UserSession.getInstance().getShareLink(), R.string.ifScreenOn);
            if (!screenOn.equals("1")) {
                AppUtils.applyScreenSetting(context, activity, false);
            }
        } catch (Exception e) {
            try {
                AppUtils.applyScreenSetting(context, activity, false);
            } catch (Exception ee) {
            }
        }
        setContentView(R.layout.activity_referal);
        loadingLayout = findViewById(R.id.loadingLayout);
        referralInputLayout = findViewById(R.id.referalInput);
        // Hidden by default. It is shown below if the extra asks for it or the account is new, and
        // hidden again if the user already has a referrer, so an existing referrer overrides both.
        referralInputLayout.setVisibility(View.GONE);
        referredLayout = findViewById(R.id.referredLayout);
        shareLayout = findViewById(R.id.shareLayout);
        try {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // getBoolean yields false when the extra is absent.
                showInputReferral = bundle.getBoolean("SHOWINPUTREFERAL");
            }
        } catch (Exception e) {
        }
        if(showInputReferral || UserSession.getInstance().isNewAccount()) {
            referralInputLayout.setVisibility(View.VISIBLE);
        }
        myCodeText = findViewById(R.id.myCodeText);
        myCodeText.setText(UserSession.getInstance().getReferralCode());
        codeInput = findViewById(R.id.editCode);
        submitButton = findViewById(R.id.submitButton);
        skipButton = findViewById(R.id.skipButton);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors onBackPressed, except that the last branch finishes the activity instead
                // of calling super.onBackPressed.
                if (showInputReferral && !codeEntered) {
                    new AlertDialog.Builder(ReferalActivity.this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle("")
                            .setMessage("Are you sure you don't want to put a referral code? You won't have another chance to put it on.")
                            .setNegativeButton("EXIT", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    logAndStartActivity(ReferalActivity.this, new Intent(ReferalActivity.this, MainActivity.class));
                                    finish();
                                }

                            })
                            .setPositiveButton("PUT REFERAL", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setCancelable(false)
                            .show();
                } else if(showInputReferral) {
                    logAndStartActivity(ReferalActivity.this, new Intent(ReferalActivity.this, MainActivity.class));
                    finish();
                } else {
                    AppUtils.applyScreenSetting(context, activity, false);
                    finish();
                }
            }
        });
        // A referrer id above zero means a code was already accepted, so the read-only referred
        // panel replaces the input.
        if(UserSession.getInstance().getReferrerId() > 0) {
            referralInputLayout.setVisibility(View.GONE);
            referredLayout.setVisibility(View.VISIBLE);
        }
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code is trimmed and upper-cased before the checks, so " ab12 " becomes
                // "AB12" and is rejected when the user's own code is "AB12". The checks run in
                // order: empty, own code, offline (error dialog 2), VPN active, then verification.
                referralCode = codeInput.getText().toString().trim().toUpperCase();
                if (referralCode.equals("") || referralCode.isEmpty()) {
                    AppUtils.showToast(context, "Code cannot be empty");
                } else if(referralCode.equals(UserSession.getInstance().getReferralCode())) {
                    AppUtils.showToast(context, "You can not refer to yourself");
                } else if (!AppUtils.isOnline(context)) {
                    showErrorDialog(2);
                } else {
                    if (AppUtils.isVpnActive(context)) {
                        showVpnDialog();
                    } else {
                        loadingLayout.setVisibility(View.VISIBLE);
                        // Only verification starts here; VerifyReferralTask starts
                        // SubmitReferralTask itself on success, and that second task hides the
                        // spinner.
                        new VerifyReferralTask().execute();
                    }
                }

            }
        });
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The shared text joins the static share link and the user's own referral code.
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Download CryptMemo From PlayStore and Earn Free BITCOINS. " + UserSession.getShareLink() + " My Referal Code is: " + UserSession.getInstance().getReferralCode());
                logAndStartActivity(ReferalActivity.this, Intent.createChooser(sendIntent, "Share..."));
            }
        });
        referralList = findViewById(R.id.referrals);
        pointsText = findViewById(R.id.points);
        pointsText.setText(UserSession.getInstance().getPoints() + " Points");
        // The spinner stays up until LoadReferralsTask's onPostExecute runs.
        loadingLayout.setVisibility(View.VISIBLE);
        new LoadReferralsTask().execute();

    }

    /**
     * Fetches this user's referrals and returns a status string: "OK" after parsing, "VACIO" when
     * the response is null or prints as empty, and "ERR" on any exception, including a reply with
     * no "array" key. Each element is parsed on its own, so a malformed element is skipped and the
     * rest are kept. Items are appended to the shared referrals list.
     */
    public class LoadReferralsTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... paramas) {
            JSONObject response = null;
            try {
                response = referralsClient.requestJson(AppConfig.getReferralsUrl(), context);
                if (response != null && !response.toString().equals("")) {
                    JSONArray data = response.getJSONArray("array");
                    for (int i = 0; i < data.length(); i++) {
                        try {
                            ReferralItem referral = new ReferralItem();
                            referral.email = data.getJSONObject(i).getString("myEmail");
                            referral.withdrawals = data.getJSONObject(i).getString("numberW");
                            referrals.add(referral);
                        } catch (Exception e) {
                        }
                    }
                    return "OK";
                } else {
                    return "VACIO";
                }
            } catch (Exception e) {
                return "ERR";
            }
        }

        @Override
        protected void onPostExecute(String value) {
            // "ERR" shows the generic connection error. "VACIO" sets no adapter and shows no
            // message, so the list stays empty.
            if (value.equals("ERR")) {
                AppUtils.showConnectionError(context);
                loadingLayout.setVisibility(View.GONE);
            } else {
                if (value.trim().toUpperCase().equals("OK")) {
                    ReferralAdapter adapter = new ReferralAdapter(activity, referrals);
                    referralList.setAdapter(adapter);
                }
            }
            // Runs on every path, so the spinner is hidden even when the reply was empty.
            loadingLayout.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread before doInBackground, so each run sends the
            // current user id on a new client.
            referralsClient = new ApiClient();
            referralsClient.setUserId("" + UserSession.getInstance().getUserId());
        }

    }

    /**
     * Works in two guarded steps, each returning "ERR" if it throws. First it builds the encrypted
     * key value and attaches it to submitClient. Then it posts the referral and returns the server
     * text, tagged "ERR1: " when it contains "Err".
     */
    public class SubmitReferralTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... paramas) {
            String value;
            try {

                ApiClient client = new ApiClient();
                // This request uses its own new client with no user id or token set.
                String data = client.requestString(AppConfig.getKeyUrl(), context);

                // Encrypt the data with a random IV and send IV + ciphertext
                String key = context.getString(R.string.key);
                String typeEncrypt = context.getString(R.string.type1);
                String transformation = context.getString(R.string.type2);
                SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), typeEncrypt);
                Cipher cipher = Cipher.getInstance(transformation);
                // The IV is as long as the cipher's block, so a 16-byte block gives a
                // 32-hex-character prefix in the final string.
                byte[] iv = new byte[cipher.getBlockSize()];
                SecureRandom randomSecureRandom = new SecureRandom();
                randomSecureRandom.nextBytes(iv);
                IvParameterSpec ivParams = new IvParameterSpec(iv);
                cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParams);
                // The fetched text goes through AppUtils.padText before encryption, and getBytes
                // uses the platform default charset.
                byte[] encrypted = cipher.doFinal(AppUtils.padText(data).getBytes());
                // The IV's hex comes first and the ciphertext's hex follows with no separator, so
                // a reader splits the string at twice the block size in characters.
                String finalDataString = AppUtils.toHex(ivParams.getIV()) + AppUtils.toHex(encrypted);
                // submitClient already holds the user id, session token, code and referrer id set
                // in onPreExecute; this adds the encrypted key before the submit request.
                submitClient.setEncryptedKey(finalDataString);
            } catch (Exception e) {
                return "ERR";
            }

            try {
                value = submitClient.requestString(AppConfig.getSubmitReferralUrl(), context);
            } catch (Exception e) {
                return "ERR";
            }
            try {
                // For example, a reply "Err code" becomes "ERR1: Err code", which onPostExecute
                // shows as a toast instead of the generic connection error.
                if (value.contains("Err")) {
                    value = "ERR1: " + value;
                }
            } catch (Exception e) {
            }

            return value;
        }

        @Override
        protected void onPostExecute(String value) {
            // An ERR1 reply shows the server text only.
            if (value.contains("ERR1")) {
                AppUtils.showToast(context, value);
                loadingLayout.setVisibility(View.GONE);
            }
            // "ERR" comes back only when the key step or the submit request threw.
            else if (value.equals("ERR")) {
                AppUtils.showConnectionError(context);
                loadingLayout.setVisibility(View.GONE);
            } else {
                // Trimmed, case-insensitive "OK" stores the referrer saved by VerifyReferralTask
                // in the session, parsing its id as an int. It then sets codeEntered so leaving no
                // longer asks, and swaps the input panel for the referred panel. Any other text
                // shows the connection error.
                if (value.trim().toUpperCase().equals("OK")) {
                    UserSession.getInstance().setReferrerId(Integer.parseInt(referrerId));
                    UserSession.getInstance().setReferrerEmail(referrerEmail);
                    AppUtils.showToast(context, "Code entered correctly");
                    codeEntered = true;
                    AppUtils.hideKeyboard(activity);
                    loadingLayout.setVisibility(View.GONE);
                    referralInputLayout.setVisibility(View.GONE);
                    referredLayout.setVisibility(View.VISIBLE);
                } else {
                    AppUtils.showConnectionError(context);
                    loadingLayout.setVisibility(View.GONE);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // Builds a fresh client on each run so that credentials from an earlier attempt are
            // not reused.
            submitClient = new ApiClient();
            submitClient.setUserId("" + UserSession.getInstance().getUserId());
            submitClient.setSessionToken("" + UserSession.getInstance().getSessionToken());
            submitClient.setReferralCode(referralCode);
            submitClient.setReferrerId(referrerId);
        }

    }

    /**
     * Looks up the entered code. It returns "OK" after storing the referrer's "userId" and "email"
     * in the static fields, "NOEXISTE" when the response is null or prints as empty, and "ERR" on
     * any exception. A reply missing either key therefore counts as "ERR", not "NOEXISTE".
     */
    public class VerifyReferralTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... paramas) {
            JSONObject response = null;
            try {
                response = userClient.requestJson(AppConfig.getCheckCodeUrl(), context);
                if (response != null && !response.toString().equals("")) {
                    referrerId = response.getString("userId");
                    referrerEmail = response.getString("email");
                    return "OK";
                } else {
                    return "NOEXISTE";
                }
            } catch (Exception e) {
                return "ERR";
            }
        }

        @Override
        protected void onPostExecute(String value) {
            if (value.equals("ERR")) {
                AppUtils.showConnectionError(context);
                loadingLayout.setVisibility(View.GONE);
            } else {
                if (value.trim().toUpperCase().equals("OK")) {
                    // The spinner stays visible here because SubmitReferralTask's onPostExecute
                    // hides it on each of its paths.
                    new SubmitReferralTask().execute();
                } else {
                    if(value.equals("NOEXISTE")) {
                        AppUtils.showToast(context, "The code entered does not exist");
                        loadingLayout.setVisibility(View.GONE);
                    } else {
                        AppUtils.showConnectionError(context);
                        loadingLayout.setVisibility(View.GONE);
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // The lookup client carries only the referral code, with no user id or token.
            userClient = new ApiClient();
            userClient.setReferralCode(referralCode);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Writes a fixed debug log line and then starts the intent. A null intent is skipped without
     * starting anything.
     */
    public static void logAndStartActivity(Activity activity, Intent intent)
    {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

}
