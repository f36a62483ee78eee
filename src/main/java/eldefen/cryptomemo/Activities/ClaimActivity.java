/*
 * Runs the withdrawal screen, where a user picks a coin, sees an estimated payout and submits a
 * claim of their points, with AdColony rewarded video ads and a rating prompt around it. A claim
 * passes through a chain of steps. The confirm dialog calls startClaim, which checks session flags
 * and points locally; then ClaimTimeCheckTask asks the server for the last claim time,
 * UserDataLoadTask reloads the user, and SubmitClaimTask sends the claim, each task starting the
 * next from its onPostExecute. selectedCurrency, the ApiClient fields and loadingLayout are shared
 * by the listeners and tasks, and each task builds its request in onPreExecute before its
 * background work reads it. The loading overlay goes up at the start of the chain, and the
 * branches that end the chain hide it again.
 */
package eldefen.cryptomemo.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import eldefen.cryptomemo.R;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdOptions;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.adcolony.sdk.AdColonyZone;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import network.ApiClient;
import network.AppConfig;
import data.Preferences;
import models.UserData;
import data.UserSession;
import messages.DialogStrings;
import utils.AppUtils;

import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;


import static utils.AppUtils.applyScreenSetting;
import static utils.AppUtils.getMacAddress;
import static utils.AppUtils.isOnline;
import static utils.AppUtils.isVpnActive;
import static utils.AppUtils.showErrorCode;
import static utils.AppUtils.showMessage;

public class ClaimActivity extends AppCompatActivity {

    /**
     * Overlay toggled by the tasks and dialogs; it is shown before a network chain starts and
     * hidden on the branches that end one.
     */
    public RelativeLayout loadingLayout;
    /**
     * Panel holding ratingBar; revealed by the rating dialog's button and hidden again once a
     * rating is chosen.
     */
    public RelativeLayout ratingLayout;
    Context context;
    Activity activity;
    TextView userText;
    /**
     * Replaced by a fresh client in UserDataLoadTask.onPreExecute, so each reload starts from a
     * client carrying only the user name.
     */
    ApiClient userRequest = new ApiClient();
    Button claimButton;
    /**
     * Replaced in SubmitClaimTask.onPreExecute and filled there with points, user, coin and
     * withdrawal number before the background send.
     */
    ApiClient claimRequest = new ApiClient();
    /**
     * Replaced in ClaimTimeCheckTask.onPreExecute; the background step then adds the encrypted key
     * to it.
     */
    ApiClient checkRequest = new ApiClient();
    ApiClient priceRequest = new ApiClient();
    /**
     * Raw price text written by PriceTask's background step and read in its onPostExecute; empty
     * until the first fetch.
     */
    private String priceText = "";
    ImageView usdcIcon;
    ImageView btcIcon;
    ImageView ethIcon;
    ImageView ltcIcon;
    ImageView dogeIcon;
    ImageView bchIcon;
    TextView estimateText;
    TextView estimateLabel;
    TextView websiteLink;
    RatingBar ratingBar;
    /**
     * Read from UserSession when the activity object is constructed, so the session values must be
     * set before this screen opens.
     */
    private final String appId = UserSession.adColonyAppId;
    private final String zoneId = UserSession.adColonyZoneId;
    public String logTag = "AdColonyTAG";
    /**
     * Latest ad handed over by adListener.onRequestFilled; null until the first fill, and checked
     * for expiry before each show.
     */
    private AdColonyInterstitial rewardAd;
    private AdColonyInterstitialListener adListener;
    private AdColonyAdOptions adOptions;
    /**
     * Only the most recent connection dialog is kept here, so showErrorDialog can cancel it before
     * opening another.
     */
    AlertDialog errorDialog;

    /**
     * Coin code set by the icon clicks ("USDC", "BTC", ...); empty means none chosen, which blocks
     * the claim button, and onClaimSuccess empties it again.
     */
    private String selectedCurrency = "";

    /**
     * Asks AdColony for an ad only when none is held or the held one has expired, so a loaded ad
     * is not replaced; the result arrives later through adListener and SDK exceptions are
     * swallowed.
     */
    private void requestAd() {
        try {
            if(rewardAd == null || rewardAd.isExpired()){
                AdColony.requestInterstitial(zoneId, adListener, adOptions);
            }
        }catch (Exception ignored){
        }
    }

