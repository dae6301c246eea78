package eu.velvevo.commons.initapp;

/**
 * Le framework : sa version, à laquelle les packs déclarent leur compatibilité.
 */
public class ScFramework {

  /**
   * Parsed once, when the class loads.
   */
  protected static final ScVersion sFrameworkVersion = new ScVersion("4.0.0");

  public static ScVersion getFrameworkVersion() {
    return sFrameworkVersion;
  }

}
