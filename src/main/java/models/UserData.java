package models;

/** The account as the game server sends it. */
public class UserData {
    private String code = "";
    private int userId;
    private String email = "";
    private String withdrawalEmail = "";
    private String levelName = "";
    private String levelLabel = "";
    private String language = "";
    private String country = "";
    private int allPoints;
    private int userStateId;
    private int userState;
    private int allGivePoints;
    private int referralVar1;
    private int referralVar2;
    private int wait;

    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public int getUserId() { return userId; }
    public void setUserId(int userId) { this.userId = userId; }
    /** The account is known by its e-mail. */
    public String getUserName() { return email; }
    public void setEmail(String email) { this.email = email; }
    public void setWithdrawalEmail(String withdrawalEmail) { this.withdrawalEmail = withdrawalEmail; }
    public void setLevelName(String levelName) { this.levelName = levelName; }
    public void setLevelLabel(String levelLabel) { this.levelLabel = levelLabel; }
    public void setLanguage(String language) { this.language = language; }
    public void setCountry(String country) { this.country = country; }
    public int getAllPoints() { return allPoints; }
    public void setAllPoints(int allPoints) { this.allPoints = allPoints; }
    public void setUserStateId(int userStateId) { this.userStateId = userStateId; }
    public int getUserState() { return userState; }
    public void setUserState(int userState) { this.userState = userState; }
    public int getAllGivePoints() { return allGivePoints; }
    public void setAllGivePoints(int allGivePoints) { this.allGivePoints = allGivePoints; }
    /** The referral points (referalVar1); the claimable balance is these plus allPoints, less the var1 baseline. */
    public int getPoints() { return referralVar1; }
    public void setReferralVar1(int referralVar1) { this.referralVar1 = referralVar1; }
    public void setReferralVar2(int referralVar2) { this.referralVar2 = referralVar2; }
    /** Minutes to wait before the next game. */
    public int getWait() { return wait; }
    public void setWait(int wait) { this.wait = wait; }
    /** The withdrawal count: the number the level ("lvl") holds, 0 when it is not a number. */
    public int getWithdrawals() {
        try {
            return Integer.parseInt(levelName.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