    /**
     * Local gate for a claim, checked in this order: claims enabled in the session, user state 1,
     * a positive point total, the session minimum, network up and no VPN. Only when all pass does
     * it show the overlay and start ClaimTimeCheckTask; each failed check shows a message or
     * dialog and stops.
     */
    public void startClaim(){

        // Claims are on only when the session value is exactly the string "true".
        if(UserSession.getClaimEnabled().equals("true")) {
            if(UserSession.getUser().getUserState() == 1) {
                // The total is points plus allPoints minus 55; e.g. points 40 and allPoints 60
                // give 40 + 5 = 45, which passes this check.
                if ((UserSession.getUser().getPoints() + (UserSession.getUser().getAllPoints() - 55)) > 0) {
                    // Stays 0 if the session minimum is missing or not a number, so the minimum
                    // check below then passes for any positive total.
                    int minPoints = 0;
                    try {
                        minPoints = Integer.parseInt(UserSession.getMinClaimPoints());
                    }catch(Exception ignored){}
                    if ((UserSession.getUser().getPoints() + (UserSession.getUser().getAllPoints() - 55)) >= minPoints) {
                        if (isOnline(context)) {
                            if (isVpnActive(context)) {
                                showVpnDialog();
                            } else {
                                loadingLayout.setVisibility(View.VISIBLE);
                                new ClaimTimeCheckTask().execute();
                            }
                        } else {
                            showErrorDialog(1);
                        }
                    } else {
                        showMessage(context, "You must have at least " + minPoints + " Points");
                    }
                } else {
                    showMessage(context, "You Have 0 Points");
                }
            }else{
                showMessage(context, "Your account has been disabled. Please contact us: support@contact.example");
            }
        }else{
            showMessage(context, DialogStrings.claimDisabled);
        }

    }

