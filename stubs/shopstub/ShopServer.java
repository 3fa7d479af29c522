/*
 * Stand-in for the shop's server, which cannot be had here (not the shop's own code): a small HTTP server on
 * loopback that answers what MainActivity.GetHTTPTask asks under /android21/ (now.php, id.php, getTable.php,
 * saveOrders.php) from an in-memory H2 database loaded from an SQL data file.
 * Settings: -Dshop.port (8088), -Dshop.data (stubs/shop.sql).
 */
package shopstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.h2.tools.RunScript;
import org.json.JSONArray;
import org.json.JSONObject;

public class ShopServer {
    interface Answer {
        String answer(HttpExchange exchange) throws Exception;
    }

    public final Connection db;
    private final HttpServer http;

    public ShopServer(int port, String dataFile) throws Exception {
        db = DriverManager.getConnection("jdbc:h2:mem:");
        try (Reader sql = Files.newBufferedReader(Paths.get(dataFile))) {
            RunScript.execute(db, sql);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        serve("now.php", ex -> LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        serve("id.php", ex -> managerOf(ex.getRequestURI().getQuery().replaceFirst("^IMEI=", "")));
        serve("getTable.php", ex -> getTable(new JSONObject(body(ex))));
        serve("saveOrders.php", ex -> saveOrders(new JSONObject(body(ex))));
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() throws Exception {
        http.stop(0);
        db.close();
    }

    private void serve(String name, Answer answer) {
        http.createContext("/android21/" + name, ex -> {
            int status = 200;
            String text;
            try {
                text = answer.answer(ex);
            } catch (Exception e) {
                status = 500;
                text = e.toString();
            }
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private static String body(HttpExchange ex) throws Exception {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private String managerOf(String imei) throws Exception {
        try (PreparedStatement st = db.prepareStatement("select MANAGER from DEVICES where IMEI=?")) {
            st.setString(1, imei);
            ResultSet rs = st.executeQuery();
            return rs.next() ? rs.getString(1) : "0";
        }
    }

    private String getTable(JSONObject request) throws Exception {
        String sql = "select " + request.getString("What") + " from \"" + request.getString("Table") + "\"";
        if (!request.getString("WH").isEmpty()) sql += " where " + request.getString("WH");
        JSONArray rows = new JSONArray();
        try (Statement st = db.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                JSONObject row = new JSONObject();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i), rs.getString(i) == null ? JSONObject.NULL : rs.getString(i));
                }
                rows.put(row);
            }
        }
        return rows.toString();
    }

    private String saveOrders(JSONObject request) throws Exception {
        JSONArray headers = request.getJSONArray("Headers");
        JSONArray lines = request.getJSONArray("Strings");
        JSONArray saved = new JSONArray();
        try (PreparedStatement h = db.prepareStatement("insert into ORDERS_H (ORDER_ID, ORDER_DATE, CLIENT, ADDRESS,"
                + " COMMENT, CLIENT_NAME, CLIENT_ADDRESS, IMEI, EMAIL) values (?, ?, ?, ?, ?, ?, ?, ?, ?)");
             PreparedStatement d = db.prepareStatement("insert into ORDERS_D (ORDER_ID, PRODUCT, QTY, SUM) values (?, ?, ?, ?)")) {
            for (int i = 0; i < headers.length(); i++) {
                JSONObject o = headers.getJSONObject(i);
                String[] values = {o.getString("_id"), o.getString("date"), o.getString("client"), o.getString("address"),
                        o.getString("comment"), o.getString("clientName"), o.getString("clientAddress"),
                        o.optString("IMEI"), o.getString("email")};
                for (int v = 0; v < values.length; v++) {
                    h.setString(v + 1, v >= 4 ? URLDecoder.decode(values[v], "UTF-8") : values[v]);
                }
                h.executeUpdate();
                saved.put(o.getString("_id"));
            }
            for (int i = 0; i < lines.length(); i++) {
                JSONObject o = lines.getJSONObject(i);
                d.setString(1, o.getString("orderID"));
                d.setString(2, o.getString("product"));
                d.setString(3, o.getString("qty"));
                d.setString(4, o.getString("sum"));
                d.executeUpdate();
            }
        }
        return saved.toString();
    }

    public static void main(String[] args) throws Exception {
        ShopServer server = new ShopServer(Integer.getInteger("shop.port", 8088), System.getProperty("shop.data", "stubs/shop.sql"));
        System.out.println("Shop stand-in: http://127.0.0.1:" + server.port() + "/android21/");
    }
}
