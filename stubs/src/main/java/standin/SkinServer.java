// Stand-in for the game's profile and skin servers (a game's server, which no machine here reaches):
// an HTTPS server on 127.0.0.1 that answers from a folder of skins, <name>.png each.
//   /users/profiles/minecraft/<name>      {"id": <32 hex digits, stable per name>, "name": <name>}
//   /session/minecraft/profile/<id>       properties[0].value = Base64 of the textures JSON, whose
//                                         SKIN url points at /textures/<name>.png on this server
// Unknown names and ids get 404. Start: java -cp standin-game.jar standin.SkinServer <skins dir>
// <keystore.p12> <password> [port, 443 by default]
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

public final class SkinServer {

    public static HttpsServer start(Path skins, Path keystore, String password, int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(skins, exchange);
            }
        });
        server.start();
        return server;
    }

    private static void handle(Path skins, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String last = path.substring(path.lastIndexOf('/') + 1);
        Optional<Path> skin = Optional.empty();
        String body = null;
        if (path.startsWith("/users/profiles/minecraft/")) {
            skin = find(skins, last, false);
            if (skin.isPresent()) {
                JsonObject profile = new JsonObject();
                // The id is a name-based UUID of the lower-cased name, so it stays the same across
                // runs and case; the game's ids are random UUIDs not tied to the name.
                profile.addProperty("id", id(name(skin.get())));
                profile.addProperty("name", name(skin.get()));
                body = profile.toString();
            }
        } else if (path.startsWith("/session/minecraft/profile/")) {
            skin = find(skins, last, true);
            if (skin.isPresent()) {
                JsonObject skinUrl = new JsonObject();
                skinUrl.addProperty("url", "https://" + exchange.getRequestHeaders().getFirst("Host") + "/textures/" + skin.get().getFileName());
                JsonObject skinEntry = new JsonObject();
                skinEntry.add("SKIN", skinUrl);
                JsonObject textures = new JsonObject();
                // The textures JSON carries only the skin URL, while the game's also has
                // timestamp, profileId and profileName and may carry a cape and model metadata.
                textures.add("textures", skinEntry);
                JsonObject property = new JsonObject();
                property.addProperty("name", "textures");
                property.addProperty("value", Base64.getEncoder().encodeToString(textures.toString().getBytes(StandardCharsets.UTF_8)));
                JsonArray properties = new JsonArray();
                // No signature is added, while the game's session server signs the property when
                // asked with unsigned=false.
                properties.add(property);
                JsonObject profile = new JsonObject();
                profile.addProperty("id", last);
                profile.addProperty("name", name(skin.get()));
                profile.add("properties", properties);
                body = profile.toString();
            }
        } else if (path.startsWith("/textures/") && last.endsWith(".png")) {
            skin = find(skins, last.substring(0, last.length() - 4), false);
        }
        if (skin.isEmpty()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] bytes = body != null ? body.getBytes(StandardCharsets.UTF_8) : Files.readAllBytes(skin.get());
        exchange.getResponseHeaders().set("Content-Type", body != null ? "application/json" : "image/png");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The skin whose name (ignoring case) or id matches. */
    private static Optional<Path> find(Path skins, String key, boolean byId) throws IOException {
        try (Stream<Path> files = Files.list(skins)) {
            return files.filter(p -> p.getFileName().toString().endsWith(".png"))
                    .filter(p -> byId ? id(name(p)).equals(key) : name(p).equalsIgnoreCase(key))
                    .findFirst();
        }
    }

    private static String name(Path skin) {
        String file = skin.getFileName().toString();
        return file.substring(0, file.length() - 4);
    }

    static String id(String name) {
        return UUID.nameUUIDFromBytes(name.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 443;
        start(Path.of(args[0]), Path.of(args[1]), args[2], port);
        System.out.println("Skin server on https://127.0.0.1:" + port + " serving " + args[0]);
    }
}
