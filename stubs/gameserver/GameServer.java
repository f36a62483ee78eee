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

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> fields = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Account account = find(fields);
        String[] coin = coin(path.replaceAll("^(icon|price)/|\\.(png|txt)$", ""));
        if (path.startsWith("icon/") && coin != null) {
            BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
            Graphics2D paint = image.createGraphics();
            paint.setColor(new Color(Integer.parseInt(coin[4], 16)));
            paint.fillRect(0, 0, 16, 16);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            reply(exchange, 200, "image/png", png.toByteArray());
            return;
        }
        Account referrer = accounts.stream().filter(other -> other.code.equals(fields.get("referralCode"))).findFirst().orElse(null);
        String out = path.startsWith("price/") && coin != null ? perUsd(coin)
                : switch (path) {
            case "key" -> {
                String text = hex();
                issued.add(text);
                yield text;
            }
            case "user" -> account == null ? "" : GSON.toJson(user(account));
            case "submit" -> submit(account, fields);
            case "lastClaim" -> key(fields, "adsencod", "ivKey") == null ? json("Err", "Invalid key") : account == null ? json("Err", "Unknown account")
                    : account.lastClaim == 0 ? "" : json("fecha", date(account.lastClaim), "fechaActual", date(System.currentTimeMillis()));
            case "claim" -> claim(account, fields);
            case "emailCode" -> emailCode(account, fields);
            case "confirmEmail" -> confirmEmail(account, fields);
            case "cryptos", "wallets" -> list(path.equals("cryptos"), account, fields);
            case "promoCode" -> {
                String[] promo = promo(1, fields.get("code"));
                yield promo == null ? "" : json("codeId", promo[0], "code", promo[1], "points", promo[2],
                        "specificUserIds", promo[3].isEmpty() ? "false" : promo[3], "expirationDate", promo[4]);
            }
            case "redeemCode" -> redeem(account, fields);
            case "referrals" -> {
                JsonArray referred = new JsonArray();
                accounts.stream().filter(other -> account != null && other.referrerId == account.id)
                        .forEach(other -> referred.add(obj("myEmail", other.email, "numberW", "" + other.withdrawals)));
                JsonObject list = new JsonObject();
                list.add("array", referred);
                yield referred.size() == 0 ? "" : GSON.toJson(list);
            }
            case "checkCode" -> referrer == null ? "" : json("userId", "" + referrer.id, "email", referrer.email);
            case "submitReferral" -> submitReferral(account, referrer, fields);
            default -> null;
        };
        reply(exchange, out == null ? 404 : 200, out != null && out.startsWith("{") ? "application/json" : "text/plain",
                (out == null ? "no such route" : out).getBytes(StandardCharsets.UTF_8));
    }

    /** The end of a game: its points count unless the account must wait; allPoints is the balance before them. */
    private String submit(Account account, Map<String, String> fields) {
        int earned = number(fields.get("earned"));
        if (account == null) {
            return json("Err", "Unknown account");
        }
        String key = key(fields, "secretKey");
        if (key == null || !key.endsWith("#" + (earned + number(res.get("memo_score"))))) {
            return json("Err", "The score could not be checked");
        }
        String out = json("allPoints", "" + account.points, "wait", "" + account.wait);
        if (account.wait == 0) {
            account.points += earned;
            account.games++;
        }
        return out;
    }

    /** Pays the whole balance (a coin for ClaimActivity's currency, a coin through a wallet for ClaimMoneyActivity). */
    private String claim(Account account, Map<String, String> fields) {
        if (key(fields, "adsencod", "ivKey") == null || account == null) {
            return "Err: " + (account == null ? "unknown account" : "invalid key");
        }
        int balance = account.points + account.referalVar1 - base(), wallet = WALLETS.indexOf(fields.get("wallet"));
        String[] coin = coin(fields.getOrDefault("coin", fields.get("currency")));
        String email = account.walletEmails.get("Wallet" + (wallet + 1));
        long now = System.currentTimeMillis();
        String refused = account.state != 1 ? "Your account has been disabled"
                : balance <= 0 || balance < MIN_CLAIM_POINTS ? "You must have at least " + MIN_CLAIM_POINTS + " Points"
                : now - account.lastClaim < CLAIM_INTERVAL_HOURS * 3600000L ? "You can only request withdrawals every " + CLAIM_INTERVAL_HOURS / 24 + " days"
                : coin == null || (fields.containsKey("wallet") && (wallet < 0 || coin[3].charAt(wallet) != '1')) ? "This coin is not available here"
                : fields.containsKey("wallet") && email == null ? "You still do not have an email associated with: " + fields.get("wallet") : null;
        if (refused != null) {
            return "MSJ " + refused;
        }
        account.givePoints += balance;
        account.withdrawals++;
        account.points = 0;
        account.referalVar1 = account.referalVar2 = base();
        account.lastClaim = now;
        return email == null ? "OK" : "MSJ SM: " + balance + " Points sent in " + coin[0] + " to " + email;
    }

    /** Keeps a new code for the e-mail of a wallet (printed, as if mailed); one a minute. */
    private String emailCode(Account account, Map<String, String> fields) {
        String email = fields.getOrDefault("email", "").trim(), wallet = fields.get("wallet");
        long now = System.currentTimeMillis();
        String refused = key(fields, "ivKey") == null || account == null ? "MESSAGE-Your request could not be checked. Please try again-Error"
                : !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || !Arrays.asList("Wallet1", "Wallet2").contains(wallet) ? "MESSAGE-Enter a valid email for a listed wallet"
                : accounts.stream().anyMatch(other -> other != account && other.walletEmails.containsValue(email)) ? "ALREADY"
                : now - account.codeTime < 60000 ? "TIME-Please wait a minute before asking for a new code" : null;
        if (refused != null) {
            return refused;
        }
        account.pending = new String[]{email, wallet, String.format("%06d", random.nextInt(1000000))};
        account.codeTime = now;
        System.out.println("Verification code for " + email + " (user " + account.id + "): " + account.pending[2]);
        return "OK";
    }

    private String confirmEmail(Account account, Map<String, String> fields) {
        if (key(fields, "ivKey") == null || account == null) {
            return "Err: the request could not be checked";
        } else if (account.pending == null || !account.pending[0].equals(fields.getOrDefault("email", "").trim()) || !account.pending[1].equals(fields.get("wallet"))
                || !account.pending[2].equals(fields.getOrDefault("verificationCode", "").trim())) {
            return "DIFF";
        }
        account.walletEmails.put(account.pending[1], account.pending[0]);
        account.withdrawalEmail = account.pending[0];
        account.pending = null;
        return "OK";
    }

    /** The coins, or the account's wallets. */
    private String list(boolean coins, Account account, Map<String, String> fields) {
        if (key(fields, "ivKey") == null || (!coins && account == null)) {
            return json("Err", coins || account != null ? "Invalid key" : "Unknown account");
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
            JsonObject item = obj("WalletEmail", account.walletEmails.getOrDefault("Wallet" + (w + 1), ""), "Name", WALLETS.get(w), "WalletId", "Wallet" + (w + 1));
            item.addProperty("NeedEmail", 1);
            item.addProperty("NeedAddress", 0);
            list.add(item);
        }
        JsonObject answer = new JsonObject();
        answer.add("array", list);
        return GSON.toJson(answer);
    }

    private String redeem(Account account, Map<String, String> fields) {
        String[] promo = promo(0, fields.get("code"));
        String refused = key(fields, "app_key") == null ? "Your request could not be checked, try again"
                : account == null || promo == null ? "The code entered does not exist"
                : !promo[3].isEmpty() && !Arrays.asList(promo[3].split(",")).contains("" + account.id) ? "This code is not for your account"
                : LocalDate.parse(promo[4], DateTimeFormatter.ofPattern("dd/MM/yyyy")).isBefore(LocalDate.now()) ? "This code has expired"
                : !account.redeemed.add(promo[0]) ? "You have already redeemed this code" : null;
        if (refused == null) {
            account.points += number(promo[2]);
        }
        return refused == null ? "OK" : refused;
    }

    private String submitReferral(Account account, Account referrer, Map<String, String> fields) {
        String refused = key(fields, "key") == null || account == null || !account.token.equals(fields.get("sessionToken")) ? "your session could not be checked"
                : referrer == null || !("" + referrer.id).equals(fields.get("referrerId")) ? "the code entered does not exist"
                : referrer == account ? "you can not refer yourself" : account.referrerId != 0 ? "you already entered a code" : null;
        if (refused == null) {
            account.referrerId = referrer.id;
        }
        return refused == null ? "OK" : "Err: " + refused;
    }

    private JsonObject user(Account account) {
        return obj("code", account.code, "userId", "" + account.id, "email", account.email, "withdrawalEmail", account.withdrawalEmail,
                "lvl", "" + account.withdrawals, "language", "en", "country", "US", "allPoints", "" + account.points, "userStateId", "" + account.state,
                "allGivePoints", "" + account.givePoints, "referalVar1", "" + account.referalVar1, "referalVar2", "" + account.referalVar2,
                "wait", "" + account.wait, "token", account.token, "gameId", "" + (101 + account.games),
                "accountAge", "" + (System.currentTimeMillis() - account.created) / 86400000L, "referrerId", "" + account.referrerId,
                "shareLink", baseUrl() + "?ref=" + account.code, "claimEnabled", "true", "minClaimPoints", "" + MIN_CLAIM_POINTS,
                "claimIntervalHours", "" + CLAIM_INTERVAL_HOURS, "pointRate", POINT_RATE, "adTypes", "",
                "adColonyAppId", "false", "adColonyZoneId", "");
    }

    /** The account the fields name: by userId, else code, else userName (its e-mail). */
    private Account find(Map<String, String> fields) {
        for (Account account : accounts) {
            if (fields.containsKey("userId") ? fields.get("userId").equals("" + account.id)
                    : fields.containsKey("code") ? fields.get("code").equals(account.code) : account.email.equals(fields.get("userName"))) {
                return account;
            }
        }
        return null;
    }

    /** The decrypted "key" field when it holds an issued text under one of these key resources (using it up), else null. */
    private String key(Map<String, String> fields, String... keyNames) {
        for (String name : keyNames) {
            try {
                byte[] bytes = HexFormat.of().parseHex(fields.get("key"));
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

    private static void reply(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
