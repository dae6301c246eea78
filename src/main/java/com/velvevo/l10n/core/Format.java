/*
 * Plain holder describing a localization format: its code, the scanner class to use, the start
 * method and the available methods keyed by name. Only the method map can change after
 * construction, through setAvailableMethods. The one-argument constructor leaves the scanner type,
 * start method and map null.
 */
package com.velvevo.l10n.core;

import com.velvevo.l10n.IL10nFormat;
import com.velvevo.l10n.IL10nMethod;
import com.velvevo.l10n.IL10nScanner;

import java.util.Map;

public class Format implements IL10nFormat {
  protected String fCode;
  protected Class<? extends IL10nScanner.IScannerForLocalizer> fScannerType;
  protected IL10nMethod fStartMethod;
  protected Map<String, IL10nMethod> fAvailableMethods = null;

  
  public Format(String pCode) {
    fCode = pCode;
  }


  public Format(String pCode, Class<? extends IL10nScanner.IScannerForLocalizer> pScannerType, IL10nMethod pStartMethod, Map<String, IL10nMethod> pAvailableMethods) {
    super();
    fCode = pCode;
    fScannerType = pScannerType;
    fStartMethod = pStartMethod;
    fAvailableMethods = pAvailableMethods;
  }

  @Override
  public String getCode() {
    return fCode;
  }

  @Override
  public Class<? extends IL10nScanner.IScannerForLocalizer> getScannerType() {
    return fScannerType;
  }

  @Override
  public IL10nMethod getStartMethod() {
    return fStartMethod;
  }

  @Override
  public Map<String, IL10nMethod> getAvailableMethods() {
    return fAvailableMethods;
  }

@Override
public void setAvailableMethods(Map<String, IL10nMethod> pAvailableMethods) {
	fAvailableMethods = pAvailableMethods;	
}
  
  

}
