/*
 * Runs L10nUtils.main with no arguments while standard output is captured. It expects eight lines
 * of the ten digits, then one platform line separator.
 */
package com.velvevo.l10n.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

public class L10nUtilsTest {

  @Test
  public void mainPrintsTheBufferedLines() throws Exception {
    PrintStream vOut = System.out;
    ByteArrayOutputStream vBuf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(vBuf, true));
    try {
      L10nUtils.main(new String[0]);
    } finally {
      System.setOut(vOut);
    }
    assertEquals("0123456789\n".repeat(8) + System.lineSeparator(), vBuf.toString());
  }
}
