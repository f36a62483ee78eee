// Stands in for the memo game's server that network.AppConfig's routes reach: a plain stand-in on a loopback port.
package gameserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

/**
 * Answers the memo game's form posts from accounts kept in memory. The AES keys and the game's
 * point values are read from the app's string resource file. A "key" field must hold a text issued
 * by the "key" route (each good once), encrypted under the key resource its screen uses. Codes for
 * withdrawal e-mails are printed to stdout. Icons of the coins are served at "icon/COIN.png".
 */
public class GameServer {
    public static final String DEFAULT_RES = "src/main/res/values/game.xml";
    public static final int MIN_CLAIM_POINTS = 100, CLAIM_INTERVAL_HOURS = 168;
    public static final String POINT_RATE = "0.0001";
    private static final Gson GSON = new Gson();
    /** Short name, name, price in USD, payable through Wallet1..Wallet5 (1/0), icon colour. */
    private static final String[][] COINS = {{"BTC", "Bitcoin", "60000", "11000", "F7931A"},
            {"ETH", "Ether", "3000", "11000", "627EEA"}, {"LTC", "Litecoin", "80", "10000", "345D9D"},
            {"BCH", "Bitcoin Cash", "400", "10000", "8DC351"}, {"DOGE", "Dogecoin", "0.15", "01000", "C2A633"},
            {"USDC", "USD Coin", "1", "01000", "2775CA"}};
    /** Names of Wallet1, Wallet2. */
    private static final String[] WALLETS = {"Email Wallet", "Exchange Wallet"};
    /** Code id, code, points, user ids ("" = everyone), expiration date. */
    private static final String[][] PROMOS = {{"1", "WELCOME", "50", "", "31/12/2099"},
            {"2", "WINNER", "500", "1", "31/12/2099"}, {"3", "SPRING", "100", "", "01/03/2020"}};
    private final Map<String, String> res = new HashMap<>();
    private final List<Account> accounts = new ArrayList<>();
    private final Set<String> issued = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    /** One player. Tests may set wait (minutes before the next game counts) and state (1 = active). */
    public static class Account {
        public final int id;
        public final String email, code, token;
        public int points, wait, state = 1, referalVar1, referalVar2, givePoints, withdrawals, referrerId, games;
        public String withdrawalEmail = "";
        final long created = System.currentTimeMillis();
        final Map<String, String> walletEmails = new HashMap<>();
        final Set<String> redeemed = new HashSet<>();
        Date lastClaim;
        String[] pending; // e-mail, wallet id, code
        long pendingTime;

        Account(int id, String email, String code, String token, int points, int baseline) {
            this.id = id; this.email = email; this.code = code; this.token = token; this.points = points;
            referalVar1 = referalVar2 = baseline;
        }
    }

    public GameServer() throws IOException {
        this(DEFAULT_RES);
    }

