/*
 * Small working replacement of the game API server (NesEmuAPIConfig.HOST_URL), which can't be
 * had here. It listens on 127.0.0.1 and answers suggest.php, buy.php and update.php from the
 * catalogue that its caller gives it, and serves the pictures and APKs that its replies point to.
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class ApiServer implements HttpHandler {

    private final HttpServer mServer;
    private final Map<Integer, JSONObject> mGames = new TreeMap<Integer, JSONObject>();
    private final Map<String, JSONObject> mVersions = new HashMap<String, JSONObject>();
    private final Map<String, byte[]> mFiles = new HashMap<String, byte[]>();
    private String mBuyPictureUrl;

    public ApiServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this);
    }

    /**
     * Builds a server from a catalogue file: lines "game.ID=name|packageName|picture|apk",
     * "version.ID=versionInt|message|apk" and "buy=picture", file names beside the catalogue.
     */
    public static ApiServer load(File catalogue) throws IOException, JSONException {
        Properties lines = new Properties();
        InputStreamReader reader = new InputStreamReader(new FileInputStream(catalogue), "UTF-8");
        try {
            lines.load(reader);
        } finally {
            reader.close();
        }
        File dir = catalogue.getParentFile();
        ApiServer server = new ApiServer();
        for (String key : lines.stringPropertyNames()) {
            String[] v = lines.getProperty(key).split("\\|");
            if (key.startsWith("game.")) {
                server.addGame(Integer.parseInt(key.substring(5)), v[0], v[1], read(dir, v[2]), read(dir, v[3]));
            } else if (key.startsWith("version.")) {
                server.addVersion(Integer.parseInt(key.substring(8)), Integer.parseInt(v[0]), v[1], read(dir, v[2]));
            } else if (key.equals("buy")) {
                server.setBuyPicture(read(dir, v[0]));
            }
        }
        return server;
    }

    private static byte[] read(File dir, String name) throws IOException {
        return Files.readAllBytes(new File(dir, name).toPath());
    }

    public void addGame(int id, String name, String packageName, byte[] picture, byte[] apk) throws JSONException {
        JSONObject game = new JSONObject();
        game.put("name", name);
        game.put("img", putFile("game" + id + ".png", picture));
        game.put("apk_url", putFile("game" + id + ".apk", apk));
        game.put("packageName", packageName);
        mGames.put(id, game);
    }

    public void addVersion(int id, int versionInt, String message, byte[] apk) throws JSONException {
        JSONObject version = new JSONObject();
        version.put("version_int", versionInt);
        version.put("message", message);
        version.put("apk_url", putFile("update" + id + ".apk", apk));
        mVersions.put(String.valueOf(id), version);
    }

    public void setBuyPicture(byte[] picture) {
        mBuyPictureUrl = putFile("buy.png", picture);
    }

    /**
     * Serves bytes under /files/name and returns their address on this server.
     */
    public String putFile(String name, byte[] bytes) {
        mFiles.put("/files/" + name, bytes);
        return getUrl() + "files/" + name;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // A proxied request carries the absolute URI; only its path and query matter here.
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getQuery());
        try {
            if (mFiles.containsKey(path)) {
                reply(exchange, 200, mFiles.get(path));
            } else if (path.equals("/suggest.php")) {
                JSONArray data = new JSONArray();
                for (Map.Entry<Integer, JSONObject> game : mGames.entrySet()) {
                    if (!String.valueOf(game.getKey()).equals(query.get("refid"))) {
                        data.put(game.getValue());
                    }
                }
                replyJson(exchange, data);
            } else if (path.equals("/buy.php")) {
                replyJson(exchange, mBuyPictureUrl == null ? null : new JSONObject().put("qr_img", mBuyPictureUrl));
            } else if (path.equals("/update.php")) {
                replyJson(exchange, mVersions.get(query.get("id")));
            } else {
                reply(exchange, 404, "not found".getBytes("UTF-8"));
            }
        } catch (JSONException e) {
            reply(exchange, 500, e.toString().getBytes("UTF-8"));
        }
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                params.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
        }
        return params;
    }

    /**
     * data null gives a "fail" result, as for an unknown id.
     */
    private static void replyJson(HttpExchange exchange, Object data) throws IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("result", data == null ? "fail" : "success");
        if (data != null) {
            body.put("data", data);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        reply(exchange, 200, body.toString().getBytes("UTF-8"));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
