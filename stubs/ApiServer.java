/*
 * Stand-in for the app's server, which can't be had here. It serves the paths the app calls under
 * /simpolo/ (signup.php, resendSMS.php, verifyotp.php, getProductDetails.php, placeOrder.php) from
 * the data files beside it (users.csv, products.csv, dealers.csv), and stands in for the SMS gateway
 * too: each one-time code it makes is printed on its console.
 * Run alone from the project's folder: java stubs/ApiServer.java [port]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;

public class ApiServer {

    static final String[] USER = {null, "id", "role", "email", "zone", "pnr", "schema_url", "pricelist_url"};
    static final String[] PRODUCT = {"id", "order_form", "icon_name", "collection", "category_size", "design_name"};
    static final String[] DEALER = {"id", "name", "party_name", "mobile", "city", null};

    final Map<String, String[]> users = new HashMap<>();
    final List<String[]> products;
    final List<String[]> dealers;
    /** The code each mobile was last sent; read by the tests as a person reads the SMS. */
    public final Map<String, String> otps = new ConcurrentHashMap<>();
    final Map<String, String[]> tokens = new ConcurrentHashMap<>();
    /** Each order taken, as "dealer id product list", e.g. "101 12:3,15:1". */
    public final List<String> orders = Collections.synchronizedList(new ArrayList<>());
    final SecureRandom random = new SecureRandom();

    public ApiServer(Path dataDir) throws IOException {
        for (String[] user : read(dataDir.resolve("users.csv"))) {
            users.put(user[0], user);
        }
        products = read(dataDir.resolve("products.csv"));
        dealers = read(dataDir.resolve("dealers.csv"));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new ApiServer(Path.of("stubs")).start(port);
        System.out.println("API stand-in on 127.0.0.1:" + port + "; point http.proxyHost and http.proxyPort at it");
    }

    public HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/simpolo/", this::handle);
        server.start();
        return server;
    }

    static List<String[]> read(Path file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                rows.add(line.split(","));
            }
        }
        return rows;
    }

    void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        String path = exchange.getRequestURI().getPath();
        String answer = answer(path.substring(path.lastIndexOf('/') + 1), params);
        byte[] bytes = (answer == null ? status("0", "No such path") : answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    String answer(String name, Map<String, String> params) {
        switch (name) {
            case "signup.php":
            case "resendSMS.php":
                return sendCode(params.get("mobile"));
            case "verifyotp.php":
                return verify(params.get("mobile"), params.get("otp"));
            case "getProductDetails.php":
                return productDetails(params);
            case "placeOrder.php":
                return placeOrder(params);
            default:
                return null;
        }
    }

    String sendCode(String mobile) {
        if (!users.containsKey(mobile)) {
            return status("0", "This mobile number is not registered");
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        otps.put(mobile, code);
        System.out.println("SMS to " + mobile + ": your code is " + code);
        return status("1", "A code has been sent to " + mobile);
    }

    String verify(String mobile, String otp) {
        String code = otps.get(mobile);
        if (code == null || !code.equals(otp)) {
            return status("0", "Wrong code, please try again");
        }
        otps.remove(mobile);
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        String[] user = users.get(mobile);
        tokens.put(token.toString(), user);
        String profile = record(USER, user).replaceFirst("\\{", "{\"token\":" + str(token.toString()) + ",");
        return "{\"status\":\"1\",\"msg\":[" + profile + "]}";
    }

    /** The user whose token and id the request carries, or null. */
    String[] user(Map<String, String> params) {
        String[] user = params.get("token") == null ? null : tokens.get(params.get("token"));
        return user != null && user[1].equals(params.get("user_id")) ? user : null;
    }

    String productDetails(Map<String, String> params) {
        String[] user = user(params);
        if (user == null) {
            return status("2", "Your session has expired, please log in again");
        }
        StringJoiner product = new StringJoiner(",", "[", "]");
        for (String[] row : products) {
            product.add(record(PRODUCT, row));
        }
        StringJoiner dealer = new StringJoiner(",", "[", "]");
        for (String[] row : dealers) {
            if (row[5].equals(user[4])) {
                dealer.add(record(DEALER, row));
            }
        }
        return "{\"status\":\"1\",\"msg\":{\"product\":" + product + ",\"dealer\":" + dealer + "}}";
    }

    String placeOrder(Map<String, String> params) {
        String[] user = user(params);
        if (user == null) {
            return status("2", "Your session has expired, please log in again");
        }
        String[] dealer = null;
        for (String[] row : dealers) {
            if (row[0].equals(params.get("dist_id")) && row[5].equals(user[4])) {
                dealer = row;
            }
        }
        if (dealer == null) {
            return status("0", "Please select a dealer of your zone");
        }
        String list = params.getOrDefault("product_id", "");
        int boxes = 0;
        for (String pair : list.split(",")) {
            String[] idBoxes = pair.split(":");
            if (idBoxes.length != 2 || !idBoxes[1].matches("[1-9][0-9]{0,5}") || !known(idBoxes[0])) {
                return status("0", "Not a product and box count: " + pair);
            }
            boxes += Integer.parseInt(idBoxes[1]);
        }
        orders.add(dealer[0] + " " + list);
        return status("1", "Order of " + boxes + " boxes placed for " + dealer[2]);
    }

    boolean known(String productId) {
        for (String[] row : products) {
            if (row[0].equals(productId)) {
                return true;
            }
        }
        return false;
    }

    static String record(String[] names, String[] row) {
        StringJoiner fields = new StringJoiner(",", "{", "}");
        for (int i = 0; i < names.length; i++) {
            if (names[i] != null) {
                fields.add(str(names[i]) + ":" + str(row[i]));
            }
        }
        return fields.toString();
    }

    static String status(String status, String msg) {
        return "{\"status\":" + str(status) + ",\"msg\":" + str(msg) + "}";
    }

    static String str(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
