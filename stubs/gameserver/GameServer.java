// Stands in for the memo game's server that network.AppConfig's routes reach: a plain stand-in on a loopback port.
package gameserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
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
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.*;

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
 * withdrawal e-mails are printed to stdout. Coin icons are served at "icon/COIN.png".
 */
public class GameServer {
    public static final String DEFAULT_RES = "src/main/res/values/game.xml";
    public static final int MIN_CLAIM_POINTS = 100, CLAIM_INTERVAL_HOURS = 168;
    public static final String POINT_RATE = "0.0001";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** Short name, name, price in USD, payable through Wallet1..Wallet5 (1/0), icon colour. */
    private static final String[][] COINS = {{"BTC", "Bitcoin", "60000", "11000", "F7931A"},
            {"ETH", "Ether", "3000", "11000", "627EEA"}, {"LTC", "Litecoin", "80", "10000", "345D9D"},
            {"BCH", "Bitcoin Cash", "400", "10000", "8DC351"}, {"DOGE", "Dogecoin", "0.15", "01000", "C2A633"},
            {"USDC", "USD Coin", "1", "01000", "2775CA"}};
    /** Names of Wallet1, Wallet2. */
    private static final List<String> WALLETS = Arrays.asList("Email Wallet", "Exchange Wallet");
    /** Code id, code, points, user ids ("" = everyone), last day. */
    private static final String[][] PROMOS = {{"1", "WELCOME", "50", "", "31/12/2099"},
            {"2", "WINNER", "500", "1", "31/12/2099"}, {"3", "SPRING", "100", "", "01/03/2020"}};
    private final Map<String, String> res = new HashMap<>();
    private final List<Account> accounts = new ArrayList<>();
    private final Set<String> issued = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    /** One player. Tests may set wait (minutes before a game counts again), state (1 = active) and lastClaim (ms, 0 = never). */
    public static class Account {
        public int id, points, wait, state = 1, referalVar1, referalVar2, givePoints, withdrawals, referrerId, games;
        public String email, code, token, withdrawalEmail = "";
        public long lastClaim;
        final long created = System.currentTimeMillis();
        final Map<String, String> walletEmails = new HashMap<>();
        final Set<String> redeemed = new HashSet<>();
        long codeTime;
        String[] pending; // e-mail, wallet id, code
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

    /** Adds an active account with this e-mail and game points; the first one gets id 1. */
    public synchronized Account addAccount(String email, int points) {
        Account account = new Account();
        account.id = accounts.size() + 1;
        account.email = email;
        account.points = points;
        account.code = String.format("%04X%d", random.nextInt(0x10000), account.id);
        account.token = hex();
        account.referalVar1 = account.referalVar2 = base();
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
        Account referrer = accounts.stream().filter(o -> o.code.equals(p.get("referralCode"))).findFirst().orElse(null);
        String out = path.startsWith("price/") && coin != null ? perUsd(coin)
                : switch (path) {
            case "key" -> {
                String text = hex();
                issued.add(text);
                yield text;
            }
            case "user" -> a == null ? "" : GSON.toJson(user(a));
            case "submit" -> submit(a, p);
            case "lastClaim" -> key(p, "adsencod", "ivKey") == null ? json("Err", "Invalid key") : a == null ? json("Err", "Unknown account")
                    : a.lastClaim == 0 ? "" : json("fecha", date(a.lastClaim), "fechaActual", date(System.currentTimeMillis()));
            case "claim" -> claim(a, p);
            case "emailCode" -> emailCode(a, p);
            case "confirmEmail" -> confirmEmail(a, p);
            case "cryptos", "wallets" -> list(path.equals("cryptos"), a, p);
            case "promoCode" -> {
                String[] promo = promo(1, p.get("code"));
                yield promo == null ? "" : json("codeId", promo[0], "code", promo[1], "points", promo[2],
                        "specificUserIds", promo[3].isEmpty() ? "false" : promo[3], "expirationDate", promo[4]);
            }
            case "redeemCode" -> redeem(a, p);
            case "referrals" -> {
                JsonArray referred = new JsonArray();
                accounts.stream().filter(o -> a != null && o.referrerId == a.id)
                        .forEach(o -> referred.add(obj("myEmail", o.email, "numberW", "" + o.withdrawals)));
                JsonObject list = new JsonObject();
                list.add("array", referred);
                yield referred.size() == 0 ? "" : GSON.toJson(list);
            }
            case "checkCode" -> referrer == null ? "" : json("userId", "" + referrer.id, "email", referrer.email);
            case "submitReferral" -> submitReferral(a, referrer, p);
            default -> null;
        };
        reply(ex, out == null ? 404 : 200, out != null && out.startsWith("{") ? "application/json" : "text/plain",
                (out == null ? "no such route" : out).getBytes(StandardCharsets.UTF_8));
    }

