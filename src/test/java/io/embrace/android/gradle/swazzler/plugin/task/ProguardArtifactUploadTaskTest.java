/*
 * Runs the FreeRelease mapping upload against a local HTTPS MockWebServer and checks the multipart
 * request it sends. It then checks the failures for a missing mapping, a server error and a blank
 * API token. The @Before step sends the plugin's symbol-store host to the mock server and makes
 * the JVM trust the server's certificate.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import io.embrace.android.gradle.swazzler.TestProjects;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.gradle.api.Project;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProguardArtifactUploadTaskTest {

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  /**
   * As a JUnit rule, the server is started before each test and shut down after it.
   */
  @Rule
  public MockWebServer server = new MockWebServer();

  /**
   * The FreeRelease mapping file, rewritten before each test with a single line of content.
   */
  private File mapping;

  @Before
  public void pointThePluginAtALocalSymbolStore() throws Exception {
    HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
    server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
    // An empty in-memory PKCS12 store that holds just this certificate, saved to a file for the
    // JVM's trust settings.
    KeyStore trustStore = KeyStore.getInstance("PKCS12");
    trustStore.load(null, null);
    trustStore.setCertificateEntry("symbol-store", certificate.certificate());
    File trustFile = temp.newFile("trust.p12");
    try (OutputStream out = new FileOutputStream(trustFile)) {
      trustStore.store(out, "changeit".toCharArray());
    }
    // These are set before any project is evaluated, so the task's OkHttpClient, built on first
    // use, trusts the mock server.
    System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    // ConfigStore takes a system property over config.json, so uploads go to the mock server's
    // port.
    System.setProperty("embrace.services.symbol-store.host", "localhost:" + server.getPort());
    // The tests rely on the upload reading this path: deleting the file makes the upload fail.
    mapping = new File(temp.getRoot(), "build/outputs/mapping/free/release/mapping.txt");
    TestProjects.write(mapping, "a.B -> c.D:");
  }

  @Test
  public void uploadsTheMappingWithTheRegisteredBuildId() throws Exception {
    Project project = TestProjects.evaluatedApp(temp.getRoot(), "app1", "token1");
    ProguardArtifactUploadTask task = (ProguardArtifactUploadTask) project.getTasks().getByName("proguardArtifactUploadFreeRelease");
    // A default MockResponse answers 200, so this upload is expected to succeed.
    server.enqueue(new MockResponse());
    TestProjects.run(task);

    // Exactly one request reaches the server, and it goes to the store path.
    assertEquals(1, server.getRequestCount());
    RecordedRequest request = server.takeRequest();
    assertEquals("/v2/store/proguard", request.getPath());
    String body = request.getBody().readUtf8();
    assertEquals("app1", part(body, "app"));
    assertEquals("token1", part(body, "token"));
    // The id must be the BuildInfo ID registered for this variant, the same ID that resource
    // injection writes into build-info.json.
    assertEquals(task.context.getBuildInfo(task.variant).getBuildId(), part(body, "id"));
    assertEquals("a.B -> c.D:", part(body, "file"));
  }

  @Test
  public void failuresStopTheUpload() throws Exception {
    Project project = TestProjects.evaluatedApp(temp.getRoot(), "app1", "token1");
    // The mapping is removed after evaluation, so the failure comes when the task runs, not when
    // the tasks are created.
    mapping.delete();
    expectUploadFailure(project);
    // No request reached the server, so a missing mapping fails before any upload is sent.
    assertEquals(0, server.getRequestCount());
    TestProjects.write(mapping, "a.B -> c.D:");
    // A 500 answer must surface as the same TaskException instead of passing silently.
    server.enqueue(new MockResponse().setResponseCode(500));
    expectUploadFailure(project);

    try {
      // A fresh folder is used because the temp root already holds the first project's files.
      TestProjects.evaluatedApp(temp.newFolder("blankToken"), "app1", " ");
      fail("Evaluation went on without an API token.");
    } catch (RuntimeException e) {
      assertEquals("The Acme API token was not set. Go to docs.acme.example for instructions on how to set this value.",
          ExceptionUtils.getRootCause(e).getMessage());
    }
  }

  private static void expectUploadFailure(Project project) {
    try {
      TestProjects.run(project.getTasks().getByName("proguardArtifactUploadFreeRelease"));
      fail("The upload did not fail.");
    } catch (TaskException e) {
      // A missing mapping and a server error are both reported with this one message.
      assertEquals("Failed uploading mapping artifact.", e.getMessage());
    }
  }

  private static String part(String body, String name) {
    // Finds the part whose header line has name="<name>", skips any further header lines up to the
    // blank line, and captures a single value line. For example, a part reading name="app" CRLF
    // CRLF app1 CRLF gives app1, and the file part, which has filename and Content-Type lines,
    // gives its one-line content.
    Matcher matcher = Pattern.compile("name=\"" + name + "\"[^\\r]*\\r\\n(?:[^\\r]+\\r\\n)*\\r\\n([^\\r]*)\\r\\n").matcher(body);
    // A missing part gives null, which fails the caller's assertEquals against the expected value.
    return matcher.find() ? matcher.group(1) : null;
  }
}
