package com.velvevo.l10n;

import java.util.Map;

/**
 * Represents an i18n format. Holds at least the scanner to parse the i18n source and available Locatizers Methods.
 * <p>
 * Code format is used to associate methods with this format  
 */
public interface IL10nFormat {

  /**
   * Return a qualified code for this format, used to associate methods with it.
   * <p>
   * An empty string denote a generic format usable by any other formats.
   * @return
   */
  public String getCode();

  /**
   * Return the start Method for format corresponding to the first ILocalizerHandler of the filter
   * @return
   */
  public IL10nMethod getStartMethod();
  
  /**
   * Return the class of scanner that handle this format.
   * <p>
   * The localizer will instanciate it automatically at init time
   * @return
   */
  public Class<? extends IL10nScanner.IScannerForLocalizer> getScannerType();
  
  /**
   * This method is called by localizer at init time to give the full list of availble Methods (for this Format).
   * <p>
   * It is particularly usefull if you make your IL10nMethod find an other IL10NMethod by code for instance.
   * 
   * @param pAvailableMethods
   */
  public void setAvailableMethods(Map<String,IL10nMethod> pAvailableMethods);
  
  /**
   * Gives back the methods passed to setAvailableMethods, keyed by code; before that call the
   * result depends on the implementation and may be empty or null.
   */
  public Map<String, IL10nMethod> getAvailableMethods();
}
