/*
 * Builds a Costpoint root in a temporary folder and checks what StopWLServer prints to standard
 * output: the WLST connect and shutdown commands, with the password decrypted from its AES or 3DES
 * form, and the JMX shutdown made as the configured user. An encrypted password with no key file
 * is expected to be refused.
 */
package com.pelreren.enterprise.core.logger;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.junit.Test;

/** StopWLServer on a Costpoint root made in a temporary folder, against the WebLogic stand-ins. */
public class StopWLServerTest {

  /** Makes root/domain and root/bin/toolconnections.properties, and the key file when there is a key. */
  private static void costpointRoot(String password, byte[] keyFile) throws Exception {
    // Each call makes a new root, so the second call in the AES and 3DES test replaces both the
    // properties and the key for the part after it.
    File root = Files.createTempDirectory("costpoint").toFile();
    File bin = new File(root, "bin");
    bin.mkdirs();
    new File(root, "domain").mkdirs();
    Files.write(new File(bin, "toolconnections.properties").toPath(), ("WEBLOGIC.ADMIN_SERVER_IP=localhost\n"
        + "WEBLOGIC.ADMIN_SERVER_PORT=7001\nWEBLOGIC.ADMIN_SERVER_USER=weblogic\n"
        + "WEBLOGIC.ADMIN_SERVER_PASSWORD=" + password + "\n").getBytes());
    if (keyFile != null) {
      Files.write(new File(bin, "toolsproperties.res").toPath(), keyFile);
    }
    // The properties and key files sit in bin beside domain, not inside it.
    System.setProperty("weblogic.RootDirectory", new File(root, "domain").getPath());
    System.setProperty("weblogic.Name", "CPServer1");
  }

  private interface Stop {
    void run() throws Exception;
  }

  private static String output(Stop stop) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Restored in finally so a stop that throws, as in the refused-key test, leaves System.out
    // intact.
    System.setOut(new PrintStream(printed, true));
    try {
      stop.run();
    } finally {
      System.setOut(out);
    }
    return printed.toString();
  }

  @Test
  public void aesAndDes3PasswordsAreDecryptedForTheConnectAndTheServerIsShutDown() throws Exception {
    KeyGenerator aesKeys = KeyGenerator.getInstance("AES");
    // The key file holds the 256-bit key in Base64; the password is {AES} followed by the Base64
    // of the CBC ciphertext.
    aesKeys.init(256);
    SecretKey aes = aesKeys.generateKey();
    Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    // CBC needs a 16-byte IV, and decryption must use the same one to recover aesSecret1.
    aesCipher.init(Cipher.ENCRYPT_MODE, aes, new IvParameterSpec("0102030405060708".getBytes()));
    String aesPassword = "{AES}" + Base64.getEncoder().encodeToString(aesCipher.doFinal("aesSecret1".getBytes()));
    costpointRoot(aesPassword, Base64.getEncoder().encode(aes.getEncoded()));
    String printed = output(StopWLServer::stopServerWLSTInterpreter);
    assertTrue(printed, printed.contains("connect('weblogic', 'aesSecret1', 't3://localhost:7001')"));
    assertTrue(printed, printed.contains("shutdown('CPServer1', 'Server', ignoreSessions='true')"));

    // Unlike AES, the key file here holds the raw key bytes, and the password is {3DES} followed
    // by two lowercase hex digits per ciphertext byte.
    SecretKey des3 = KeyGenerator.getInstance("DESede").generateKey();
    Cipher des3Cipher = Cipher.getInstance("DESede");
    des3Cipher.init(Cipher.ENCRYPT_MODE, des3);
    StringBuilder hex = new StringBuilder("{3DES}");
    for (byte b : des3Cipher.doFinal("des3Secret2".getBytes())) {
      hex.append(String.format("%02x", b));
    }
    costpointRoot(hex.toString(), des3.getEncoded());
    printed = output(StopWLServer::stopServerWLSTInterpreter);
    assertTrue(printed, printed.contains("connect('weblogic', 'des3Secret2', 't3://localhost:7001')"));
  }

  @Test
  public void stopServerJMXShutsTheServerDownThroughTheAdminServerAsTheConfiguredUser() throws Exception {
    // A password with no prefix needs no key file.
    costpointRoot("plainSecret", null);
    String printed = output(StopWLServer::stopServerJMX);
    assertTrue(printed, printed.contains("server CPServer1 is shut down by weblogic"));
  }

  @Test
  public void anEncryptedPasswordWithoutAKeyFileIsRefused() throws Exception {
    costpointRoot("{AES}c2VjcmV0", null);
    try {
      output(StopWLServer::stopServerWLSTInterpreter);
      // fail throws an AssertionError, which is not an Exception, so the catch below does not
      // swallow it.
      fail("stopped without a key file");
    } catch (Exception e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Can't find key file toolsproperties.res"));
    }
  }
}