    public GameServer(String resPath) throws IOException {
        try {
            NodeList strings = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(resPath))
                    .getElementsByTagName("string");
            for (int i = 0; i < strings.getLength(); i++) {
                res.put(strings.item(i).getAttributes().getNamedItem("name").getNodeValue(), strings.item(i).getTextContent());
            }
        } catch (Exception e) {
            throw new IOException("cannot read " + resPath, e);
        }
    }

    /** Starts on the loopback port given (0: a free one). */
    public GameServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Adds an active account with this e-mail and game points; the first gets id 1. */
    public synchronized Account addAccount(String email, int points) {
        int id = accounts.size() + 1;
        Account account = new Account(id, email, String.format("%04X%d", random.nextInt(0x10000), id),
                hex(), points, base());
        accounts.add(account);
        return account;
    }

    /** Arguments: [port [e-mail points]...]; prints the base URL. */
    public static void main(String[] args) throws IOException {
        GameServer game = new GameServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        for (int i = 1; i + 1 < args.length; i += 2) {
            game.addAccount(args[i], Integer.parseInt(args[i + 1]));
        }
        System.out.println(game.baseUrl());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        Map<String, String> p = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Account a = find(p);
        long now = System.currentTimeMillis();
        String[] coin = coin(path.replaceAll("^(icon|price)/|\\.(png|txt)$", ""));
        if (path.startsWith("icon/") && coin != null) {
            BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
            Graphics2D paint = image.createGraphics();
            paint.setColor(new Color(Integer.parseInt(coin[4], 16)));
            paint.fillRect(0, 0, 16, 16);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            reply(ex, 200, "image/png", png.toByteArray());
            return;
        }
        if (path.startsWith("price/") && coin != null) {
            text(ex, String.format(Locale.ROOT, "%.10f", 1 / Double.parseDouble(coin[2])));
            return;
        }
        switch (path) {
            case "key":
                String text = hex();
                issued.add(text);
                text(ex, text);
                return;
            case "user":
                text(ex, a == null ? "" : GSON.toJson(user(a, now)));
                return;
            case "submit":
                int earned = number(p.get("earned"));
                String key = key(p, "secretKey");
                if (a == null || key == null || !key.endsWith("#" + (earned + number(res.get("memo_score"))))) {
                    text(ex, GSON.toJson(obj("Err", a == null ? "Unknown account" : "The score could not be checked")));
                    return;
                }
                text(ex, GSON.toJson(obj("allPoints", "" + a.points, "wait", "" + a.wait)));
                if (a.wait == 0) {
                    a.points += earned;
                    a.games++;
                }
                return;
            case "lastClaim":
                text(ex, key(p, "adsencod", "ivKey") == null ? GSON.toJson(obj("Err", "Invalid key"))
                        : a == null ? GSON.toJson(obj("Err", "Unknown account")) : a.lastClaim == null ? ""
                        : GSON.toJson(obj("fecha", date(a.lastClaim.getTime()), "fechaActual", date(now))));
                return;
            case "claim":
                text(ex, claim(a, p, now));
                return;
            case "emailCode":
                String email = p.getOrDefault("email", "").trim();
                int wallet = Arrays.asList("Wallet1", "Wallet2").indexOf(p.get("wallet"));
                if (key(p, "ivKey") == null || a == null) {
                    text(ex, "MESSAGE-Your request could not be checked. Please try again-Error");
                } else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || wallet < 0) {
                    text(ex, "MESSAGE-Enter a valid email for a listed wallet");
                } else if (accounts.stream().anyMatch(o -> o != a && o.walletEmails.containsValue(email))) {
                    text(ex, "ALREADY");
                } else if (now - a.pendingTime < 60000) {
                    text(ex, "TIME-Please wait a minute before asking for a new code");
                } else {
                    a.pending = new String[]{email, p.get("wallet"), String.format("%06d", random.nextInt(1000000))};
                    a.pendingTime = now;
                    System.out.println("Verification code for " + email + " (user " + a.id + "): " + a.pending[2]);
                    text(ex, "OK");
                }
                return;
            case "confirmEmail":
                if (key(p, "ivKey") == null || a == null) {
                    text(ex, "Err: the request could not be checked");
                } else if (a.pending == null || !a.pending[0].equals(p.getOrDefault("email", "").trim())
                        || !a.pending[1].equals(p.get("wallet")) || !a.pending[2].equals(p.getOrDefault("verificationCode", "").trim())) {
                    text(ex, "DIFF");
                } else {
                    a.walletEmails.put(a.pending[1], a.pending[0]);
                    a.withdrawalEmail = a.pending[0];
                    a.pending = null;
                    text(ex, "OK");
                }
                return;
            case "cryptos":
            case "wallets":
                boolean coins = path.equals("cryptos");
                if (key(p, "ivKey") == null || (!coins && a == null)) {
                    text(ex, GSON.toJson(obj("Err", a == null && !coins ? "Unknown account" : "Invalid key")));
                    return;
                }
                JsonArray list = new JsonArray();
                for (String[] c : coins ? COINS : new String[0][]) {
                    JsonObject item = obj("ImageUrl", baseUrl() + "icon/" + c[0] + ".png", "CryptoName", c[1], "CryptoShort", c[0], "PriceUSD", c[2]);
                    for (int w = 0; w < 5; w++) {
                        item.addProperty("Wallet" + (w + 1), c[3].charAt(w) - '0');
                    }
                    list.add(item);
                }
                for (int w = 0; !coins && w < WALLETS.length; w++) {
                    JsonObject item = obj("WalletEmail", a.walletEmails.getOrDefault("Wallet" + (w + 1), ""), "Name", WALLETS[w], "WalletId", "Wallet" + (w + 1));
                    item.addProperty("NeedEmail", 1);
                    item.addProperty("NeedAddress", 0);
                    list.add(item);
                }
                JsonObject answer = new JsonObject();
                answer.add("array", list);
                text(ex, GSON.toJson(answer));
                return;
            case "promoCode":
            case "redeemCode":
                String[] promo = null;
                for (String[] each : PROMOS) {
                    promo = each[path.equals("promoCode") ? 1 : 0].equals(p.get("code")) ? each : promo;
                }
                if (path.equals("promoCode")) {
                    text(ex, promo == null ? "" : GSON.toJson(obj("codeId", promo[0], "code", promo[1], "points", promo[2],
                            "specificUserIds", promo[3].isEmpty() ? "false" : promo[3], "expirationDate", promo[4])));
                } else if (key(p, "app_key") == null) {
                    text(ex, "Your request could not be checked, try again");
                } else if (a == null || promo == null) {
                    text(ex, "The code entered does not exist");
                } else if (!promo[3].isEmpty() && !Arrays.asList(promo[3].split(",")).contains("" + a.id)) {
                    text(ex, "This code is not for your account");
                } else if (parseDate("dd/MM/yyyy", promo[4]) + 86400000L < now) {
                    text(ex, "This code has expired");
                } else if (!a.redeemed.add(promo[0])) {
                    text(ex, "You have already redeemed this code");
                } else {
                    a.points += number(promo[2]);
                    text(ex, "OK");
                }
                return;
            case "referrals":
                JsonArray referred = new JsonArray();
                for (Account o : accounts) {
                    if (a != null && o.referrerId == a.id) {
                        referred.add(obj("myEmail", o.email, "numberW", "" + o.withdrawals));
                    }
                }
                JsonObject referrals = new JsonObject();
                referrals.add("array", referred);
                text(ex, referred.size() == 0 ? "" : GSON.toJson(referrals));
                return;
            case "checkCode":
            case "submitReferral":
                Account referrer = accounts.stream().filter(o -> o.code.equals(p.get("referralCode"))).findFirst().orElse(null);
                if (path.equals("checkCode")) {
                    text(ex, referrer == null ? "" : GSON.toJson(obj("userId", "" + referrer.id, "email", referrer.email)));
                } else if (key(p, "key") == null || a == null || !a.token.equals(p.get("sessionToken"))) {
                    text(ex, "Err: your session could not be checked");
                } else if (referrer == null || !("" + referrer.id).equals(p.get("referrerId"))) {
                    text(ex, "Err: the code entered does not exist");
                } else if (referrer == a) {
                    text(ex, "Err: you can not refer yourself");
                } else if (a.referrerId != 0) {
                    text(ex, "Err: you already entered a code");
                } else {
                    a.referrerId = referrer.id;
                    text(ex, "OK");
                }
                return;
            default:
                reply(ex, 404, "text/plain", "no such route".getBytes(StandardCharsets.UTF_8));
        }
    }

    private String claim(Account a, Map<String, String> p, long now) {
        if (key(p, "adsencod", "ivKey") == null || a == null) {
            return "Err: " + (a == null ? "unknown account" : "invalid key");
        }
        int balance = a.points + a.referalVar1 - base();
        String[] coin = coin(p.getOrDefault("coin", p.get("currency")));
        int wallet = Arrays.asList(WALLETS).indexOf(p.get("wallet"));
        String email = a.walletEmails.get("Wallet" + (wallet + 1));
        if (a.state != 1) {
            return "MSJ Your account has been disabled";
        } else if (balance <= 0 || balance < MIN_CLAIM_POINTS) {
            return "MSJ You must have at least " + MIN_CLAIM_POINTS + " Points";
        } else if (a.lastClaim != null && now - a.lastClaim.getTime() < CLAIM_INTERVAL_HOURS * 3600000L) {
            return "MSJ You can only request withdrawals every " + CLAIM_INTERVAL_HOURS / 24 + " days";
        } else if (coin == null || (p.containsKey("wallet") && (wallet < 0 || coin[3].charAt(wallet) != '1'))) {
            return "MSJ This coin can not be paid through this wallet";
        } else if (p.containsKey("wallet") && email == null) {
            return "MSJ You still do not have an email associated with: " + p.get("wallet");
        }
        a.givePoints += balance;
        a.withdrawals++;
        a.points = 0;
        a.referalVar1 = a.referalVar2 = base();
        a.lastClaim = new Date(now);
        return email == null ? "OK" : "MSJ SM: " + balance + " Points sent in " + coin[0] + " to " + email;
    }

    private JsonObject user(Account a, long now) {
        return obj("code", a.code, "userId", "" + a.id, "email", a.email, "withdrawalEmail", a.withdrawalEmail,
                "lvl", "1", "language", "en", "country", "US", "allPoints", "" + a.points, "userStateId", "" + a.state,
                "allGivePoints", "" + a.givePoints, "referalVar1", "" + a.referalVar1, "referalVar2", "" + a.referalVar2,
                "wait", "" + a.wait, "token", a.token, "gameId", "" + (101 + a.games),
                "accountAge", "" + (now - a.created) / 86400000L, "referrerId", "" + a.referrerId,
                "shareLink", baseUrl() + "?ref=" + a.code, "claimEnabled", "true", "minClaimPoints", "" + MIN_CLAIM_POINTS,
                "claimIntervalHours", "" + CLAIM_INTERVAL_HOURS, "pointRate", POINT_RATE, "adTypes", "",
                "adColonyAppId", "false", "adColonyZoneId", "");
    }

    /** The account the fields name: by userId, else code, else userName (its e-mail). */
    private Account find(Map<String, String> p) {
        for (Account a : accounts) {
            if (p.containsKey("userId") ? p.get("userId").equals("" + a.id)
                    : p.containsKey("code") ? p.get("code").equals(a.code) : a.email.equals(p.get("userName"))) {
                return a;
            }
        }
        return null;
    }

    /** The decrypted "key" field when it holds an issued text under one of these key resources (the text is used up), else null. */
    private String key(Map<String, String> p, String... keyNames) {
        for (String name : keyNames) {
            try {
                byte[] bytes = HexFormat.of().parseHex(p.get("key"));
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(res.get(name).getBytes(StandardCharsets.UTF_8), "AES"),
                        new IvParameterSpec(bytes, 0, 16));
                String text = new String(cipher.doFinal(bytes, 16, bytes.length - 16), StandardCharsets.UTF_8).trim();
                if (issued.remove(text.split("#")[0])) {
                    return text;
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    private String hex() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private int base() {
        return number(res.get("var1"));
    }

    private static String[] coin(String name) {
        return Arrays.stream(COINS).filter(c -> c[0].equals(name)).findFirst().orElse(null);
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static String date(long time) {
        return new SimpleDateFormat("dd/MM/yyyy-HH:mm:ss").format(new Date(time));
    }

    private static long parseDate(String format, String text) {
        try {
            return new SimpleDateFormat(format).parse(text).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    private static JsonObject obj(String... pairs) {
        JsonObject json = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            json.addProperty(pairs[i], pairs[i + 1]);
        }
        return json;
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> map = new HashMap<>();
        if (!encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static void text(HttpExchange ex, String text) throws IOException {
        reply(ex, 200, text.startsWith("{") ? "application/json" : "text/plain", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