    /** The end of a game: its points count unless the account must wait; allPoints is the balance before them. */
    private String submit(Account a, Map<String, String> p) {
        int earned = number(p.get("earned"));
        if (a == null) {
            return json("Err", "Unknown account");
        }
        String key = key(p, "secretKey");
        if (key == null || !key.endsWith("#" + (earned + number(res.get("memo_score"))))) {
            return json("Err", "The score could not be checked");
        }
        String out = json("allPoints", "" + a.points, "wait", "" + a.wait);
        if (a.wait == 0) {
            a.points += earned;
            a.games++;
        }
        return out;
    }

    /** Pays the whole balance (a coin for ClaimActivity's currency, a coin through a wallet for ClaimMoneyActivity). */
    private String claim(Account a, Map<String, String> p) {
        if (key(p, "adsencod", "ivKey") == null || a == null) {
            return "Err: " + (a == null ? "unknown account" : "invalid key");
        }
        int balance = a.points + a.referalVar1 - base(), wallet = WALLETS.indexOf(p.get("wallet"));
        String[] coin = coin(p.getOrDefault("coin", p.get("currency")));
        String email = a.walletEmails.get("Wallet" + (wallet + 1));
        long now = System.currentTimeMillis();
        String refused = a.state != 1 ? "Your account has been disabled"
                : balance <= 0 || balance < MIN_CLAIM_POINTS ? "You must have at least " + MIN_CLAIM_POINTS + " Points"
                : now - a.lastClaim < CLAIM_INTERVAL_HOURS * 3600000L ? "You can only request withdrawals every " + CLAIM_INTERVAL_HOURS / 24 + " days"
                : coin == null || (p.containsKey("wallet") && (wallet < 0 || coin[3].charAt(wallet) != '1')) ? "This coin is not available here"
                : p.containsKey("wallet") && email == null ? "You still do not have an email associated with: " + p.get("wallet") : null;
        if (refused != null) {
            return "MSJ " + refused;
        }
        a.givePoints += balance;
        a.withdrawals++;
        a.points = 0;
        a.referalVar1 = a.referalVar2 = base();
        a.lastClaim = now;
        return email == null ? "OK" : "MSJ SM: " + balance + " Points sent in " + coin[0] + " to " + email;
    }

    /** Keeps a new code for the e-mail of a wallet (printed, as if mailed); one a minute. */
    private String emailCode(Account a, Map<String, String> p) {
        String email = p.getOrDefault("email", "").trim(), wallet = p.get("wallet");
        long now = System.currentTimeMillis();
        String refused = key(p, "ivKey") == null || a == null ? "MESSAGE-Your request could not be checked. Please try again-Error"
                : !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || !Arrays.asList("Wallet1", "Wallet2").contains(wallet) ? "MESSAGE-Enter a valid email for a listed wallet"
                : accounts.stream().anyMatch(o -> o != a && o.walletEmails.containsValue(email)) ? "ALREADY"
                : now - a.codeTime < 60000 ? "TIME-Please wait a minute before asking for a new code" : null;
        if (refused != null) {
            return refused;
        }
        a.pending = new String[]{email, wallet, String.format("%06d", random.nextInt(1000000))};
        a.codeTime = now;
        System.out.println("Verification code for " + email + " (user " + a.id + "): " + a.pending[2]);
        return "OK";
    }

    private String confirmEmail(Account a, Map<String, String> p) {
        if (key(p, "ivKey") == null || a == null) {
            return "Err: the request could not be checked";
        } else if (a.pending == null || !a.pending[0].equals(p.getOrDefault("email", "").trim()) || !a.pending[1].equals(p.get("wallet"))
                || !a.pending[2].equals(p.getOrDefault("verificationCode", "").trim())) {
            return "DIFF";
        }
        a.walletEmails.put(a.pending[1], a.pending[0]);
        a.withdrawalEmail = a.pending[0];
        a.pending = null;
        return "OK";
    }

