/*
 * Parses and orders dotted version numbers of up to three integer parts, which are compared one by
 * one as numbers.
 */
package eu.velvevo.commons.initapp;

/**
 * Un numéro de version "majeure.médiane.mineure" (les parties absentes valent 0), comparable.
 */
public class ScVersion implements Comparable<ScVersion> {

  protected final int[] fParts = new int[3];

  /**
   * Parts beyond the third are ignored and missing parts stay 0, so "4.1" gives 4.1.0. A
   * non-integer part throws NumberFormatException.
   */
  public ScVersion(String pVersion) {
    String[] vParts = pVersion.trim().split("\\.");
    for(int i = 0; i < Math.min(vParts.length, 3); i++)
      fParts[i] = Integer.parseInt(vParts[i]);
  }

  public int getMajorVersion() {
    return fParts[0];
  }

  public int getMediumVersion() {
    return fParts[1];
  }

  @Override
  public int compareTo(ScVersion pOther) {
    for(int i = 0; i < 3; i++) {
      if(fParts[i] != pOther.fParts[i])
        return Integer.compare(fParts[i], pOther.fParts[i]);
    }
    return 0;
  }

  @Override
  public String toString() {
    return fParts[0] + "." + fParts[1] + "." + fParts[2];
  }

}
