/*
 * Lets the signed-in user redeem a promotional code for points, with ads shown around the flow.
 * Pressing submit starts an ad and then LookupCodeTask, which asks the server about the typed code
 * and stores the reply's fields in this activity. Its onPostExecute checks the code's user list
 * and, when the user qualifies, starts RedeemPointsTask. That task builds an encrypted token from
 * a server reply, sends the redeem request with user and device details, and on an "OK" reply adds
 * the code's points to UserSession. Both tasks share the activity's fields and the api instance,
 * and the redeem task only starts from the lookup's onPostExecute, after those fields are filled.
 */
package eldefen.cryptomemo.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import eldefen.cryptomemo.R;

import network.ApiClient;
import network.AppConfig;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdOptions;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.adcolony.sdk.AdColonyZone;

import utils.AppUtils;

import data.UserSession;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class PromotionalCodeActivity extends AppCompatActivity {
    EditText codeInput;
    Button submitButton;
    RelativeLayout progressLayout;
    /**
     * Set by the submit click and read by LookupCodeTask.onPreExecute.
     */
    private String enteredCode = "";
    /**
     * Each task's onPreExecute replaces this with a new ApiClient, so parameters set for one
     * request do not carry into the next.
     */
    private ApiClient api = new ApiClient();

    /**
     * These fields are filled by LookupCodeTask.doInBackground from the server JSON and then read
     * by RedeemPointsTask.
     */
    private String codeId = "";
    private String code ;
    private String points = "";
    private String specificUserIds = "";
    private String expirationDate;
    private Context context;
    private Activity activity;

    private AdColonyInterstitial rewardedAd;
    private AdColonyInterstitialListener adListener;
    private AdColonyAdOptions adOptions;
    /**
     * Read once, when the activity is constructed.
     */
    private final String appId = UserSession.adColonyAppId;
    private final String zoneId = UserSession.adColonyZoneId;
    public String logTag = "AdColonyTAG";

    /**
     * Requests a new interstitial only when none is held or the held one has expired. The result
     * arrives through adListener.onRequestFilled, so adListener must already be assigned in
     * onCreate.
     */
    private void loadAd() {
        if (rewardedAd == null || rewardedAd.isExpired()) {
            AdColony.requestInterstitial(zoneId, adListener, adOptions);
        }
    }


    @Override
    public void onBackPressed() {
        // Tries to show an ad before the normal back handling closes the screen.
        AppUtils.tryShowAd(context, activity, false);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        AppUtils.initActivity(this);
        // Stored so the anonymous listeners and the AsyncTasks can reach this activity.
        context= this;
        activity = this;
        AppUtils.tryShowAd(this,this,false);
        setContentView(R.layout.activity_promotional_code);
        // The SDK is configured only when the app id is not the string "false". The ad requests
        // below still run either way, inside try blocks.
        if(!UserSession.adColonyAppId.equals("false")){
            AdColony.configure(this,
                    new AdColonyAppOptions()
                            .C(UserSession.getInstance().getUsername())
                            .q(true),
                    appId,
                    zoneId);
        }

        adOptions = new AdColonyAdOptions().a(false).b(false);

        AdColony.setRewardListener(new AdColonyRewardListener()
        {
            @Override
            public void onReward(AdColonyReward reward)
            {
            }
        });

        // Holds the filled ad in rewardedAd and asks for a replacement after an ad closes or
        // expires, so a later showRewardAd can find a ready ad.
        adListener = new AdColonyInterstitialListener() {

            @Override
            public void onRequestFilled(AdColonyInterstitial ad) {

                // isAdReady and showRewardAd check this field.
                rewardedAd = ad;

                Log.d(logTag, "onRequestFilled");
            }

            @Override
            public void onRequestNotFilled(AdColonyZone zone) {

                // Ad request not filled
                Log.d(logTag, "onRequestNotFilled");
            }

            @Override
            public void onOpened(AdColonyInterstitial ad)
            {
            }

            @Override
            public void onClosed(AdColonyInterstitial ad)
            {
                // Any exception from the replacement request is ignored.
                try{
                    AdColony.requestInterstitial(zoneId, adListener, adOptions);

                }catch (Exception e){

                }
            }
            @Override
            public void onExpiring(AdColonyInterstitial ad) {
                try{
                    AdColony.requestInterstitial(zoneId, adListener, adOptions);

                }catch (Exception e){

                }
            }
        };

        // Load first Ad
        try{
            // Any exception here is ignored, so the screen still opens.
            AdColony.requestInterstitial(zoneId, adListener, adOptions);
        }catch (Exception e){

        }

        progressLayout = findViewById(R.id.progressLayoutPromotionalCode);

        codeInput = findViewById(R.id.codeText);

        submitButton = findViewById(R.id.promocode_submit);

        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            // The ad is started before the input is checked, so an empty code still triggers an
            // ad.
            Toast.makeText(context,"Remember. You must watch the full video to get the reward",Toast.LENGTH_LONG).show();
            showRewardAd();
            progressLayout.setVisibility(View.VISIBLE);
                // The code is trimmed and upper-cased, so " abc12 " is sent as "ABC12".
                enteredCode = codeInput.getText().toString().trim().toUpperCase();
                if (enteredCode.equals("") || enteredCode.equals(" ")) {
                    progressLayout.setVisibility(View.GONE);
                    return;
                }
                else {
                    progressLayout.setVisibility(View.VISIBLE);
                    // LookupCodeTask reads enteredCode in its onPreExecute, so the field must be
                    // set before this call.
                    new LookupCodeTask().execute();
                }

            }
        });
        // Called for its side effect of requesting an ad when none is ready; the return value is
        // ignored.
        isAdReady();

    }

    @Override
    public void onResume() {
        super.onResume();

    }


    public boolean isAdReady()
    {
        if (rewardedAd != null && !rewardedAd.isExpired() ){return true; }else {this.loadAd(); return  false;}

    }
    /**
     * Tries ad sources in order and returns true as soon as one is shown. First casManager, when
     * adTypes contains "reward" and casManager.a() is true. Then the held AdColony interstitial.
     * Last, AppUtils.tryShowAd with true. An exception from the first source falls through to the
     * others.
     */
    public boolean showRewardAd()
    {
        try{
            if(UserSession.adTypes.contains("reward")){
                if(VideoActivity.casManager.a()){
                    VideoActivity.casManager.h(activity,null);
                    return true;
                }
            }

        }catch(Exception e){
        }

        if (rewardedAd != null && !rewardedAd.isExpired() )
        {
            rewardedAd.show();
            return true;
        }
        else
        {
            // Fall back to another ad source
            if(AppUtils.tryShowAd(context,activity,true)){
                return true;
            }
        }
        return false;
    }
    /**
     * Returns "OK", "NOEXISTE" or "ERR" to onPostExecute.
     */
    public class LookupCodeTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            try {
                JSONObject result = api.requestJson(AppConfig.getPromoCodeUrl(),context);
                // A null or empty reply means the code does not exist. If a key is missing,
                // getString throws and the task returns "ERR", but fields assigned before that key
                // keep their new values.
                if(result==null||result.toString().equals("")){
                    return  "NOEXISTE";
                }else{
                    codeId = result.getString("codeId");
                    code = result.getString("code");
                    points = result.getString("points");
                    specificUserIds = result.getString("specificUserIds");
                    expirationDate = result.getString("expirationDate");
                    return  "OK";
                }

            } catch (Exception e) {

            }
            return "ERR";
        }

        @Override
        protected void onPreExecute() {
            // points is cleared so a value from an earlier lookup cannot be reused, and the
            // request carries the normalised code.
            points = "";
            api = new ApiClient();
            api.setCode(enteredCode);
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.equals("ERR")) {
                AppUtils.showConnectionError(context);
                progressLayout.setVisibility(View.GONE);
            }
            else if (result.trim().toUpperCase().equals("OK")) {
                // "false" or an empty list lets any user redeem the code.
                if(specificUserIds.equals("false")||specificUserIds.equals("")){
                    // it's for everyone
                    new RedeemPointsTask().execute();
                }else{


                    // Entries are compared as strings with the current user id and are not
                    // trimmed. For example, "12,45" matches user 45, but "12, 45" does not,
                    // because the entry is " 45".
                    String[] userListArray = specificUserIds.split(",");

                    Boolean matched = false;
                    for (int i = 0 ; i < userListArray.length; i++)
                    {
                        if(userListArray[i].equals(""+UserSession.getInstance().getUserId())){
                            matched = true;
                            break;
                        }
                    }
                    if(matched){
                        new RedeemPointsTask().execute();
                    }else{
                        AppUtils.showMessage(context,"This code exists but you have not won it. It is for specific users who have won the code in a contest or raffle.");
                        progressLayout.setVisibility(View.GONE);
                        return;
                    }
                }

            }
            else if (result.equals("NOEXISTE")) {

                AppUtils.showMessage(context,"The code entered does not exist");
                progressLayout.setVisibility(View.GONE);
            }
            else {

                AppUtils.showConnectionError(context);
                progressLayout.setVisibility(View.GONE);
            }
        }
    }
    /**
     * The request sends codeId, the server's id for the code rather than the typed text, plus the
     * user id, name, points and a MAC address.
     */
    public class RedeemPointsTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            api = new ApiClient();

            api.setCode(codeId);
            api.setUserId(""+ UserSession.getInstance().getUserId());
            api.setUserName(UserSession.getInstance().getUsername());
            api.setPoints(points);

            // If any step here throws, the MAC is simply left unset and the request still goes
            // ahead.
            try{
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                String mac = wifiInfo.getMacAddress();
                // When WifiInfo reports this address, AppUtils.getMacAddress() supplies the value
                // instead.
                if(mac.contains("02:00:00:00:00:00")){
                    mac = AppUtils.getMacAddress();
                }
                api.setMacAddress(mac);

            }catch(Exception e){

            }
        }
        @Override
        protected String doInBackground(Void... voids) {
            try{
                // A separate ApiClient is used so the parameters set on api are not sent with the
                // key request. The reply is trimmed and "#0" is appended before encryption.
                String keyReply = new ApiClient().requestString(
                        AppConfig.getKeyUrl(),
                        context);
                String data = keyReply.trim()+"#0";

                // Encryption
                String key = context.getString(R.string.app_key);
                SecretKeySpec secretKey;
                //process the key
                secretKey = new SecretKeySpec(key.getBytes(), context.getString(R.string.encrypt_algorithm_type));

                Cipher encryptCipher = Cipher.getInstance(context.getString(R.string.encrypt_algorithm_complete));

                // The IV is as long as the cipher's block size and is random for each request.
                byte[] iv = new byte[encryptCipher.getBlockSize()];

                SecureRandom prng = new SecureRandom();
                prng.nextBytes(iv);

                IvParameterSpec ivspec = new IvParameterSpec(iv);

                encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivspec);
                byte[] encrypted = encryptCipher.doFinal(
                        AppUtils.padText(data).getBytes()
                );
                // The IV goes in hex ahead of the ciphertext, so the receiver can split them. With
                // a 16-byte block, the first 32 hex characters are the IV.
                String encryptOutput = AppUtils.toHex(ivspec.getIV())+AppUtils.toHex(encrypted);

                api.setEncryptedKey(encryptOutput);

            }catch (Exception e){
                // A failure while fetching the key or encrypting ends the task before any redeem
                // request is sent.
                return "ERR";
            }
            try {
                // The server's reply text is passed unchanged to onPostExecute.
                return api.requestString(
                        AppConfig.getRedeemCodeUrl(),
                        context);


            } catch (Exception e) {


            }
            return "ERR";
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.equals("ERR")) {
                // The user sees the literal text "ERR".
                AppUtils.showMessage(context,result);
                progressLayout.setVisibility(View.GONE);
            }
            else{
                // The match ignores case and surrounding whitespace, so " ok\n" counts as success.
                if(result.trim().toUpperCase().equals("OK")){
                    // OK
                    try{
                        int prevPoints = UserSession.getInstance().getPoints();
                        // Points are added to the local balance only, for example 100 plus "50"
                        // gives 150. A non-numeric points value throws, is ignored, and leaves the
                        // balance unchanged, but the message below is still shown.
                        prevPoints += Integer.parseInt(points);
                        UserSession.getInstance().setPoints(prevPoints);
                    }catch (Exception e){}

                    AppUtils.showMessage(context,"Congratulations. You have successfully redeemed "+points+" Points. :D");
                }
                else{
                    // NOT OK
                    AppUtils.showMessage(context,result);
                    progressLayout.setVisibility(View.GONE);
                }

                // The progress overlay is hidden in both branches.
                progressLayout.setVisibility(View.GONE);
            }
        }
    }

}
