// Stand-in for the symbol store, the outside server that the mapping upload posts to: a small
// HTTPS server on localhost. POST /v2/store/proguard with the multipart fields app, token, id and
// file gets 400 when one is missing, 401 when the token is not the one it was started with, else
// the file is stored as FOLDER/<app>/<id>/mapping.txt and the answer is 200. Anything else: 404.
// Usage: java SymbolStore.java PORT KEYSTORE PASSWORD TOKEN FOLDER
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SymbolStore {
  private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

  public static void main(String[] args) throws Exception {
    char[] password = args[2].toCharArray();
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(args[1])) {
      keyStore.load(in, password);
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
    keyManagers.init(keyStore, password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keyManagers.getKeyManagers(), null, null);

    HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", exchange -> {
      int code = 404;
      String type = exchange.getRequestHeaders().getFirst("Content-Type");
      if (exchange.getRequestMethod().equals("POST") && exchange.getRequestURI().getPath().equals("/v2/store/proguard")) {
        // ISO-8859-1 keeps every byte of the file as one char.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> form = new HashMap<>();
        String boundary = type == null || !type.contains("boundary=") ? null : type.substring(type.indexOf("boundary=") + 9);
        for (String part : boundary == null ? new String[0] : body.split(Pattern.quote("--" + boundary))) {
          int headersEnd = part.indexOf("\r\n\r\n");
          Matcher name = NAME.matcher(part);
          if (headersEnd > 0 && name.find() && name.start() < headersEnd) {
            form.put(name.group(1), part.substring(headersEnd + 4, part.length() - 2));
          }
        }
        if (!form.containsKey("app") || !form.containsKey("token") || !form.containsKey("id") || !form.containsKey("file")) {
          code = 400;
        } else if (!form.get("token").equals(args[3])) {
          code = 401;
        } else {
          Path file = Paths.get(args[4], form.get("app"), form.get("id"), "mapping.txt");
          Files.createDirectories(file.getParent());
          Files.write(file, form.get("file").getBytes(StandardCharsets.ISO_8859_1));
          System.out.println("Stored " + file);
          code = 200;
        }
      }
      exchange.sendResponseHeaders(code, -1);
      exchange.close();
    });
    server.start();
    System.out.println("Symbol store listening on https://localhost:" + args[0]);
  }
}
