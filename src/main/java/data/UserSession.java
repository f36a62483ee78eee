/*
 * Static holder of the signed-in account and of the server settings from its sign-in reply, plus a
 * replaceable UserSession instance for per-session values: game id, account age, pending count and
 * value, and referrer. signIn fills the statics in order and then publishes a new instance, so a
 * UserSession fetched earlier keeps its old instance fields. The instance getters for id, name,
 * code, points and wait delegate to the static UserData, so they always show the current account,
 * whichever instance is used.
 */
package data;

import models.UserData;
import network.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in account (getUser) and the session around it. What the server decides comes from
 * its sign-in reply; what the account holds is read from the account.
 */
public class UserSession {
    public static final String waitMessage = "Time to rest. You can play again in ";
    /**
     * Read once when the class initializes; a later change in what AppConfig.getBaseUrl returns is
     * not seen here.
     */
    public static final String WEBSITE_URL = AppConfig.getBaseUrl();
    /**
     * Public and writable by any class; signIn overwrites these three ad fields from the reply.
     */
    public static String adTypes = "";
    public static String adColonyAppId = "false";
    public static String adColonyZoneId = "";
    /**
     * Before any signIn, this is a default instance whose fields keep their initial values.
     */
    private static UserSession instance = new UserSession();
    private static UserData user = new UserData();
    private static String code = "";
    private static String token = "";
    private static String shareLink = "";
    private static String claimEnabled = "";
    private static String minClaimPoints = "";
    private static String claimIntervalHours = "";
    private static String pointRate = "";
    private static String claimWait = "0";
    private String gameId = "";
    private String accountAge = "";
    private int pendingCount;
    private int pendingValue;
    private int referrerId;
    private String referrerEmail = "";

    /**
     * Each reply.getString throws JSONException for a missing key, and the fields assigned before
     * that key stay changed: if shareLink is missing, user, code and token are already new while
     * instance is still the old one.
     */
    public static void signIn(UserData account, JSONObject reply) throws JSONException {
        user = account;
        code = account.getCode();
        token = reply.getString("token");
        shareLink = reply.getString("shareLink");
        claimEnabled = reply.getString("claimEnabled");
        minClaimPoints = reply.getString("minClaimPoints");
        claimIntervalHours = reply.getString("claimIntervalHours");
        pointRate = reply.getString("pointRate");
        adTypes = reply.getString("adTypes");
        adColonyAppId = reply.getString("adColonyAppId");
        adColonyZoneId = reply.getString("adColonyZoneId");
        // A fresh instance rather than an update of the old one, so pendingCount, pendingValue and
        // referrerEmail start from their defaults at each sign-in.
        instance = new UserSession();
        instance.gameId = reply.getString("gameId");
        instance.accountAge = reply.getString("accountAge");
        // A non-numeric referrerId throws NumberFormatException, which is unchecked; by that point
        // the new instance is already published, with its gameId and accountAge set.
        instance.referrerId = Integer.parseInt(reply.getString("referrerId"));
    }

    /** An empty session (user id 0) until an account signed in. */
    public static UserSession getInstance() { return instance; }
    public static UserData getUser() { return user; }
    /**
     * Replaces only the account: code, token and the other sign-in values stay as they were, so
     * getCode can then differ from getUser().getCode().
     */
    public static void setUser(UserData account) { user = account; }
    /** The account's code at sign-in. */
    public static String getCode() { return code; }
    public static String currentToken() { return token; }
    public static String getShareLink() { return shareLink; }
    public static String getClaimEnabled() { return claimEnabled; }
    public static String getMinClaimPoints() { return minClaimPoints; }
    public static String getClaimIntervalHours() { return claimIntervalHours; }
    public static String getPointRate() { return pointRate; }
    public static void setClaimWait(String wait) { claimWait = wait; }

    /**
     * These delegate to the static user, so an older instance also reports the account set by the
     * latest signIn or setUser.
     */
    public int getUserId() { return user.getUserId(); }
    public String getUsername() { return user.getUserName(); }
    public String getReferralCode() { return user.getCode(); }
    /**
     * Total points come from getAllPoints, not from UserData.getPoints, which returns
     * referralVar1.
     */
    public int getPoints() { return user.getAllPoints(); }
    public void setPoints(int points) { user.setAllPoints(points); }
    public int getWaitMinutes() { return user.getWait(); }
    public void setWaitMinutes(int minutes) { user.setWait(minutes); }
    /**
     * getToken, getSessionToken and currentToken all return the same static token.
     */
    public String getToken() { return token; }
    public String getSessionToken() { return token; }
    public String getGameId() { return gameId; }
    public void setGameId(String gameId) { this.gameId = gameId; }
    public int getPendingCount() { return pendingCount; }
    public void setPendingCount(int pendingCount) { this.pendingCount = pendingCount; }
    public int getPendingValue() { return pendingValue; }
    public void setPendingValue(int pendingValue) { this.pendingValue = pendingValue; }
    public int getReferrerId() { return referrerId; }
    /** An account of at most 10 days without a referrer: it is asked for a referral code. */
    public boolean isNewAccount() { return Integer.parseInt(accountAge) <= 10 && referrerId == 0; }
    /**
     * isNewAccount also needs referrerId to be 0: with accountAge "3", referrerId 5 gives false
     * and referrerId 0 gives true.
     */
    public void setReferrerId(int referrerId) { this.referrerId = referrerId; }
    public void setReferrerEmail(String referrerEmail) { this.referrerEmail = referrerEmail; }
}
