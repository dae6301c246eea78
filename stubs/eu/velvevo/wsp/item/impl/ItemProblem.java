package eu.velvevo.wsp.item.impl;

/**
 * Stand-in for the workspace engine: a problem of an item or a type ("Error" or "Warning", a code,
 * a message and its details).
 */
public class ItemProblem {

  public static final String TYPE_ERROR = "Error";
  public static final String TYPE_WARNING = "Warning";

  protected final String fType, fCode, fMsg, fDetails;

  public ItemProblem(String pType, String pCode, String pMsg, String pDetails) {
    fType = pType;
    fCode = pCode;
    fMsg = pMsg;
    fDetails = pDetails;
  }

  public String getType() {
    return fType;
  }

  public String getCode() {
    return fCode;
  }

  @Override
  public String toString() {
    return fType + " " + fCode + " : " + fMsg + (fDetails != null ? " (" + fDetails + ")" : "");
  }

}
