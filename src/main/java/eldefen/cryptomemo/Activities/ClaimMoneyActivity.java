/*
 * Runs the screen where a user picks a wallet and a coin, manages the withdrawal email for that
 * wallet through a code sent by email, and then requests a claim of their points. On creation,
 * WalletLoadTask fills the wallet spinner and CryptoLoadTask fills the coin list; picking a wallet
 * rebuilds the coin tiles through refreshCoinList, and tapping a tile sets selectedCoin. A
 * confirmed claim runs startClaim, then ClaimTimeCheckTask, UserDataLoadTask and SubmitClaimTask
 * in that order, each starting the next from its onPostExecute; onClaimSuccess ends the chain.
 * Every network task first sends a wrapped key, and the static selectedWallet and withdrawalEmail
 * fields are shared by the listeners and tasks.
 */
package eldefen.cryptomemo.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import eldefen.cryptomemo.R;

import network.ApiClient;
import network.AppConfig;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import utils.AppUtils;

import models.CoinItem;
import data.UserSession;
import models.WalletItem;
import models.UserData;

import messages.DialogStrings;

import java.io.InputStream;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClaimMoneyActivity extends AppCompatActivity {

    Activity activity;
    Context context;
    /**
     * Rebuilt in onPreExecute of both email tasks, so each email request starts from a client
     * holding only that request's fields.
     */
    ApiClient emailApi = new ApiClient();
    /**
     * Replaced in SubmitClaimTask.onPreExecute with a client carrying the user, wallet, coin and
     * withdrawal number.
     */
    ApiClient claimApi = new ApiClient();
    ApiClient spareApi = new ApiClient();
    RatingBar ratingBar;
    Button claimButton, saveEmailButton, cancelEmailButton, cancelCodeButton, confirmCodeButton;
    EditText emailInput, codeInput;
    public RelativeLayout loadingLayout, ratingLayout;
    Spinner walletSpinner;
    RelativeLayout emailLayout, codeLayout;
    Button selectWalletButton;
    TextView walletInfoText;
    /**
     * Holds the wallet name shown in the spinner, not its walletId; "" means no wallet is chosen.
     * Being static, it is shared by every instance of this activity for as long as the class stays
     * loaded.
     */
    private static String selectedWallet = "";
    /**
     * The withdrawal email of the selected wallet, or "" when it has none; the claim button
     * refuses to continue while it is empty.
     */
    private static String withdrawalEmail = "";
    /**
     * The email being proposed and the code typed to confirm it, kept between the request task and
     * the confirm task.
     */
    private String pendingEmail, pendingCode;
    TextView emailLabel, estimateText, estimateLabel;
    LinearLayout coinContainer;
    ApiClient userApi = new ApiClient();
    /**
     * Filled by WalletLoadTask; getEmailForWallet, getWalletIdFor and the email confirm task
     * search it by name.
     */
    public ArrayList<WalletItem> wallets = new ArrayList<>();
    /**
     * Used by both ClaimTimeCheckTask and WalletLoadTask, each of which replaces it with a fresh
     * client in its own onPreExecute.
     */
    ApiClient walletApi = new ApiClient();
    /**
     * Filled by CryptoLoadTask on its background thread; each entry later records the tile view
     * built for it so tile clicks can find it.
     */
    ArrayList<CoinItem> coins = new ArrayList<>();
    ApiClient coinApi = new ApiClient();
    AlertDialog errorDialog;
    /**
     * The cryptoShort of the last tapped coin tile; "" until a tile is tapped, and the claim
     * button refuses to continue while it is empty.
     */
    private String selectedCoin = "";

    /**
     * True only when the coin's flag for the selected wallet's walletId equals 1. For example,
     * with a selected wallet whose id is "Wallet3", a coin with wallet3 == 1 is available and one
     * with wallet3 == 0 is not. An unknown or empty id matches no case and gives false.
     */
    public boolean isCoinAvailable(CoinItem coin) {
        switch (getWalletIdFor(selectedWallet)) {
            case "Wallet1":
                if (coin.wallet1 == 1)
                    return true;
                break;
            case "Wallet2":
                if (coin.wallet2 == 1)
                    return true;
                break;
            case "Wallet3":
                if (coin.wallet3 == 1)
                    return true;
                break;
            case "Wallet4":
                if (coin.wallet4 == 1)
                    return true;
                break;
            case "Wallet5":
                if (coin.wallet5 == 1)
                    return true;
                break;
        }
        return false;
    }

    public void startClaim() {
        // The claim switch is compared as text, so only the exact string "true" lets a claim
        // start.
        if (UserSession.getClaimEnabled().equals("true")) {
            // Any state other than 1 stops the claim with an account-disabled message.
            if (UserSession.getUser().getUserState() != 1) {
                AppUtils.showMessage(context, "Your account has been disabled. Please contact us: support@mail.example");
            } else {
                // Claimable points are allPoints plus points minus 55; for example, allPoints 100
                // and points 40 give 85, which passes this positive check.
                if (UserSession.getUser().getAllPoints() + (UserSession.getUser().getPoints() - 55) > 0) {
                    int minPoints = 0;
                    try {
                        // If the minimum is missing or not numeric, minPoints stays 0 and only a
                        // positive balance is required.
                        minPoints = Integer.parseInt(UserSession.getMinClaimPoints());
                    } catch (Exception ex) {
                    }
                    // With a minimum of 500 and the 85 points above, this fails and the user is
                    // told the minimum; with a minimum of 50 it passes.
                    if (UserSession.getUser().getAllPoints() + (UserSession.getUser().getPoints() - 55) >= minPoints) {
                        // Network and VPN are checked again here even though the confirm dialog
                        // already checked them, because startClaim can be reached after state
                        // has changed.
                        if (!AppUtils.isOnline(context)) {
                            showErrorDialog(1);
                            return;
                        }
                        if (AppUtils.isVpnActive(context)) {
                            showVpnDialog();
                            return;
                        }
                        // The overlay stays up until a task further along the chain hides it on
                        // its way out.
                        loadingLayout.setVisibility(View.VISIBLE);
                        new ClaimTimeCheckTask().execute();
                    } else {
                        AppUtils.showMessage(context, "You must have at least " + minPoints + " Points");
                    }
                } else {
                    AppUtils.showMessage(context, "You Have 0 Points");
                }
            }
        } else {
            AppUtils.showMessage(context, DialogStrings.claimDisabled);
        }
    }

    /**
     * First step of an email change: sends the proposed email with the user id and the selected
     * wallet's id, and on an "OK" reply reveals the code entry layout.
     */
    public class EmailCodeRequestTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            loadingLayout.setVisibility(View.VISIBLE);
            emailApi = new ApiClient();
            emailApi.setUserId("" + UserSession.getUser().getUserId());
            emailApi.setEmail(pendingEmail);
            // The server receives the walletId found from the wallet name, not the name itself.
            emailApi.setWallet(getWalletIdFor(selectedWallet));
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // The text fetched from the key URL is re-encoded and encrypted with a fresh
                // random IV the size of the cipher block. The value sent is the encoded IV
                // followed directly by the encoded ciphertext, so the receiver must split the IV
                // off by its encoded length. Key bytes come from the ivKey resource in the
                // platform default charset, and the cipher settings come from string resources.
                // Any failure here ends the task as "ERR" before the request below is sent.
                ApiClient client = new ApiClient();
                String keyResponse = client.requestString(AppConfig.getKeyUrl(), context);
                String ivKey = context.getString(R.string.ivKey);
                String algorithm = context.getString(R.string.algorithm);
                String protocol = context.getString(R.string.protocol);
                SecretKey secretKey = new SecretKeySpec(ivKey.getBytes(), algorithm);
                Cipher cipher = Cipher.getInstance(protocol);
                byte[] iv = new byte[cipher.getBlockSize()];
                SecureRandom secureRandom = new SecureRandom();
                secureRandom.nextBytes(iv);
                IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
                keyResponse = AppUtils.padText(keyResponse);
                byte[] cipherText = cipher.doFinal(keyResponse.getBytes());
                keyResponse = AppUtils.toHex(ivParameterSpec.getIV()) + AppUtils.toHex(cipherText);
                emailApi.setEncryptedKey(keyResponse);
            } catch (Exception ex) {
                return "ERR";
            }
            try {
                String url = AppConfig.getEmailCodeUrl();
                // The reply text is returned as is and read by onPostExecute below.
                return emailApi.requestString(url, context);
            } catch (Exception ex) {
                Log.e("CLAIMLOG", "ERROR32: " + ex.getMessage());
                return "ERR";
            }
        }

        @Override
        protected void onPostExecute(final String result) {
            Log.e("CLAIMLOG", "Result32: " + result);
            if (result.equals("OK")) {
                codeLayout.setVisibility(View.VISIBLE);
            } else {
                if (result.equals("ALREADY")) {
                    AppUtils.showMessage(context, "This email is already taken.");
                } else {
                    if (result.contains("TIME")) {
                        // The text after the first dash is shown, so "TIME-Try later" shows "Try
                        // later".
                        String timeText = result.split("-")[1];
                        AppUtils.showMessage(context, timeText);
                    } else {
                        if (result.contains("MESSAGE")) {
                            // With "MESSAGE-Body-Title" the dialog gets "Body" as message and
                            // "Title" for both of the last two arguments; with only "MESSAGE-Body"
                            // a plain message shows "Body".
                            String messageText = result.split("-")[1];
                            if (result.split("-").length >= 3) {
                                String titleText = result.split("-")[2];
                                AppUtils.showMessageDialog(activity, context, messageText, titleText, titleText);
                            } else {
                                AppUtils.showMessage(context, messageText);
                            }
                        } else {
                            AppUtils.showErrorCode(context, 32);
                        }
                    }
                }
            }
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Second step of an email change: sends the email, the typed code and the wallet id, and on
     * "OK" stores the new email locally for the selected wallet.
     */
    public class EmailChangeConfirmTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            loadingLayout.setVisibility(View.VISIBLE);
            emailApi = new ApiClient();
            emailApi.setUserId("" + UserSession.getUser().getUserId());
            emailApi.setEmail(pendingEmail);
            emailApi.setVerificationCode(pendingCode);
            emailApi.setWallet(getWalletIdFor(selectedWallet));
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // Same key-wrapping step as in EmailCodeRequestTask. A failure ends the task as
                // "ERR" before the confirm request goes out.
                ApiClient client = new ApiClient();
                String keyResponse = client.requestString(AppConfig.getKeyUrl(), context);
                String ivKey = context.getString(R.string.ivKey);
                String algorithm = context.getString(R.string.algorithm);
                String protocol = context.getString(R.string.protocol);
                SecretKey secretKey = new SecretKeySpec(ivKey.getBytes(), algorithm);
                Cipher cipher = Cipher.getInstance(protocol);
                byte[] iv = new byte[cipher.getBlockSize()];
                SecureRandom secureRandom = new SecureRandom();
                secureRandom.nextBytes(iv);
                IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
                keyResponse = AppUtils.padText(keyResponse);
                byte[] cipherText = cipher.doFinal(keyResponse.getBytes());
                keyResponse = AppUtils.toHex(ivParameterSpec.getIV()) + AppUtils.toHex(cipherText);
                emailApi.setEncryptedKey(keyResponse);
            } catch (Exception ex) {
                return "ERR";
            }
            try {
                // A different endpoint from the code request, carrying the verification code as
                // well.
                String url = AppConfig.getConfirmEmailUrl();
                return emailApi.requestString(url, context);
            } catch (Exception ex) {
                Log.e("CLAIMLOG", "ERROR32: " + ex.getMessage());
                return "ERR";
            }
        }

        @Override
        protected void onPostExecute(final String result) {
            Log.e("CLAIMLOG", "Result32: " + result);
            // On success both editing layouts close and the new email is copied into the wallet
            // list, the static withdrawalEmail and the session user, so later spinner selections
            // and claims use it.
            if (result.equals("OK")) {
                codeLayout.setVisibility(View.GONE);
                emailLayout.setVisibility(View.GONE);
                for (int i = 0; i < wallets.size(); i++) {
                    // Every wallet entry whose name matches gets the new email, not just the
                    // first.
                    if (wallets.get(i).name.equals(selectedWallet)) {
                        wallets.get(i).email = pendingEmail;
                        withdrawalEmail = pendingEmail;
                    }
                }
                emailInput.setText(pendingEmail);
                walletInfoText.setText(selectedWallet + " Associated With:\n" + withdrawalEmail);
                UserSession.getUser().setWithdrawalEmail(pendingEmail);
                // pendingEmail is cleared after use; the input field and label keep the new value.
                pendingEmail = "";
                AppUtils.showMessage(context, "Withdrawal Email modified successfully :D");
                codeInput.setText("");
            } else {
                // "DIFF" means the code did not match; any other non-OK reply shows error code 32.
                if (result.equals("DIFF")) {
                    AppUtils.showMessage(context, "The entered code is not correct. Please check your inbox and spam.");
                } else {
                    AppUtils.showErrorCode(context, 32);
                }
            }
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Runs after a claim is accepted: zeroes allPoints in the session, resets both referral values
     * from the var1 and var2 resources, and either asks for a rating or shows a sent message.
     */
    public void onClaimSuccess() {
        loadingLayout.setVisibility(View.VISIBLE);
        UserSession.getUser().setAllPoints(0);
        // Integer.parseInt throws if the resource text is not a whole number, and nothing here
        // catches it.
        UserSession.getUser().setReferralVar1(Integer.parseInt(context.getString(R.string.var1)));
        UserSession.getUser().setReferralVar2(Integer.parseInt(context.getString(R.string.var2)));
        // The rating dialog appears only when the session's withdrawal count is 0, 1, 2, 5, 10,
        // 15, 20, 25 or 30; any other count gets a plain message.
        if (UserSession.getUser().getWithdrawals() == 0 || UserSession.getUser().getWithdrawals() == 1 ||
                UserSession.getUser().getWithdrawals() == 2 || UserSession.getUser().getWithdrawals() == 5 ||
                UserSession.getUser().getWithdrawals() == 10 || UserSession.getUser().getWithdrawals() == 15 ||
                UserSession.getUser().getWithdrawals() == 20 || UserSession.getUser().getWithdrawals() == 25 ||
                UserSession.getUser().getWithdrawals() == 30) {
            showRatingDialog();
        } else {
            AppUtils.showMessage(context, "Good! Sent correctly, check your account and email");
        }
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Reloads the user from the server before a claim and replaces the session user with the
     * result, so SubmitClaimTask reads fresh values for id and code.
     */
    public class UserDataLoadTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            userApi = new ApiClient();
            userApi.setCode(UserSession.getUser().getCode());
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                String url = AppConfig.getUserUrl();
                // A null reply gives "NOEXISTE"; a missing key or a non-numeric number field
                // throws and gives "ERR".
                JSONObject data = userApi.requestJson(url, context);
                if (data == null) {
                    return "NOEXISTE";
                }
                if (data.toString().equals("")) {
                    return "NOEXISTE";
                }
                UserData account = new UserData();
                account.setCode(data.getString("code"));
                account.setUserId(Integer.parseInt(data.getString("userId")));
                account.setEmail(data.getString("email"));
                account.setLevelName(data.getString("lvl"));
                account.setWithdrawalEmail(data.getString("withdrawalEmail"));
                account.setLanguage(data.getString("language"));
                account.setCountry(data.getString("country"));
                account.setAllPoints(Integer.parseInt(data.getString("allPoints")));
                account.setUserStateId(Integer.parseInt(data.getString("userStateId")));
                // The same "userStateId" value sets both the state id and the state that
                // startClaim checks.
                account.setUserState(Integer.parseInt(data.getString("userStateId")));
                account.setAllGivePoints(Integer.parseInt(data.getString("allGivePoints")));
                account.setReferralVar1(Integer.parseInt(data.getString("referalVar1")));
                account.setReferralVar2(Integer.parseInt(data.getString("referalVar2")));
                account.setWait(Integer.parseInt(data.getString("wait")));
                // From here on UserSession.getUser returns this new object, so fields not set
                // above take the defaults of a fresh UserData.
                UserSession.setUser(account);
                return "EXISTE";
            } catch (Exception ex) {
                return "ERR";
            }
        }

        @Override
        protected void onPostExecute(final String result) {
            // "ERR" shows error code 4 and "NOEXISTE" shows code 5, each hiding the overlay; only
            // "EXISTE" moves on to the claim, leaving the overlay up for the next task.
            if (result.equals("ERR")) {
                AppUtils.showErrorCode(context, 4);
                loadingLayout.setVisibility(View.GONE);
                return;
            }
            if (result.equals("NOEXISTE")) {
                AppUtils.showErrorCode(context, 5);
                loadingLayout.setVisibility(View.GONE);
                return;
            }
            if (result.equals("EXISTE")) {
                new SubmitClaimTask().execute();
            }
        }
    }

    /**
     * Sends the claim itself and turns the server's reply into success, a shown message or an
     * error.
     */
    public class SubmitClaimTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            claimApi = new ApiClient();
            claimApi.setUserId("" + UserSession.getUser().getUserId());
            claimApi.setCode(UserSession.getUser().getCode());
            // The wallet is sent by its display name here, while the email tasks send its
            // walletId.
            claimApi.setWallet(selectedWallet);
            claimApi.setCoin(selectedCoin);
            // Sent as one more than the session's withdrawal count; a count of 4 is sent as "5".
            claimApi.setWithdrawalNumber("" + (UserSession.getUser().getWithdrawals() + 1));
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // Same key-wrapping step. A failure here ends the task before the claim
                // request.
                ApiClient client = new ApiClient();
                String keyResponse = client.requestString(AppConfig.getKeyUrl(), context);
                String ivKey = context.getString(R.string.ivKey);
                String algorithm = context.getString(R.string.algorithm);
                String protocol = context.getString(R.string.protocol);
                SecretKey secretKey = new SecretKeySpec(ivKey.getBytes(), algorithm);
                Cipher cipher = Cipher.getInstance(protocol);
                byte[] iv = new byte[cipher.getBlockSize()];
                SecureRandom secureRandom = new SecureRandom();
                secureRandom.nextBytes(iv);
                IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
                keyResponse = AppUtils.padText(keyResponse);
                byte[] cipherText = cipher.doFinal(keyResponse.getBytes());
                keyResponse = AppUtils.toHex(ivParameterSpec.getIV()) + AppUtils.toHex(cipherText);
                claimApi.setEncryptedKey(keyResponse);
            } catch (Exception ex) {
                // The exception text is appended so that onPostExecute, which looks for "ERR",
                // shows it to the user.
                return "ERR" + ex;
            }
            String result = "";
            try {
                String url = AppConfig.getClaimUrl();
                result = claimApi.requestString(url, context);
            } catch (Exception exc) {
                return "ERR" + exc;
            }
            try {
                // A reply containing "Err" is prefixed with "ERR: " so it is caught by the first
                // check in onPostExecute.
                if (result.contains("Err")) {
                    result = "ERR: " + result;
                }
            } catch (Exception ex) {
            }
            return result;
        }

        /**
         * Checks run in this order: anything containing "ERR" is shown as is; a trimmed,
         * upper-cased "OK" counts as success; anything containing "MSJ" is shown, and counts as
         * success too when it contains "MSJ SM:"; everything else is shown with a generic error
         * prefix.
         */
        @Override
        protected void onPostExecute(final String result) {
            if (result.contains("ERR")) {
                AppUtils.showMessage(context, result);
                loadingLayout.setVisibility(View.GONE);
                return;
            }
            if (result.trim().toUpperCase().equals("OK")) {
                onClaimSuccess();
                return;
            }
            if (result.trim().contains("MSJ")) {
                // onClaimSuccess runs first, so its dialog or message appears together with the
                // server's own message shown below.
                if (result.trim().contains("MSJ SM:")) {
                    onClaimSuccess();
                }
                AppUtils.showMessage(context, result.trim());
                loadingLayout.setVisibility(View.GONE);
                return;
            }
            AppUtils.showMessage(context, "An error has occurred, try again. ERROR: " + result);
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Asks the server when this device's last claim happened and, from the time since then, either
     * lets the claim continue to UserDataLoadTask or tells the user how long to wait.
     */
    public class ClaimTimeCheckTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            walletApi = new ApiClient();
            walletApi.setCode(UserSession.getUser().getCode());
            try {
                // When the platform returns its fixed placeholder address instead of the real one,
                // the address is taken from AppUtils.getMacAddress. Any failure here leaves the
                // address unset and the request still goes out.
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                String macAddress = wifiInfo.getMacAddress();
                if (macAddress.contains("02:00:00:00:00:00")) {
                    macAddress = AppUtils.getMacAddress();
                }
                walletApi.setMacAddress(macAddress);
            } catch (Exception ex) {
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // Same key-wrapping step. A failure here ends the task before the last-claim
                // lookup.
                ApiClient client = new ApiClient();
                String keyResponse = client.requestString(AppConfig.getKeyUrl(), context);
                String ivKey = context.getString(R.string.ivKey);
                String algorithm = context.getString(R.string.algorithm);
                String protocol = context.getString(R.string.protocol);
                SecretKey secretKey = new SecretKeySpec(ivKey.getBytes(), algorithm);
                Cipher cipher = Cipher.getInstance(protocol);
                byte[] iv = new byte[cipher.getBlockSize()];
                SecureRandom secureRandom = new SecureRandom();
                secureRandom.nextBytes(iv);
                IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
                keyResponse = AppUtils.padText(keyResponse);
                byte[] cipherText = cipher.doFinal(keyResponse.getBytes());
                keyResponse = AppUtils.toHex(ivParameterSpec.getIV()) + AppUtils.toHex(cipherText);
                walletApi.setEncryptedKey(keyResponse);
            } catch (Exception ex) {
                return "ERR";
            }
            try {
                String url = AppConfig.getLastClaimUrl();
                JSONObject data = walletApi.requestJson(url, context);
                // A reply with an "Err" key ends the task as "ERR1: " plus that text. Without the
                // key, or with a null reply, getString throws, the throw is ignored, and the
                // checks below run.
                try {
                    return "ERR1: " + data.getString("Err");
                } catch (Exception ignored) {
                }
                // No reply means no earlier claim is on record.
                if (data == null) {
                    return "VACIO";
                }
                if (data.toString().equals("")) {
                    return "VACIO";
                } else {
                    String last = data.getString("fecha");
                    String actual = data.getString("fechaActual");
                    // The server's current time comes first, so a later current time gives a
                    // positive elapsed value in milliseconds.
                    int elapsedMillis = millisBetween(actual, last);
                    Log.e("CLAIMLOG", "milis: " + elapsedMillis);
                    return elapsedMillis + "";
                }
            } catch (Exception ex) {
                return "ERR";
            }
        }

        /**
         * "ERR1" replies are shown as text, "ERR" shows error code 1, and "VACIO" skips the wait
         * check; any other result is the elapsed milliseconds.
         */
        @Override
        protected void onPostExecute(final String result) {
            if (result.contains("ERR1")) {
                AppUtils.showMessage(context, result);
                loadingLayout.setVisibility(View.GONE);
                return;
            }
            if (result.equals("ERR")) {
                AppUtils.showErrorCode(context, 1);
                loadingLayout.setVisibility(View.GONE);
                return;
            }
            if (result.equals("VACIO")) {
                // No earlier claim: the wait is reset and the chain moves on to reloading the
                // user.
                UserSession.setClaimWait("0");
                new UserDataLoadTask().execute();
                return;
            }
            try {
                int actualHoursBetween = Integer.parseInt(result);
                // Integer division turns milliseconds into whole hours, dropping the rest;
                // 5,400,000 ms becomes 1 hour.
                actualHoursBetween /= 3600000;
                // A non-numeric interval setting throws and shows error code 2 through the catch
                // below.
                int intervalHours = Integer.parseInt(UserSession.getClaimIntervalHours());
                if (actualHoursBetween >= intervalHours) {
                    UserSession.setClaimWait("0");
                    new UserDataLoadTask().execute();
                } else {
                    // Example with a 168-hour interval and 100 hours elapsed: 68 hours left, 2
                    // whole days, and (68 / 24 − 2) × 24 = 20 hours, so the message reads 7 days,
                    // 2 days and 20 hours. With 10 hours left, daysLeft is 0 and only the hours
                    // are shown.
                    int hoursLeft = intervalHours - actualHoursBetween;
                    int daysLeft = hoursLeft / 24;
                    float leftDaysOrHours = hoursLeft / 24.0f;
                    leftDaysOrHours = leftDaysOrHours - daysLeft;
                    leftDaysOrHours = leftDaysOrHours * 24;
                    if (daysLeft >= 1) {
                        AppUtils.showMessage(context, "To prevent SPAM. You can only request withdrawals every " + (intervalHours / 24) + " days. ( " + daysLeft + " days and " + Math.round(leftDaysOrHours) + " hours to Claim)");
                    } else {
                        AppUtils.showMessage(context, "To prevent SPAM. You can only request withdrawals every " + (intervalHours / 24) + " days. ( " + hoursLeft + " hours to Claim)");
                    }
                    loadingLayout.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                AppUtils.showErrorCode(context, 2);
                loadingLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Loads the list of coins with their per-wallet flags and icons into coins; tiles are built
     * from it later when a wallet is selected.
     */
    public class CryptoLoadTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            // Nothing in this method touches a view, which matters because onCreate starts this
            // task before any view has been looked up.
            coinApi = new ApiClient();
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // Same key-wrapping step. A failure here ends the task before the coin
                // list request.
                ApiClient client = new ApiClient();
                String keyResponse = client.requestString(AppConfig.getKeyUrl(), context);
                String ivKey = context.getString(R.string.ivKey);
                String algorithm = context.getString(R.string.algorithm);
                String protocol = context.getString(R.string.protocol);
                SecretKey secretKey = new SecretKeySpec(ivKey.getBytes(), algorithm);
                Cipher cipher = Cipher.getInstance(protocol);
                byte[] iv = new byte[cipher.getBlockSize()];
                SecureRandom secureRandom = new SecureRandom();
                secureRandom.nextBytes(iv);
                IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
                keyResponse = AppUtils.padText(keyResponse);
                byte[] cipherText = cipher.doFinal(keyResponse.getBytes());
                keyResponse = AppUtils.toHex(ivParameterSpec.getIV()) + AppUtils.toHex(cipherText);
                coinApi.setEncryptedKey(keyResponse);
            } catch (Exception ex) {
                return "ERR";
            }
            try {
                String url = AppConfig.getCryptosUrl();
                JSONObject data = coinApi.requestJson(url, context);
                try {
                    return "ERR1: " + data.getString("Err");
                } catch (Exception ignored) {
                }
                if (data == null) {
                    return "VACIO";
                }
                if (data.toString().equals("")) {
                    return "VACIO";
                } else {
                    JSONArray JCryptos = data.getJSONArray("array");
                    for (int i = 0; i < JCryptos.length(); i++) {
                        try {
                            // Each coin is parsed on its own, so one bad entry is skipped without
                            // stopping the rest.
                            CoinItem info = new CoinItem();
                            info.imageUrl = JCryptos.getJSONObject(i).getString("ImageUrl");
                            // The value is read and thrown away, but a missing "CryptoName" key
                            // still throws and drops the entry.
                            JCryptos.getJSONObject(i).getString("CryptoName");
                            info.cryptoShort = JCryptos.getJSONObject(i).getString("CryptoShort");
                            info.priceUsd = JCryptos.getJSONObject(i).getString("PriceUSD");
                            info.wallet1 = JCryptos.getJSONObject(i).getInt("Wallet1");
                            info.wallet2 = JCryptos.getJSONObject(i).getInt("Wallet2");
                            info.wallet3 = JCryptos.getJSONObject(i).getInt("Wallet3");
                            info.wallet4 = JCryptos.getJSONObject(i).getInt("Wallet4");
                            info.wallet5 = JCryptos.getJSONObject(i).getInt("Wallet5");
                            // Each icon is downloaded and decoded on this background thread; a
                            // failed download or decode drops the coin from the list.
                            InputStream imageStream = new ApiClient().openStream(info.imageUrl, context);
                            info.image = BitmapFactory.decodeStream(imageStream);
                            imageStream.close();
                            coins.add(info);
                        } catch (Exception ignored) {
                        }
                    }
                    // "OK" is returned even when every entry was skipped, so an empty coin list is
                    // not reported as an error.
                    return "OK";
                }
            } catch (Exception ex) {
                return "ERR";
            }
        }

        /**
         * Hides the overlay on every outcome. Since onCreate shows the same overlay while wallets
         * load, whichever of this task and WalletLoadTask finishes first hides it.
         */
        @Override
        protected void onPostExecute(final String result) {
            if (result.contains("ERR1")) {
                AppUtils.showMessage(context, result);
                loadingLayout.setVisibility(View.GONE);
                return;
            }
            if (result.equals("ERR")) {
                AppUtils.showErrorCode(context, 1);
                loadingLayout.setVisibility(View.GONE);
                return;
            }
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the user's wallets, each with its name, id and withdrawal email, and then fills the
     * spinner with "SELECT" followed by the wallet names.
     */
    public class WalletLoadTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            walletApi = new ApiClient();
            walletApi.setUserId("" + UserSession.getUser().getUserId());
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // Same key-wrapping step. A failure here ends the task before the wallet
                // list request.
                ApiClient client = new ApiClient();
                String keyResponse = client.requestString(AppConfig.getKeyUrl(), context);
                String ivKey = context.getString(R.string.ivKey);
                String algorithm = context.getString(R.string.algorithm);
                String protocol = context.getString(R.string.protocol);
                SecretKey secretKey = new SecretKeySpec(ivKey.getBytes(), algorithm);
                Cipher cipher = Cipher.getInstance(protocol);
                byte[] iv = new byte[cipher.getBlockSize()];
                SecureRandom secureRandom = new SecureRandom();
                secureRandom.nextBytes(iv);
                IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
                keyResponse = AppUtils.padText(keyResponse);
                byte[] cipherText = cipher.doFinal(keyResponse.getBytes());
                keyResponse = AppUtils.toHex(ivParameterSpec.getIV()) + AppUtils.toHex(cipherText);
                walletApi.setEncryptedKey(keyResponse);
            } catch (Exception ex) {
                return "ERR";
            }
            try {
                String url = AppConfig.getWalletsUrl();
                JSONObject data = walletApi.requestJson(url, context);
                try {
                    return "ERR1: " + data.getString("Err");
                } catch (Exception ignored) {
                }
                if (data == null) {
                    return "VACIO";
                }
                if (data.toString().equals("")) {
                    return "VACIO";
                } else {
                    // Entries are appended to wallets without clearing it first; one bad entry is
                    // skipped and the rest still load.
                    JSONArray JWallets = data.getJSONArray("array");
                    for (int i = 0; i < JWallets.length(); i++) {
                        try {
                            WalletItem info = new WalletItem();
                            info.email = JWallets.getJSONObject(i).getString("WalletEmail");
                            info.name = JWallets.getJSONObject(i).getString("Name");
                            info.walletId = JWallets.getJSONObject(i).getString("WalletId");
                            // These two values are read only to require that each entry has them
                            // as numbers; the entry is dropped if either is missing or not
                            // numeric.
                            JWallets.getJSONObject(i).getInt("NeedEmail");
                            JWallets.getJSONObject(i).getInt("NeedAddress");
                            wallets.add(info);
                        } catch (Exception ignored) {
                        }
                    }
                    return "OK";
                }
            } catch (Exception ex) {
                return "ERR";
            }
        }

        @Override
        protected void onPostExecute(final String result) {
            if (result.contains("ERR1")) {
                AppUtils.showMessage(context, result);
                loadingLayout.setVisibility(View.GONE);
                return;
            }
            if (result.equals("ERR")) {
                AppUtils.showErrorCode(context, 1);
                loadingLayout.setVisibility(View.GONE);
                return;
            }
            // Position 0 is always the "SELECT" placeholder, which the spinner listener treats as
            // no wallet chosen.
            ArrayList<String> spinnerArray = new ArrayList<>();
            spinnerArray.add("SELECT");
            for (int i = 0; i < wallets.size(); i++) {
                spinnerArray.add(wallets.get(i).name);
            }
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(context, R.layout.spinner_layout, spinnerArray);
            walletSpinner.setAdapter(spinnerArrayAdapter);
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Linear search by wallet name; with duplicate names the last match wins, and "" is returned
     * when none matches.
     */
    public String getEmailForWallet(String name) {
        String email = "";
        for (int i = 0; i < wallets.size(); i++) {
            if (wallets.get(i).name.equals(name)) {
                email = wallets.get(i).email;
            }
        }
        return email;
    }

    /**
     * Same search as getEmailForWallet, returning the walletId; "" when no wallet matches, which
     * isCoinAvailable treats as no coin available.
     */
    public String getWalletIdFor(String name) {
        String id = "";
        for (int i = 0; i < wallets.size(); i++) {
            if (wallets.get(i).name.equals(name)) {
                id = wallets.get(i).walletId;
            }
        }
        return id;
    }

    /**
     * Looks up the views and wires the listeners for the rating bar, the claim button, the wallet
     * picker, the email editor, the code editor and the spinner, then starts both loading tasks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        context = this;
        activity = this;
        AppUtils.initActivity(this);
        AppUtils.applyScreenSetting(context, activity, false);
        setContentView(R.layout.activity_claim);

        // Started before the views are looked up; its onPostExecute runs on the main thread only
        // after onCreate returns, so loadingLayout is set by then.
        new CryptoLoadTask().execute();

        loadingLayout = findViewById(R.id.loadingLayout);
        ratingLayout = findViewById(R.id.ratingLayout);
        ratingBar = findViewById(R.id.rating);
        coinContainer = findViewById(R.id.coinContainer);
        estimateText = findViewById(R.id.pointsText);
        estimateLabel = findViewById(R.id.valueText);
        estimateLabel.setVisibility(View.GONE);
        estimateText.setText("");

        // Any rating shows its value and then a thanks message and hides the rating layout. At 3
        // or more it first opens the in-app review and finishes the activity when that flow ends;
        // if the review request fails it opens the store app's page, or the web page when no app
        // can handle that link.
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                Toast.makeText(context, String.valueOf(rating), Toast.LENGTH_LONG).show();
                if (rating >= 3.0f) {
                    boolean playStoreLaunchScheduled = false;
                    final String appPackageName = getPackageName();
                    try {
                        final ReviewManager manager = ReviewManagerFactory.create(context);
                        manager.requestReviewFlow().addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                ReviewInfo reviewInfo = task.getResult();
                                manager.launchReviewFlow(activity, reviewInfo).addOnCompleteListener(flowTask -> finish());
                            } else {
                                // In-app review unavailable, open the store page instead
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                    finish();
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                    finish();
                                }
                            }
                        });
                    } catch (Exception ex) {
                        // A synchronous failure while setting up the review only sets this flag,
                        // and the store page is opened directly below instead.
                        playStoreLaunchScheduled = true;
                    }

                    if (playStoreLaunchScheduled) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            finish();
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                            finish();
                        }
                    }

                }
                Toast.makeText(context, "Thanks", Toast.LENGTH_LONG).show();
                ratingLayout.setVisibility(View.GONE);
            }
        });

        claimButton = findViewById(R.id.claimButton);
        // Checks, in order, that a wallet, a coin and a withdrawal email are present and that the
        // session user is valid, then asks for confirmation before starting the claim.
        claimButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (selectedWallet == null || selectedWallet.equals("") || selectedWallet.equals("SELECT")) {
                    AppUtils.showMessage(context, "Select Wallet");
                    return;
                }
                if (selectedCoin == null || selectedCoin.equals("")) {
                    AppUtils.showMessage(context, "Select Coin");
                    return;
                }
                if (selectedWallet != null && (withdrawalEmail == "" || withdrawalEmail == null)) {
                    AppUtils.showMessage(context, "You still do not have an email associated with: " + selectedWallet);
                } else {
                    try {
                        // A missing user, a zero id, an empty code, or a session code that differs
                        // from the user's code sends the app back to LogoActivity in a fresh task
                        // with this one finished.
                        if (UserSession.getUser() == null ||
                                UserSession.getUser().getUserId() == 0 ||
                                UserSession.getUser().getCode().equals("") ||
                                !UserSession.getCode().equals(UserSession.getUser().getCode())) {
                            Intent startFromBeginning = new Intent(ClaimMoneyActivity.this, LogoActivity.class);
                            startFromBeginning.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startFromBeginning.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            finish();
                            startActivity(startFromBeginning);
                        } else {
                            // Points shown in the dialog subtract the var1 resource value instead
                            // of the 55 used in startClaim, so the shown count and the count
                            // checked there can differ.
                            final int availPoints = UserSession.getUser().getAllPoints() + (UserSession.getUser().getPoints() - Integer.parseInt(context.getString(R.string.var1)));
                            int intervalHours = 0;
                            intervalHours = Integer.parseInt(UserSession.getClaimIntervalHours());
                            // Integer division: an interval of 36 hours is shown as 1 day.
                            int intervalDays = intervalHours / 24;
                            new AlertDialog.Builder(ClaimMoneyActivity.this)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setTitle("CLAIM")
                                    .setMessage("Are you sure to claim " + availPoints + " POINTS? \n\n" +
                                            "Wallet: " + selectedWallet + "\n" +
                                            "To: " + withdrawalEmail + "\n\n" +
                                            "Remember\n" +
                                            " - Points ITS DIFFERENT TO SATOSHI \n\n" +
                                            " - To prevent SPAM, only withdrawals are allowed every " + intervalDays + " days.")
                                    .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .setPositiveButton("Claim", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (!AppUtils.isOnline(context)) {
                                                showErrorDialog(1);
                                            } else {
                                                if (AppUtils.isVpnActive(context)) {
                                                    showVpnDialog();
                                                } else {
                                                    // The screen is kept on from here until onBackPressed
                                                    // lets it turn off again.
                                                    AppUtils.applyScreenSetting(context, activity, true);
                                                    startClaim();
                                                }
                                            }
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();
                        }
                    } catch (Exception ex) {
                        // A non-numeric var1 or interval setting, among other failures, lands here
                        // with a generic message.
                        AppUtils.showMessage(context, "An error has occurred, try again. 552");
                    }
                }
            }
        });

        selectWalletButton = findViewById(R.id.selectWalletButton);
        // Opens the email editor for the wallet showing in the spinner, pre-filled with its
        // current withdrawal email.
        selectWalletButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String selected = walletSpinner.getSelectedItem().toString();
                if (selected == null || selected.equals("") || selected.equals("SELECT")) {
                    AppUtils.showMessage(context, "Select Wallet");
                    return;
                }
                emailInput.setText(withdrawalEmail);
                emailLayout.setVisibility(View.VISIBLE);
            }
        });

        emailLayout = findViewById(R.id.emailLayout);
        emailInput = findViewById(R.id.emailInput);
        saveEmailButton = findViewById(R.id.saveEmailButton);
        cancelEmailButton = findViewById(R.id.cancelEmailButton);
        emailLabel = findViewById(R.id.emailLabel);

        emailLayout.setVisibility(View.GONE);

        cancelEmailButton.setOnClickListener(new View.OnClickListener()   {
            public void onClick(View view) {
                emailLayout.setVisibility(View.GONE);
            }
        });

        // Rejects an empty email or one equal to the current withdrawal email; otherwise asks for
        // confirmation and then starts EmailCodeRequestTask.
        saveEmailButton.setOnClickListener(new View.OnClickListener()   {
            public void onClick(View view) {
                try {
                    AppUtils.hideKeyboard(activity);
                } catch (Exception hideEx) {
                }
                pendingEmail = emailInput.getText().toString();
                if (pendingEmail != null && !pendingEmail.equals("")) {
                    if (pendingEmail.equals(withdrawalEmail)) {
                        AppUtils.showMessage(context, "You already have this Email associated for withdrawals");
                        return;
                    } else {
                        new AlertDialog.Builder(context)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle("Change Email Confirmation")
                                .setMessage("You are about to change your withdrawal email. Please check the email again: " + pendingEmail + " - A verification code will be sent.")
                                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setPositiveButton("CONTINUE", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The label shows the email the code is being sent to
                                        // while the user waits for it.
                                        emailLabel.setText(pendingEmail);
                                        loadingLayout.setVisibility(View.VISIBLE);
                                        new EmailCodeRequestTask().execute();
                                    }
                                })
                                .setCancelable(false)
                                .show();
                    }
                } else {
                    AppUtils.showMessage(context, "Empty Email");
                    return;
                }
            }
        });

        codeLayout = findViewById(R.id.codeLayout);
        codeInput = findViewById(R.id.codeInput);
        confirmCodeButton = findViewById(R.id.confirmCodeButton);
        cancelCodeButton = findViewById(R.id.cancelCodeButton);
        codeLayout.setVisibility(View.GONE);
        cancelCodeButton.setOnClickListener(new View.OnClickListener()   {
            public void onClick(View view) {
                codeLayout.setVisibility(View.GONE);
            }
        });
        // A non-empty code starts EmailChangeConfirmTask, which shows and hides the overlay
        // itself; an empty code only shows a message.
        confirmCodeButton.setOnClickListener(new View.OnClickListener()   {
            public void onClick(View view) {
                try {
                    AppUtils.hideKeyboard(activity);
                } catch (Exception hideEx) {
                }
                pendingCode = codeInput.getText().toString();
                if (pendingCode != null && !pendingCode.equals("")) {
                    loadingLayout.setVisibility(View.GONE);
                    new EmailChangeConfirmTask().execute();
                } else {
                    AppUtils.showMessage(context, "Code Email");
                    return;
                }
            }
        });

        walletSpinner = findViewById(R.id.walletSpinner);
        // Each selection clears the coin estimate. "SELECT" clears the wallet and email, while a
        // real wallet rebuilds the coin tiles from whatever coins have loaded and shows its email.
        // selectedCoin is left unchanged either way.
        walletSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    estimateText.setText("");
                    estimateLabel.setVisibility(View.GONE);
                    String selected = walletSpinner.getSelectedItem().toString();
                    if (selected.equals("SELECT")) {
                        walletInfoText.setText("");
                        selectedWallet = "";
                        withdrawalEmail = "";
                    } else {
                        selectedWallet = selected;
                        refreshCoinList();
                        String mail = getEmailForWallet(selected);
                        // The text "null" is treated as no email as well, since org.json's
                        // getString returns that text for a JSON null.
                        if (mail == null || mail.equals("") || mail.equals("null")) {
                            walletInfoText.setText("You still do not have an email associated with: " + selected);
                            withdrawalEmail = "";
                        } else {
                            walletInfoText.setText(selected + " Associated With:\n" + mail);
                            withdrawalEmail = mail;
                        }
                    }
                } catch (Exception ignored) {

                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        // Looked up after the spinner listener is attached, but before any selection can reach
        // that listener.
        walletInfoText = findViewById(R.id.walletInfoText);
        walletInfoText.setText("");

        loadingLayout.setVisibility(View.VISIBLE);
        // The spinner's adapter, and so any wallet choice, exists only after this task finishes.
        new WalletLoadTask().execute();
    }

    /**
     * Cancels any error dialog still showing so only one is on screen, then shows a new one whose
     * message ends with the given code. Retry checks the connection again, coming back with code 2
     * while offline or showing the VPN dialog while a VPN is active; Exit finishes the activity.
     */
    public void showErrorDialog(int code) {
        loadingLayout.setVisibility(View.GONE);
        try {
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.cancel();
            }
        } catch (Exception ex) {

        }
        errorDialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(DialogStrings.connectionTitle)
                .setMessage(DialogStrings.connectionMessage + " (" + code + ")")
                .setNegativeButton(DialogStrings.retryButton, new DialogInterface.OnClickListener() {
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
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * The dialog cannot be dismissed by tapping outside it; its only button reveals the rating
     * bar, whose listener does the rest.
     */
    public void showRatingDialog() {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Great!!! :D")
                .setMessage("Sent correctly, check your account and email")
                .setPositiveButton("Rate Us", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ratingLayout.setVisibility(View.VISIBLE);
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Rebuilds the coin tiles for the selected wallet. For example, with five coins of which only
     * the second and fifth are available: the row for the pair (0,1) holds tile 1, the row for
     * (2,3) is skipped, and the row for (4) holds tile 4.
     */
    public void refreshCoinList() {
        coinContainer.removeAllViews();
        // Coins are laid out two per row using index pairs (0,1), (2,3) and so on. Each coin of a
        // pair joins its row only when it exists and is available for the selected wallet.
        for (int i = 0; i < coins.size(); i = i + 2) {
            if (!isCoinAvailable(coins.get(i)) && !((i + 1 < coins.size()) && isCoinAvailable(coins.get(i + 1))))
                continue;
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            rowParams.bottomMargin = toPixels(5);
            row.setLayoutParams(rowParams);
            if (isCoinAvailable(coins.get(i)))
                addCoinTile(row, i);
            if ((i + 1 < coins.size()) && isCoinAvailable(coins.get(i + 1))) {
                addCoinTile(row, i + 1);
            }
            coinContainer.addView(row);
        }
    }

    /**
     * Builds one clickable tile with an icon and a ticker label for coins[index] and records the
     * tile and its generated id in that coin. The click handler uses that id to find the tapped
     * coin.
     */
    public void addCoinTile(LinearLayout row, final int index) {
        final LinearLayout cell = new LinearLayout(context);
        cell.setClickable(false);
        cell.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        cellParams.rightMargin = toPixels(5);
        cellParams.weight = 1;
        cell.setLayoutParams(cellParams);
        final LinearLayout tile = new LinearLayout(context);
        tile.setId(View.generateViewId());
        cell.setClickable(true);
        tile.setOrientation(LinearLayout.HORIZONTAL);
        tile.setPadding(toPixels(2), toPixels(2), toPixels(2), toPixels(2));
        tile.setBackgroundResource(R.drawable.back2);
        LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        tileParams.weight = 1;
        tile.setLayoutParams(tileParams);
        coins.get(index).view = tile;
        coins.get(index).viewId = tile.getId();
        // Resets the background of every available coin, sets selectedCoin from the tile whose id
        // matches, and then highlights the tapped tile. Only coins available for the current
        // wallet have tiles in the current layout, so only those are reset.
        tile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < coins.size(); i++) {
                    if (!isCoinAvailable(coins.get(i)))
                        continue;
                    coins.get(i).view.setBackgroundResource(R.drawable.back2);
                    if (coins.get(i).viewId == tile.getId()) {
                        selectedCoin = coins.get(i).cryptoShort;
                        // An estimate appears only at 2000 claimable points or more; below that
                        // the estimate text stays as the spinner listener left it.
                        if (UserSession.getUser().getAllPoints() + (UserSession.getUser().getPoints() - Integer.parseInt(context.getString(R.string.var1))) >= 2000) {
                            double val = UserSession.getUser().getAllPoints() + (UserSession.getUser().getPoints() - Integer.parseInt(context.getString(R.string.var1)));
                            // Example: 3000 points at a point rate of 0.000001 give 0.003, and a
                            // priceUsd of "2" gives 0.006, shown as "0.00600000". priceUsd is
                            // parsed with US number rules, so a comma works as a thousands
                            // separator.
                            val = val * Double.parseDouble(UserSession.getPointRate());
                            try {
                                double coinAmount = val * NumberFormat.getInstance(Locale.US).parse(coins.get(i).priceUsd).doubleValue();
                                estimateText.setText("At This Moment\n" + (UserSession.getUser().getAllPoints() + (UserSession.getUser().getPoints() - Integer.parseInt(context.getString(R.string.var1)))) + " Points = " + String.format("%.8f", coinAmount) + " " + selectedCoin);
                                estimateLabel.setVisibility(View.VISIBLE);
                            } catch (Exception ignored) {

                            }
                        }
                    }
                }
                tile.setBackgroundResource(R.drawable.back1);
            }
        });

        ImageView icon = new ImageView(context);
        icon.setClickable(false);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(toPixels(40), toPixels(40), 1);
        iconParams.weight = 1;
        icon.setLayoutParams(iconParams);
        icon.setImageBitmap(coins.get(index).image);
        tile.addView(icon);

        TextView label = new TextView(context);
        label.setClickable(false);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2);
        iconParams.weight = 2;
        labelParams.gravity = Gravity.CENTER;
        label.setText(coins.get(index).cryptoShort);
        label.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        label.setTextColor(Color.parseColor("#FFFFFF"));
        label.setTypeface(label.getTypeface(), Typeface.BOLD);
        tile.addView(label);

        label.setLayoutParams(labelParams);

        cell.addView(tile);

        row.addView(cell);
    }

    /**
     * Same retry loop as showErrorDialog, with code 3 when the connection is lost and this dialog
     * shown again while a VPN is still active.
     */
    public void showVpnDialog() {
        loadingLayout.setVisibility(View.GONE);
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("VPN")
                .setMessage(DialogStrings.vpnMessage)
                .setNegativeButton(DialogStrings.retryButton, new DialogInterface.OnClickListener() {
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
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

    @Override
    public void onBackPressed() {
        // This lets the screen turn off again after a confirmed claim kept it on.
        AppUtils.applyScreenSetting(context, activity, false);
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Converts density-independent units to pixels with rounding; 5 units at density 1.5 give 7.5,
     * rounded to 8.
     */
    public int toPixels(int units) {
        float scale = context.getResources().getDisplayMetrics().density;
        return Math.round(units * scale);
    }

    /**
     * Parses both stamps with the pattern day/month/year-hour:minute:second in the device's time
     * zone and returns current minus last in milliseconds; two stamps one day apart give
     * 86,400,000. A stamp that fails to parse makes the method return 0.
     */
    public int millisBetween(String currentDate, String lastClaimDate) {
        Log.e("CLAIMLOG", "fechaActual: " + currentDate);
        Log.e("CLAIMLOG", "fechaAnterior: " + lastClaimDate);
        int milis = 0;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy-HH:mm:ss");
            Date current = sdf.parse(currentDate);
            Calendar currentTime = Calendar.getInstance();
            currentTime.setTime(current);

            Date lastClaim = sdf.parse(lastClaimDate);
            Calendar lastClaimTime = Calendar.getInstance();
            lastClaimTime.setTime(lastClaim);

            long diff = currentTime.getTimeInMillis() - lastClaimTime.getTimeInMillis();
            // With a long argument, Math.round picks its float overload here and returns an int.
            milis = Math.round(diff);
        } catch (Exception ex) {
        }
        return milis;
    }
}
