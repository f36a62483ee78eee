/*
 * Setters store values under fixed wire keys in an insertion-ordered map. requestString encodes
 * the non-null entries into one body, writes it, reads the whole reply as UTF-8 text and
 * disconnects; requestJson trims that text into a JSONObject or null. The map is never cleared, so
 * a second request from the same instance resends every field set before. openStream is separate:
 * it fetches a URL directly, without the fields.
 */
package network;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects the named fields its setters set and posts them form-encoded to a URL of AppConfig.
 * Callers run the requests inside AsyncTask background methods.
 */
public class ApiClient {
    /**
     * LinkedHashMap keeps keys in the order they were first set, and putting an existing key
     * replaces its value without moving it: setUserName, then setEmail, then setUserName again
     * still sends userName before email.
     */
    private final Map<String, String> fields = new LinkedHashMap<>();

    /**
     * Map keys are the wire names and can differ from the setter names: this setter writes key,
     * and setMacAddress writes mac.
     */
    public void setEncryptedKey(String encryptedKey) { fields.put("key", encryptedKey); }
    public void setUserId(String userId) { fields.put("userId", userId); }
    public void setUserName(String userName) { fields.put("userName", userName); }
    public void setEmail(String email) { fields.put("email", email); }
    public void setCode(String code) { fields.put("code", code); }
    public void setMacAddress(String macAddress) { fields.put("mac", macAddress); }
    public void setEarned(String earned) { fields.put("earned", earned); }
    public void setScore(String score) { fields.put("score", score); }
    public void setBonus(String bonus) { fields.put("bonus", bonus); }
    public void setScoreToken(String scoreToken) { fields.put("scoreToken", scoreToken); }
    public void setPendingCount(String pendingCount) { fields.put("pendingCount", pendingCount); }
    public void setPendingValue(String pendingValue) { fields.put("pendingValue", pendingValue); }
    public void setSection(String section) { fields.put("section", section); }
    public void setPoints(String points) { fields.put("points", points); }
    public void setCurrency(String currency) { fields.put("currency", currency); }
    public void setWithdrawalNumber(String withdrawalNumber) { fields.put("withdrawalNumber", withdrawalNumber); }
    public void setWallet(String wallet) { fields.put("wallet", wallet); }
    public void setCoin(String coin) { fields.put("coin", coin); }
    public void setVerificationCode(String verificationCode) { fields.put("verificationCode", verificationCode); }
    public void setSessionToken(String sessionToken) { fields.put("sessionToken", sessionToken); }
    public void setReferralCode(String referralCode) { fields.put("referralCode", referralCode); }
    public void setReferrerId(String referrerId) { fields.put("referrerId", referrerId); }

    /** Posts the fields and returns the reply text. */
    public String requestString(String url, Context context) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            // A null value drops the whole pair, so setCode(null) sends no code key at all rather
            // than an empty one.
            if (field.getValue() == null) {
                continue;
            }
            // The & goes only before the second and later pairs; keys and values are
            // percent-encoded as UTF-8 with spaces as +, so the value "a b&c" is sent as a+b%26c.
            body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(field.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
        }
        // The cast requires an http or https URL; another scheme such as file throws
        // ClassCastException here.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        // Without doOutput set, getOutputStream below throws ProtocolException.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The connection is made here, so an unreachable host fails with IOException before any
        // reply is read; closing the stream completes the request body.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        // A status of 400 or above makes getInputStream throw IOException, so error replies never
        // reach the caller as text.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The bytes are collected whole and decoded once, so a multi-byte UTF-8 character
            // split across two 4096-byte reads is not corrupted.
            for (int read; (read = in.read(buffer)) != -1; ) {
                reply.write(buffer, 0, read);
            }
            return reply.toString("UTF-8");
        } finally {
            // Runs after a full read or a read failure, releasing the connection either way.
            connection.disconnect();
        }
    }

    /** Posts the fields and returns the reply as a JSON object, or null when the reply is empty. */
    public JSONObject requestJson(String url, Context context) throws IOException, JSONException {
        // trim makes a whitespace-only reply count as empty; text that is not a JSON object, such
        // as an array, throws JSONException.
        String reply = requestString(url, context).trim();
        return reply.isEmpty() ? null : new JSONObject(reply);
    }

    public InputStream openStream(String url, Context context) throws IOException {
        // A plain GET that ignores the collected fields; the caller must close the returned
        // stream.
        return new URL(url).openStream();
    }
}
