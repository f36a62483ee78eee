package network;

/**
 * The game server's URLs, all built from one base URL: the system property "cryptomemo.baseUrl"
 * (a local server by default).
 */
public class AppConfig {
    public static String getBaseUrl() {
        return System.getProperty("cryptomemo.baseUrl", "http://127.0.0.1:8080/");
    }

    /** The text that is encrypted and sent back as the "key" field of the next request. */
    public static String getKeyUrl() { return getBaseUrl() + "key"; }
    public static String getUserUrl() { return getBaseUrl() + "user"; }
    public static String getSubmitUrl() { return getBaseUrl() + "submit"; }
    public static String getLastClaimUrl() { return getBaseUrl() + "lastClaim"; }
    public static String getClaimUrl() { return getBaseUrl() + "claim"; }
    /** Followed by the coin and ".txt". */
    public static String getPriceUrl() { return getBaseUrl() + "price/"; }
    public static String getEmailCodeUrl() { return getBaseUrl() + "emailCode"; }
    public static String getConfirmEmailUrl() { return getBaseUrl() + "confirmEmail"; }
    public static String getCryptosUrl() { return getBaseUrl() + "cryptos"; }
    public static String getWalletsUrl() { return getBaseUrl() + "wallets"; }
    public static String getPromoCodeUrl() { return getBaseUrl() + "promoCode"; }
    public static String getRedeemCodeUrl() { return getBaseUrl() + "redeemCode"; }
    public static String getReferralsUrl() { return getBaseUrl() + "referrals"; }
    public static String getCheckCodeUrl() { return getBaseUrl() + "checkCode"; }
    public static String getSubmitReferralUrl() { return getBaseUrl() + "submitReferral"; }
}