    /**
     * Runs once the server accepts a claim. It zeroes allPoints, resets both referral values to
     * the defaults stored in resources and clears the chosen coin, so the next claim needs a new
     * selection. It then shows an ad if one is loaded, followed by either the rating dialog or a
     * plain message.
     */
    public void onClaimSuccess(){

        loadingLayout.setVisibility(View.VISIBLE);

        UserSession.getUser().setAllPoints(0);
        // Both resource strings must hold integers; parseInt throws on anything else.
        UserSession.getUser().setReferralVar1(Integer.parseInt(context.getString(R.string.referralRewardVar1)));
        UserSession.getUser().setReferralVar2(Integer.parseInt(context.getString(R.string.referralRewardVar2)));

        selectedCurrency = "";

        if (isRewardAdReady()) {
            Toast.makeText(context, "Remember. You must watch the full video to get the reward", Toast.LENGTH_LONG).show();
            showRewardAd();
        }
        // The rating dialog appears only when the stored withdrawal count is 0, 1, 2, 5, 10, 15,
        // 20, 25 or 30; any other count gets the plain success message. The count is read from the
        // session user as it stands and is not incremented here.
        if (UserSession.getUser().getWithdrawals() == 0 || UserSession.getUser().getWithdrawals() == 1 || UserSession.getUser().getWithdrawals() == 2 || UserSession.getUser().getWithdrawals() == 5
        || UserSession.getUser().getWithdrawals() == 10 || UserSession.getUser().getWithdrawals() == 15 || UserSession.getUser().getWithdrawals() == 20 || UserSession.getUser().getWithdrawals() == 25
        || UserSession.getUser().getWithdrawals() == 30) {
            showRatingDialog();
        }else {
            showMessage(context, "Good! Sent correctly, check your account and email");
        }
        // The overlay shown at the top is hidden within the same call, since nothing here waits on
        // the network.
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Returns true only for a held, unexpired ad; otherwise it calls requestAd and returns false,
     * so callers skip the ad this time and one may be ready next time.
     */
    public boolean isRewardAdReady() {
        try {
            if(this.rewardAd != null && !this.rewardAd.isExpired()) {
                return true;
            }
        }catch(Exception ignored){ }
        requestAd();

        return false;
    }

    /**
     * Clears the highlight on all six coin icons by giving them a fully transparent background;
     * selectedCurrency is left unchanged.
     */
    public void resetCurrencyColors(){
        usdcIcon.setBackgroundColor(Color.parseColor("#00FFFFFF"));
        btcIcon.setBackgroundColor(Color.parseColor("#00FFFFFF"));
        ethIcon.setBackgroundColor(Color.parseColor("#00FFFFFF"));
        ltcIcon.setBackgroundColor(Color.parseColor("#00FFFFFF"));
        dogeIcon.setBackgroundColor(Color.parseColor("#00FFFFFF"));
        bchIcon.setBackgroundColor(Color.parseColor("#00FFFFFF"));
    }

    /**
     * First network step of a claim: it fetches a key string, encrypts it for the request, asks
     * the server for the last claim time and turns the reply into a status string. onPostExecute
     * branches on that string: "ERR1: ..." for a server-reported error, "ERR" for a local or
     * network failure, "VACIO" when no reply came, or otherwise the elapsed milliseconds as
     * digits.
     */
    public class ClaimTimeCheckTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            try {
                // Each run fetches the key text anew and encrypts it under a fresh random IV, so
                // repeated runs give different ciphertexts.
                String keyResponse = new ApiClient().requestString(AppConfig.getKeyUrl(), context);
                SecretKeySpec keySpec = new SecretKeySpec(context.getString(R.string.adsencod).getBytes(), context.getString(R.string.AES));
                Cipher cipher = Cipher.getInstance(context.getString(R.string.AES_CBC_PKCS5));
                // The IV is one cipher block long and filled from SecureRandom.
                byte[] iv = new byte[cipher.getBlockSize()];
                new SecureRandom().nextBytes(iv);
                IvParameterSpec ivParams = new IvParameterSpec(iv);
                cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParams);
                byte[] encrypted = cipher.doFinal(AppUtils.padText(keyResponse).getBytes());
                // The hex of the IV comes first and the hex of the ciphertext follows, so the
                // receiver can split off the first block to decrypt.
                String cipherText = AppUtils.toHex(ivParams.getIV()) + AppUtils.toHex(encrypted);
                checkRequest.setEncryptedKey(cipherText);
            }catch(Exception e){ return "ERR"; }
            try {
                JSONObject jsonResponse = checkRequest.requestJson(AppConfig.getLastClaimUrl(), context);
                // A reply with an "Err" field is passed on as is. getString throws when that field
                // is absent, and the catch below is how a normal reply reaches the date branch.
                try {
                    return "ERR1: " + jsonResponse.getString("Err");
                } catch (Exception e) {
                    // A null reply also lands here, through the exception thrown by getString, and
                    // becomes "VACIO", which onPostExecute treats as no earlier claim.
                    if (jsonResponse != null && !jsonResponse.toString().equals("")) {
                        String last = jsonResponse.getString("fecha");
                        String actual = jsonResponse.getString("fechaActual");
                        // Both dates come from the server reply, so the device clock plays no
                        // part; the difference is returned as a decimal string.
                        return  "" + millisBetween(actual, last);
                    } else {
                        return "VACIO";
                    }
                }
            } catch (Exception e) {
                return "ERR";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            // Order matters: "ERR1" is matched with contains before the exact "ERR" match, and any
            // other string is parsed as milliseconds.
            if (s.contains("ERR1")) {
                showMessage(context, s);
                loadingLayout.setVisibility(View.GONE);
            } else if (s.equals("ERR")) {
                showErrorCode(context, 1);
                loadingLayout.setVisibility(View.GONE);
            } else if (s.equals("VACIO")) {
                // No earlier claim: the session wait is set to "0" and the user reload starts
                // while the overlay stays up.
                UserSession.setClaimWait("0");
                new UserDataLoadTask().execute();
            } else {
                try {
                    // Elapsed hours are truncated; e.g. 90,000,000 ms gives 25 hours.
                    int hours = Integer.parseInt(s) / 3600000;
                    int hfinal = Integer.parseInt(UserSession.getClaimIntervalHours());
                    // With a 72-hour interval, 25 elapsed hours fail this check and lead to the
                    // wait message below.
                    if (hours >= hfinal) {
                        UserSession.setClaimWait("0");
                        new UserDataLoadTask().execute();
                    } else {
                        // Continuing the example, 72 - 25 leaves 47 hours, which is 1 whole day
                        // (47 / 24) and 23 hours (47 % 24), so the message reads "1 days and 23
                        // hours".
                        hfinal = hfinal - hours;
                        int hoursLeft = hfinal;
                        hfinal = hfinal / 24;
                        // hours left over after the whole days
                        hours = hoursLeft % 24;
                        // When less than a whole day remains, only the hour count is shown, e.g.
                        // "( 5 hours to Claim)".
                        if(hfinal >= 1) {
                            showMessage(context, "To prevent SPAM. You can only request withdrawals every " + (Integer.parseInt(UserSession.getClaimIntervalHours()) / 24) + " days. ( " + hfinal + " days and " + hours + " hours to Claim)");
                        } else {
                            showMessage(context, "To prevent SPAM. You can only request withdrawals every " + (Integer.parseInt(UserSession.getClaimIntervalHours()) / 24) + " days. ( " + hoursLeft + " hours to Claim)");
                        }
                        loadingLayout.setVisibility(View.GONE);
                    }
                }catch(Exception ignored){
                    // A non-numeric interval in the session or a non-numeric status string ends
                    // here with error code 2.
                    showErrorCode(context, 2);
                    loadingLayout.setVisibility(View.GONE);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // A fresh client per run, so fields set during an earlier check do not carry over.
            checkRequest = new ApiClient();
            checkRequest.setUserName(UserSession.getUser().getUserName());
            try{
                // The Wi-Fi service's MAC address is sent with the check. When it contains
                // 02:00:00:00:00:00, the value from AppUtils.getMacAddress is used instead. Any
                // exception, such as a null WifiInfo, leaves the MAC unset and the check still
                // runs.
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                String macAddress = wifiInfo.getMacAddress();
                if(macAddress.contains("02:00:00:00:00:00")){
                    macAddress = getMacAddress();
                }
                checkRequest.setMacAddress(macAddress);
            }catch(Exception ignored){}
        }
    }

    /**
     * Parses both strings with the pattern "dd/MM/yyyy-HH:mm:ss" in the device's default time zone
     * and returns current minus last in milliseconds. The long difference is passed to Math.round,
     * which here takes a float and returns an int. Any parse failure returns 0, which the caller
     * reads as 0 elapsed hours.
     */
    public int millisBetween(String currentDate, String lastClaimDate) {
        try {

            DateFormat dfm = new SimpleDateFormat("dd/MM/yyyy-HH:mm:ss");
            Date current = dfm.parse(currentDate);
            Calendar currentTime = Calendar.getInstance();
            currentTime.setTime(current);
            Date lastClaim = dfm.parse(lastClaimDate);
            Calendar lastClaimTime = Calendar.getInstance();
            lastClaimTime.setTime(lastClaim);
            return  Math.round(currentTime.getTimeInMillis() - lastClaimTime.getTimeInMillis());
        }catch (Exception e) {

            return 0;
        }
    }

    /**
     * Shows the held ad only if it has not expired and reports whether it did; unlike
     * isRewardAdReady, it requests nothing when no ad is ready.
     */
    public boolean showRewardAd() {
        try {
            if(this.rewardAd != null && !this.rewardAd.isExpired()) {
                this.rewardAd.show();
                return true;
            }
        }catch(Exception ignored){ }


        return false;
    }

    @Override
    public void onBackPressed() {
        // Re-applies the screen setting before the default back handling closes the activity.
        applyScreenSetting(context, activity, false);
        super.onBackPressed();
    }

    /**
     * Locks portrait mode, keeps the screen on, binds each view and its listeners, sets up
     * AdColony and starts the first ad request. The views are looked up only after setContentView.
     * adOptions and adListener are built before the first requestInterstitial because that call
     * passes both.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // context and activity both refer to this activity; the tasks, listeners and dialogs reach
        // it through them.
        context=this;
        activity=this;

        AppUtils.initActivity(this);

        selectedCurrency = "";
        applyScreenSetting(context, activity, false);
        setContentView(R.layout.activity_claim);

        estimateText = findViewById(R.id.estimateText);
        estimateLabel = findViewById(R.id.estimateLabel);
        // The estimate label stays hidden until an estimate has been computed for some coin.
        estimateLabel.setVisibility(View.GONE);

        usdcIcon=findViewById(R.id.usdcIcon);
        btcIcon=findViewById(R.id.btcIcon);
        bchIcon=findViewById(R.id.bchIcon);
        ethIcon=findViewById(R.id.ethIcon);
        ltcIcon=findViewById(R.id.ltcIcon);
        dogeIcon=findViewById(R.id.dogeIcon);

        resetCurrencyColors();

        // USDC needs no price fetch: the estimate is the point total times the session point rate,
        // shown with eight decimals. E.g. 1000 points at rate 0.00001 give 0.01000000 USDC.
        usdcIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resetCurrencyColors();
                selectedCurrency = "USDC";
                // Defaults to 1 if the session minimum cannot be parsed.
                int minPoints = 1;
                try {
                    minPoints = Integer.parseInt(UserSession.getMinClaimPoints());
                }catch(Exception ignored){}
                // An estimate is shown only above a third of the minimum, using integer division;
                // a minimum of 1000 gives 333, so at least 334 points are needed.
                if((UserSession.getUser().getPoints() + (UserSession.getUser().getAllPoints() - Integer.parseInt(context.getString(R.string.referralRewardVar1)))) > (minPoints/3)) {
                    double coinAmount  = (UserSession.getUser().getPoints() + (UserSession.getUser().getAllPoints() - Integer.parseInt(context.getString(R.string.referralRewardVar1)))) * Double.parseDouble(UserSession.getPointRate());
                    estimateText.setText("At This Moment\n" + ((UserSession.getUser().getPoints() + (UserSession.getUser().getAllPoints() - Integer.parseInt(context.getString(R.string.referralRewardVar1)))) + " Points = " + String.format("%.8f",coinAmount) + " " + selectedCurrency));
                    estimateLabel.setVisibility(View.VISIBLE);
                }
                usdcIcon.setBackgroundColor(Color.parseColor("#994AC528"));
            }
        });
        // The coin is set before PriceTask starts because the task reads selectedCurrency to build
        // the price URL. Below the threshold no price is fetched and the previous estimate text
        // stays.
        btcIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectedCurrency = "BTC";
                int minPoints = 1;
                try {
                    minPoints = Integer.parseInt(UserSession.getMinClaimPoints());
                }catch(Exception ignored){}
                if((UserSession.getUser().getPoints() + (UserSession.getUser().getAllPoints() - Integer.parseInt(context.getString(R.string.referralRewardVar1)))) > (minPoints/3)) {
                    loadingLayout.setVisibility(View.VISIBLE);
                    new PriceTask().execute();
                }
                // Here the colors are reset after the task starts; the order is harmless because
                // resetCurrencyColors leaves selectedCurrency alone and the highlight is set right
                // after.
                resetCurrencyColors();
                btcIcon.setBackgroundColor(Color.parseColor("#994AC528"));
            }
        });
        bchIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectedCurrency = "BCH";
                int minPoints = 1;
                try {
                    minPoints = Integer.parseInt(UserSession.getMinClaimPoints());
                }catch(Exception ignored){}
                if((UserSession.getUser().getPoints() + (UserSession.getUser().getAllPoints() - Integer.parseInt(context.getString(R.string.referralRewardVar1)))) > (minPoints/3)) {
                    loadingLayout.setVisibility(View.VISIBLE);
                    new PriceTask().execute();
                }
                resetCurrencyColors();
                bchIcon.setBackgroundColor(Color.parseColor("#994AC528"));
            }
        });
        ethIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resetCurrencyColors();
                selectedCurrency = "ETH";
                int minPoints = 1;
                try {
                    minPoints = Integer.parseInt(UserSession.getMinClaimPoints());
                }catch(Exception ignored){}
                if((UserSession.getUser().getPoints() + (UserSession.getUser().getAllPoints() - Integer.parseInt(context.getString(R.string.referralRewardVar1)))) > (minPoints/3)) {
                    loadingLayout.setVisibility(View.VISIBLE);
                    new PriceTask().execute();
                }
                ethIcon.setBackgroundColor(Color.parseColor("#994AC528"));
            }
        });
        ltcIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resetCurrencyColors();
                selectedCurrency = "LTC";
                int minPoints = 1;
                try {
                    minPoints = Integer.parseInt(UserSession.getMinClaimPoints());
                }catch(Exception ignored){}
                if((UserSession.getUser().getPoints() + (UserSession.getUser().getAllPoints() - Integer.parseInt(context.getString(R.string.referralRewardVar1)))) > (minPoints/3)) {
                    loadingLayout.setVisibility(View.VISIBLE);
                    new PriceTask().execute();
                }
                ltcIcon.setBackgroundColor(Color.parseColor("#994AC528"));
            }
        });
        dogeIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resetCurrencyColors();
                selectedCurrency = "DOGE";
                int minPoints = 1;
                try {
                    minPoints = Integer.parseInt(UserSession.getMinClaimPoints());
                }catch(Exception ignored){}
                if((UserSession.getUser().getPoints() + (UserSession.getUser().getAllPoints() - Integer.parseInt(context.getString(R.string.referralRewardVar1)))) > (minPoints/3)) {
                    loadingLayout.setVisibility(View.VISIBLE);
                    new PriceTask().execute();
                }
                dogeIcon.setBackgroundColor(Color.parseColor("#994AC528"));
            }
        });

        // The session user name is passed into the app options, so the session user must already
        // be loaded when this screen opens.
        AdColony.configure(
            this,
            new AdColonyAppOptions().C(UserSession.getUser().getUserName()).q(true),
            appId
            ,zoneId
        );

        adOptions = new AdColonyAdOptions().a(false).b(false);

        // Rewards are not handled on the device here; the listener body is empty.
        AdColony.setRewardListener(new AdColonyRewardListener() {
            @Override
            public void onReward(AdColonyReward reward) {
            }
        });

        // Keeps each filled ad for isRewardAdReady and showRewardAd, and requests a replacement
        // whenever the current ad closes or starts expiring, so an ad is usually loaded for the
        // next claim.
        adListener = new AdColonyInterstitialListener() {
            @Override
            public void onRequestFilled(AdColonyInterstitial ad) {
                ClaimActivity.this.rewardAd = ad;
                Log.d(ClaimActivity.this.logTag, "onRequestFilled");
            }

            @Override
            public void onRequestNotFilled(AdColonyZone zone) {
                Log.d(ClaimActivity.this.logTag, "onRequestNotFilled");
            }

            @Override
            public void onOpened(AdColonyInterstitial ad) {
            }

            @Override
            public void onClosed(AdColonyInterstitial ad) {
                try{
                    AdColony.requestInterstitial(zoneId, adListener, adOptions);
                }catch(Exception ignored){}
            }

            @Override
            public void onExpiring(AdColonyInterstitial ad) {
                try{
                    AdColony.requestInterstitial(zoneId, adListener, adOptions);
                }catch(Exception ignored){}
            }
        };

        // First request; failures are swallowed, and isRewardAdReady at the end of onCreate asks
        // again if no ad is held by then.
        try{
            AdColony.requestInterstitial(zoneId, adListener, adOptions);
        }catch(Exception ignored){}

        websiteLink = findViewById(R.id.websiteLink);
        websiteLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A browser chooser is started when some app can open the site; otherwise the
                // plain view intent is sent directly.
                Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(UserSession.WEBSITE_URL));
                Intent chooserIntent = Intent.createChooser(intent, "Choose Your Browser");
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(chooserIntent);
                }else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(UserSession.WEBSITE_URL)));
                }
            }
        });

        loadingLayout = findViewById(R.id.loadingLayout);
        ratingLayout = findViewById(R.id.rateLayout);

        ratingBar = findViewById(R.id.ratingBar);
        // A rating of 3 or more starts the in-app review flow and finishes the screen when it
        // completes. If the flow cannot be obtained, the store listing is opened through the
        // market scheme, or through the store's web page when no app handles that scheme. Lower
        // ratings only get the thank-you and the panel is hidden.
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                Toast.makeText(context, String.valueOf(rating), Toast.LENGTH_LONG).show();
                if(rating >= 3) {
                    // error records only exceptions thrown while starting the request; a failed
                    // request task is handled inside its own listener, so each path runs the store
                    // fallback once.
                    boolean error = false;
                    String appPackageName = getPackageName();
                    try {
                        ReviewManager manager = ReviewManagerFactory.create(context);
                        manager.requestReviewFlow().addOnCompleteListener(task -> {
                                if(task.isSuccessful()){
                                    ReviewInfo reviewInfo = task.getResult();
                                    manager.launchReviewFlow(activity, reviewInfo).addOnCompleteListener(flowTask -> {
                                        finish();
                                    });
                                }else{
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                        finish();
                                    } catch (ActivityNotFoundException anfe) {
                                        startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                        finish();
                                    }
                                }
                            });
                    } catch (Exception e) {
                        error = true;
                    }
                    if(error){
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            finish();
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                            finish();
                        }
                    }
                }
                // These run at once, before any asynchronous review result, so the panel hides
                // even while the review flow is still pending.
                Toast.makeText(context, "Thanks", Toast.LENGTH_LONG).show();
                ratingLayout.setVisibility(View.GONE);
            }
        });

        userText = findViewById(R.id.userText);
        userText.setText(UserSession.getUser().getUserName());

        claimButton = findViewById(R.id.claimButton);
        // Requires a chosen coin. The dialog shows the point total (points plus allPoints minus
        // the referralRewardVar1 resource) and the interval in whole days, e.g. 72 hours shows 3
        // days.
        claimButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(!selectedCurrency.equals("")) {
                    int total = UserSession.getUser().getPoints() + (UserSession.getUser().getAllPoints() - Integer.parseInt(context.getString(R.string.referralRewardVar1)));
                    int intervalDays = Integer.parseInt(UserSession.getClaimIntervalHours()) / 24;
                    new AlertDialog.Builder(ClaimActivity.this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle("CLAIM in " + selectedCurrency)
                            .setMessage("Are you sure to claim " + total + " POINTS? in " + selectedCurrency + " \n\n" +
                                    "Remember\n - Points ITS DIFFERENT TO SATOSHI \n\n - To prevent SPAM, only withdrawals are allowed every " + intervalDays + " days.")
                            .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setPositiveButton("Claim", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (AppUtils.isOnline(context)) {
                                        if (AppUtils.isVpnActive(context)) {
                                            showVpnDialog();
                                        } else {
                                            // An ad is shown if one is loaded, but the claim
                                            // starts either way; startClaim then repeats the
                                            // network and VPN checks.
                                            if (isRewardAdReady()) {
                                                Toast.makeText(context, "Remember. You must watch the full video to get the reward", Toast.LENGTH_LONG).show();
                                                showRewardAd();
                                            }
                                            startClaim();
                                        }
                                    } else {
                                        showErrorDialog(1);
                                    }
                                }
                            })
                            .setCancelable(false)
                            .show();
                }else{
                    showMessage(context, "Please select the currency in which you want to withdraw to Coinbase");
                }
            }
        });

        // If no ad is held yet, this sends another request so one may be ready by the time a claim
        // is made.
        isRewardAdReady();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * On returning to the screen, requests an ad if none is held or the held one has expired, the
     * same rule as requestAd.
     */
    @Override
    public void onResume() {
        super.onResume();
        try{
            if(rewardAd == null || rewardAd.isExpired()){
                AdColony.requestInterstitial(zoneId, adListener, adOptions);
            }
        }catch(Exception ignored){ }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Final step of a claim: it encrypts a freshly fetched key the same way as ClaimTimeCheckTask,
     * sends the claim with the fields set in onPreExecute and maps the reply for onPostExecute.
     * Failures return "ERR" followed by the exception text, and any reply containing "Err" is
     * prefixed with "ERR: ".
     */
    public class SubmitClaimTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            try {
                String keyResponse = new ApiClient().requestString(AppConfig.getKeyUrl(), context);
                SecretKeySpec keySpec = new SecretKeySpec(context.getString(R.string.adsencod).getBytes(), context.getString(R.string.AES));
                Cipher cipher = Cipher.getInstance(context.getString(R.string.AES_CBC_PKCS5));
                byte[] iv = new byte[cipher.getBlockSize()];
                new SecureRandom().nextBytes(iv);
                IvParameterSpec ivParams = new IvParameterSpec(iv);
                cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParams);
                byte[] encrypted = cipher.doFinal(AppUtils.padText(keyResponse).getBytes());
                String cipherText = AppUtils.toHex(ivParams.getIV()) + AppUtils.toHex(encrypted);
                claimRequest.setEncryptedKey(cipherText);
            }catch(Exception e){ return "ERR" + e; }
            try {
                String s = claimRequest.requestString(AppConfig.getClaimUrl(), context);
                try {
                    if (s.contains("Err")) {
                        return "ERR: " + s;
                    }
                }catch(Exception ignored){}
                return s;
            } catch (Exception e) {
                return "ERR" + e;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            // Order matters. Anything containing "ERR" is treated as an error first. A reply of
            // "OK" in any case counts as success. Replies containing "MSJ SM:" count as success
            // and also show the server text, while other "MSJ" replies are only shown. Anything
            // else is shown as a generic error.
            if (s.contains("ERR")) {
                showMessage(context, s);
                loadingLayout.setVisibility(View.GONE);
            }else if(s.trim().toUpperCase().equals("OK")){
                onClaimSuccess();
            }else if(s.trim().contains("MSJ")){
                if (s.trim().contains("MSJ SM:")) {
                    onClaimSuccess();
                }
                showMessage(context, s.trim());
                loadingLayout.setVisibility(View.GONE);
            } else {
                showMessage(context, "An error has occurred, try again. ERROR: " + s);
                loadingLayout.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPreExecute() {
            // Points sent are the allGivePoints of the user just reloaded by UserDataLoadTask. The
            // withdrawal number is the stored count plus one, e.g. 4 past withdrawals send "5".
            claimRequest = new ApiClient();
            claimRequest.setPoints(UserSession.getUser().getAllGivePoints() + "");
            claimRequest.setUserName(UserSession.getUser().getUserName());
            claimRequest.setCurrency(selectedCurrency);
            claimRequest.setWithdrawalNumber("" + (UserSession.getUser().getWithdrawals() + 1));
        }
    }

    /**
     * Reloads the user from the server just before submitting and replaces the session user with a
     * new UserData built from the reply. A missing field or a non-integer number makes the whole
     * load "ERR"; only the localized level label is allowed to fail on its own.
     */
    public class UserDataLoadTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            try {
                JSONObject jsonResponse = userRequest.requestJson(AppConfig.getUserUrl(), context);
                if (jsonResponse != null && !jsonResponse.toString().equals("")) {
                    UserData user = new UserData();
                    user.setCode(jsonResponse.getString("code"));
                    user.setUserId(Integer.parseInt(jsonResponse.getString("userId")));
                    user.setEmail(jsonResponse.getString("email"));
                    user.setLevelName(jsonResponse.getString("lvl"));
                    try {
                        user.setLevelLabel(Preferences.localize(context, jsonResponse.getString("lvl"), R.string.levelsApi));
                    }catch(Exception ignored){}
                    user.setLanguage(jsonResponse.getString("language"));
                    user.setCountry(jsonResponse.getString("country"));
                    user.setAllPoints(Integer.parseInt(jsonResponse.getString("allPoints")));
                    user.setUserStateId(Integer.parseInt(jsonResponse.getString("userStateId")));
                    user.setUserState(Integer.parseInt(jsonResponse.getString("userStateId")));
                    user.setAllGivePoints(Integer.parseInt(jsonResponse.getString("allGivePoints")));
                    user.setReferralVar1(Integer.parseInt(jsonResponse.getString("referalVar1")));
                    user.setReferralVar2(Integer.parseInt(jsonResponse.getString("referalVar2")));
                    user.setWait(Integer.parseInt(jsonResponse.getString("wait")));
                    UserSession.setUser(user);
                    return "EXISTE";
                } else {
                    return "NOEXISTE";
                }
            } catch (Exception e) {
                return "ERR";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            // "ERR" and "NOEXISTE" stop the claim with error codes 4 and 5; "EXISTE" moves on to
            // SubmitClaimTask with the overlay still up.
            if (s.equals("ERR")) {
                showErrorCode(context, 4);
                loadingLayout.setVisibility(View.GONE);
            } else if (s.equals("NOEXISTE")) {
                showErrorCode(context, 5);
                loadingLayout.setVisibility(View.GONE);
            } else if (s.equals("EXISTE")) {
                new SubmitClaimTask().execute();
            }
        }

        @Override
        protected void onPreExecute() {
            userRequest = new ApiClient();
            userRequest.setUserName(UserSession.getUser().getUserName());
        }
    }

    /**
     * Fetches the price text for the chosen coin from the price URL plus the coin code plus
     * ".txt", retrying once on failure, and turns it into the estimate shown under the icons.
     */
    public class PriceTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            try {
                priceText = priceRequest.requestString(AppConfig.getPriceUrl() + selectedCurrency + ".txt", context);
                return "OK";
            } catch (Exception e) {
                try {
                    priceText = priceRequest.requestString(AppConfig.getPriceUrl() + selectedCurrency + ".txt", context);
                    return "OK";
                } catch (Exception ee) {
                    return "ERR";
                }
            }

        }

