package data;

import android.content.Context;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class Preferences {

    /** AES with the key held by the string resource keyRes. */
    public static String encrypt(Context context, String text, int keyRes) throws Exception {
        return Base64.encodeToString(cipher(context, Cipher.ENCRYPT_MODE, keyRes).doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    public static String decrypt(Context context, String text, int keyRes) throws Exception {
        return new String(cipher(context, Cipher.DECRYPT_MODE, keyRes).doFinal(Base64.decode(text, Base64.NO_WRAP)), "UTF-8");
    }

    private static Cipher cipher(Context context, int mode, int keyRes) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(context.getString(keyRes).getBytes("UTF-8"), "AES"));
        return cipher;
    }

    /** The stored preference named by the string resource nameRes, or defaultValue. */
    public static String getString(Context context, String defaultValue, int nameRes) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString(context.getString(nameRes), defaultValue);
    }

    /** The label that the stored table (a JSON object named by the resource res) gives the text, else the text. */
    public static String localize(Context context, String text, int res) throws JSONException {
        return new JSONObject(getString(context, "{}", res)).optString(text, text);
    }
}
