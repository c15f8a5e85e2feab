/*
 * Looks up a string setting by a path of nested JSON keys. Unless a system property supplies the
 * value, it reads and parses the bundled config.json again on each call.
 */
package io.embrace.android.gradle.swazzler.config;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * The plugin's settings, bundled as config.json. A JVM system property named by the dotted key
 * path, e.g. -Dembrace.services.symbol-store.host=localhost:8443, takes the bundled value's place.
 */
public class ConfigStore {

  private static final String CONFIG_FILE = "config.json";

  public String get(String... keys) throws ConfigStoreException {
    String path = String.join(".", keys);
    String override = System.getProperty(path);
    if (override != null) {
      return override;
    }

    Object value;
    // The resource name is relative, so it resolves inside ConfigStore's own package on the
    // classpath.
    try (Reader reader = new InputStreamReader(ConfigStore.class.getResourceAsStream(CONFIG_FILE), StandardCharsets.UTF_8)) {
      value = new JSONParser().parse(reader);
    } catch (IOException | ParseException e) {
      throw new ConfigStoreException("Failed reading " + CONFIG_FILE, e);
    }

    // Each key must name an entry of a JSON object. For example, keys a, b on {"a":{"b":1}} give
    // "1", but on {"a":1} they throw.
    for (String key : keys) {
      if (!(value instanceof Map) || !((Map) value).containsKey(key)) {
        throw new ConfigStoreException("Missing config key: " + path);
      }
      value = ((Map) value).get(key);
    }
    return String.valueOf(value);
  }
}
