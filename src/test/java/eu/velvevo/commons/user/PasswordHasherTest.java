/*
 * Runs PasswordHasher.main with output captured and checks that it prints three successful
 * comparisons and no false. It then checks that a digest from digestPasswordSc41 still matches
 * after an export and import round trip.
 */
package eu.velvevo.commons.user;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

public class PasswordHasherTest {

  @Test
  void mainPrintsItsThreeChecks() throws Exception {
    PrintStream vOut = System.out;
    ByteArrayOutputStream vBuf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(vBuf, true, "UTF-8"));
    try {
      PasswordHasher.main(new String[0]);
    } finally {
      System.setOut(vOut);
    }
    String vPrinted = vBuf.toString("UTF-8");
    // Split with limit -1 keeps trailing empty parts, so the count of pieces minus one is exactly
    // the number of occurrences.
    assertEquals(3, vPrinted.split("compareDigestPassword:::true", -1).length - 1, vPrinted);
    assertFalse(vPrinted.contains("false"), vPrinted);
  }

  @Test
  void legacyHashComesBackFromItsExport() {
    byte[] vLegacy = PasswordHasher.digestPasswordSc41("pw");
    assertTrue(new PasswordHasher().compareDigestPassword("pw", "ann", 0, PasswordHasher.importHashPassword(PasswordHasher.exportHashPassword(vLegacy))));
  }

}
