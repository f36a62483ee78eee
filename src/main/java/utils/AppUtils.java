/*
 * Static helpers used across the app's screens: dialogs and toasts, network and VPN checks, hex
 * and space padding for text that is then encrypted, the Wi-Fi hardware address, window flags, an
 * interstitial ad request, keyboard hiding and input checks. No method keeps state between calls;
 * each reads what it needs from the Context or Activity passed in. The message methods that take
 * an Activity check isFinishing first, while those taking only a Context show their dialog without
 * that check.
 */
package utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyZone;

import data.UserSession;
import messages.DialogStrings;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Date;

public class AppUtils {

    /**
     * Builds an OK-only dialog on the given context; the button's null listener means a tap just
     * dismisses it.
     */
    public static void showMessage(Context context, String message) {
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton("OK", null).show();
    }

    public static void showMessage(Activity activity, Context context, String message) {
        // Drops the message when the activity is finishing, so no dialog is put on a window that
        // is going away; the dialog itself is built on the context argument.
        if (!activity.isFinishing()) {
            showMessage(context, message);
        }
    }

    public static void showMessageDialog(Activity activity, Context context, String message, String title, String button) {
        if (!activity.isFinishing()) {
            // Same finishing check as above, with a caller-chosen title and button text.
            new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(button, null).show();
        }
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showErrorCode(Context context, int code) {
        // The code is appended to a fixed text: 503 gives "An error has occurred, try again.
        // ERROR: 503".
        showMessage(context, "An error has occurred, try again. ERROR: " + code);
    }

    public static void showConnectionError(Context context) {
        showMessage(context, DialogStrings.connectionMessage);
    }

    public static boolean isOnline(Context context) {
        // getActiveNetworkInfo is null when there is no default network, which counts as offline,
        // as does a network that is present but not connected.
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isVpnActive(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        // No capabilities for the active network counts as no VPN; otherwise only the VPN
        // transport flag decides.
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    /** Hex digits, two per byte. */
    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // %02x formats a byte as unsigned, so negative bytes do not sign-extend: {0x0A, -1}
            // gives "0aff", always two characters per byte.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** Pads the text with spaces to a whole number of cipher blocks before it is encrypted. */
    public static String padText(String text) {
        StringBuilder padded = new StringBuilder(text);
        // The do-while appends at least one space even when the length is already a multiple of
        // 16: 5 characters become 16, 16 become 32, and an empty text becomes 16. Length here
        // counts Java chars.
        do {
            padded.append(' ');
        } while (padded.length() % 16 != 0);
        return padded.toString();
    }

    /** The Wi-Fi interface's hardware address, read where WifiInfo hides it. */
    public static String getMacAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = networkInterface.getHardwareAddress();
                // Only the interface named wlan0, in any letter case, with a non-null address is
                // used; all other interfaces are skipped.
                if (networkInterface.getName().equalsIgnoreCase("wlan0") && mac != null) {
                    StringBuilder address = new StringBuilder();
                    for (byte b : mac) {
                        // A colon goes before every byte but the first, in upper-case hex: bytes
                        // 0x0A 0x1B 0xFF give "0A:1B:FF".
                        address.append(address.length() == 0 ? "" : ":").append(String.format("%02X", b));
                    }
                    return address.toString();
                }
            }
        } catch (Exception ignored) {
        }
        // Reached when no wlan0 address is found or the lookup throws; callers get this fixed
        // value rather than null.
        return "02:00:00:00:00:00";
    }

    public static void initActivity(Activity activity) {
        // Passing FLAG_FULLSCREEN as both value and mask sets that one flag and leaves the other
        // window flags as they were.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /** Keeps the screen on, or lets it turn off again. */
    public static void applyScreenSetting(Context context, Activity activity, boolean keepOn) {
        // addFlags and clearFlags change only the keep-screen-on bit, so other window flags are
        // kept.
        if (keepOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /** Requests an interstitial and, when show is set and one filled, shows it; returns whether an ad showed. */
    public static boolean tryShowAd(Context context, Activity activity, boolean show) {
        // A one-element array lets the anonymous listener store the ad, since a captured local
        // variable must be effectively final.
        final AdColonyInterstitial[] filled = new AdColonyInterstitial[1];
        AdColony.requestInterstitial(UserSession.adColonyZoneId, new AdColonyInterstitialListener() {
            public void onRequestFilled(AdColonyInterstitial ad) { filled[0] = ad; }
            public void onRequestNotFilled(AdColonyZone zone) { }
            public void onOpened(AdColonyInterstitial ad) { }
            public void onClosed(AdColonyInterstitial ad) { }
            public void onExpiring(AdColonyInterstitial ad) { }
        }, null);
        // The && chain stops at the first false test: with show false nothing is checked or shown,
        // and isExpired and show are called only on a non-null ad.
        return show && filled[0] != null && !filled[0].isExpired() && filled[0].show();
    }

    public static void hideKeyboard(Activity activity) {
        // Uses the decor view's window token, so the caller needs no focused view.
        hideKeyboard(activity, activity.getWindow().getDecorView());
    }

    public static void hideKeyboard(Activity activity, View view) {
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean isValidEmail(String email) {
        // Null is rejected before the pattern is consulted.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isValidBirthDate(Date birthDate) {
        // Must be strictly before the current instant: a date equal to now or later is rejected,
        // and so is null.
        return birthDate != null && birthDate.before(new Date());
    }

    public static float dpToPx(int dp, Context context) {
        // Scales by the display density factor: 16 dp at density 2.0 gives 32.0 px; the float
        // result is not rounded.
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
