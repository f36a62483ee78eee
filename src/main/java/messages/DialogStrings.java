/*
 * Fixed English texts for dialogs: a connection error title and message with retry and exit button
 * labels, a withdrawals-disabled notice and a VPN notice.
 */
package messages;

public class DialogStrings {
    public static final String claimDisabled = "Withdrawals are disabled at the moment. Please try again later.";
    public static final String connectionTitle = "Connection Error";
    public static final String connectionMessage = "Could not connect. Check your internet connection and try again.";
    public static final String retryButton = "Retry";
    public static final String exitButton = "Exit";
    public static final String vpnMessage = "Please turn off your VPN to continue.";
}