        @Override
        protected void onPostExecute(String s) {
            Log.e("DEVTAG", "CLAIM"+s);
            if (s.equals("OK")) {
                try {
                    // The price is first parsed with a dot as the separator. The estimate is price
                    // times point total times point rate; e.g. price 2, 1000 points and rate
                    // 0.00001 give 0.02000000.
                    priceText = priceText.replace(",", ".");
                    double coinAmount = Double.parseDouble(priceText) * ((UserSession.getUser().getPoints() + (UserSession.getUser().getAllPoints() - Integer.parseInt(context.getString(R.string.referralRewardVar1)))) * Double.parseDouble(UserSession.getPointRate()));
                    estimateText.setText("At This Moment\n" + ((UserSession.getUser().getPoints() + (UserSession.getUser().getAllPoints() - Integer.parseInt(context.getString(R.string.referralRewardVar1)))) + " Points = " + String.format("%.8f",coinAmount) + " " + selectedCurrency));
                    estimateLabel.setVisibility(View.VISIBLE);
                }catch(Exception e){
                    Log.e("DEVTAG", "ERR CLAIM1"+e);
                    try {
                        priceText = priceText.replace(".", ",");
                        double coinAmount = Double.parseDouble(priceText) * ((UserSession.getUser().getPoints() + (UserSession.getUser().getAllPoints() - Integer.parseInt(context.getString(R.string.referralRewardVar1)))) * Double.parseDouble(UserSession.getPointRate()));
                        estimateText.setText("At This Moment\n" + ((UserSession.getUser().getPoints() + (UserSession.getUser().getAllPoints() - Integer.parseInt(context.getString(R.string.referralRewardVar1)))) + " Points = " + String.format("%.8f",coinAmount) + " " + selectedCurrency));
                        estimateLabel.setVisibility(View.VISIBLE);
                    }catch(Exception ex){
                        Log.e("DEVTAG", "ERR CLAIM2"+ex);
                        estimateText.setText("");
                    }
                }
            } else {
                Log.e("DEVTAG", "ERR CLAIM3"+s);
                estimateText.setText("");
            }
            // Hidden on every outcome, since each coin click that starts this task shows the
            // overlay.
            loadingLayout.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
            // Shown again here although the click handlers already did so; the client is fresh for
            // each fetch.
            loadingLayout.setVisibility(View.VISIBLE);
            priceRequest = new ApiClient();
        }
    }

    /**
     * Hides the overlay, cancels any previous connection dialog so only one stays open, and shows
     * a new one with the given code appended. Retry checks again: still offline reopens it with
     * code 2, an active VPN opens the VPN dialog, and otherwise the dialog just closes without
     * resuming the claim. Exit finishes the activity.
     */
    public void showErrorDialog(int error) {
        loadingLayout.setVisibility(View.GONE);
        try {
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.cancel();
            }
        }catch(Exception ignored){}
        errorDialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(DialogStrings.connectionTitle)
                .setMessage(DialogStrings.connectionMessage + " (" + error + ")")
                .setNegativeButton(DialogStrings.retryButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (!isOnline(context)) {
                            showErrorDialog(2);
                        } else if (isVpnActive(context)) {
                            showVpnDialog();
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
     * Not cancelable and has a single button, so the user must press Rate Us, which reveals the
     * rating panel.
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
     * Hides the overlay and waits until the user retries or exits. Retry while offline opens the
     * connection dialog with code 3, a VPN that is still on reopens this dialog, and otherwise the
     * dialog just closes; this dialog is not stored in errorDialog.
     */
    public void showVpnDialog() {
        loadingLayout.setVisibility(View.GONE);
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("VPN")
                .setMessage(DialogStrings.vpnMessage)
                .setNegativeButton(DialogStrings.retryButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (!isOnline(context)) {
                            showErrorDialog(3);
                        } else if (isVpnActive(context)) {
                            showVpnDialog();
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

}