    /** The coins, or the account's wallets. */
    private String list(boolean coins, Account a, Map<String, String> p) {
        if (key(p, "ivKey") == null || (!coins && a == null)) {
            return json("Err", coins || a != null ? "Invalid key" : "Unknown account");
        }
        JsonArray list = new JsonArray();
        for (String[] c : coins ? COINS : new String[0][]) {
            JsonObject item = obj("ImageUrl", baseUrl() + "icon/" + c[0] + ".png", "CryptoName", c[1], "CryptoShort", c[0], "PriceUSD", perUsd(c));
            for (int w = 0; w < 5; w++) {
                item.addProperty("Wallet" + (w + 1), c[3].charAt(w) - '0');
            }
            list.add(item);
        }
        for (int w = 0; !coins && w < WALLETS.size(); w++) {
            JsonObject item = obj("WalletEmail", a.walletEmails.getOrDefault("Wallet" + (w + 1), ""), "Name", WALLETS.get(w), "WalletId", "Wallet" + (w + 1));
            item.addProperty("NeedEmail", 1);
            item.addProperty("NeedAddress", 0);
            list.add(item);
        }
        JsonObject answer = new JsonObject();
        answer.add("array", list);
        return GSON.toJson(answer);
    }

    private String redeem(Account a, Map<String, String> p) {
        String[] promo = promo(0, p.get("code"));
        String refused = key(p, "app_key") == null ? "Your request could not be checked, try again"
                : a == null || promo == null ? "The code entered does not exist"
                : !promo[3].isEmpty() && !Arrays.asList(promo[3].split(",")).contains("" + a.id) ? "This code is not for your account"
                : LocalDate.parse(promo[4], DateTimeFormatter.ofPattern("dd/MM/yyyy")).isBefore(LocalDate.now()) ? "This code has expired"
                : !a.redeemed.add(promo[0]) ? "You have already redeemed this code" : null;
        if (refused == null) {
            a.points += number(promo[2]);
        }
        return refused == null ? "OK" : refused;
    }

    private String submitReferral(Account a, Account referrer, Map<String, String> p) {
        String refused = key(p, "key") == null || a == null || !a.token.equals(p.get("sessionToken")) ? "your session could not be checked"
                : referrer == null || !("" + referrer.id).equals(p.get("referrerId")) ? "the code entered does not exist"
                : referrer == a ? "you can not refer yourself" : a.referrerId != 0 ? "you already entered a code" : null;
        if (refused == null) {
            a.referrerId = referrer.id;
        }
        return refused == null ? "OK" : "Err: " + refused;
    }

    private JsonObject user(Account a) {
        return obj("code", a.code, "userId", "" + a.id, "email", a.email, "withdrawalEmail", a.withdrawalEmail,
                "lvl", "" + a.withdrawals, "language", "en", "country", "US", "allPoints", "" + a.points, "userStateId", "" + a.state,
                "allGivePoints", "" + a.givePoints, "referalVar1", "" + a.referalVar1, "referalVar2", "" + a.referalVar2,
                "wait", "" + a.wait, "token", a.token, "gameId", "" + (101 + a.games),
                "accountAge", "" + (System.currentTimeMillis() - a.created) / 86400000L, "referrerId", "" + a.referrerId,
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

    /** The decrypted "key" field when it holds an issued text under one of these key resources (using it up), else null. */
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

    /** The baseline of the referral values (var1). */
    private int base() {
        return number(res.get("var1"));
    }

    /** The coins one USD buys. */
    private static String perUsd(String[] coin) {
        return String.format(Locale.ROOT, "%.10f", 1 / Double.parseDouble(coin[2]));
    }

    private static String[] coin(String name) {
        return Arrays.stream(COINS).filter(c -> c[0].equals(name)).findFirst().orElse(null);
    }

    private static String[] promo(int column, String value) {
        return Arrays.stream(PROMOS).filter(c -> c[column].equals(value)).findFirst().orElse(null);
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

    private static JsonObject obj(String... pairs) {
        JsonObject json = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            json.addProperty(pairs[i], pairs[i + 1]);
        }
        return json;
    }

    private static String json(String... pairs) {
        return GSON.toJson(obj(pairs));
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> map = new HashMap<>();
        for (String pair : encoded.isEmpty() ? new String[0] : encoded.split("&")) {
            int eq = pair.indexOf('=');
            map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
