/*
 * Holds one message of a cause chain: its type, description, optional details and parent link. The
 * constructors build the description either from a format or from an exception. The text, JSON and
 * ancestor methods follow the parent links from this message toward the oldest cause.
 */
package eu.velvevo.commons.log;

import eu.velvevo.commons.syntax.json.IJsonSerializer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.IllegalFormatException;

public class LogMsg implements ILogMsg {

  private static final long serialVersionUID = 1L;

  protected LogType fLogType;
  protected String fDescription;
  protected String fDetails;
  protected ILogMsg fParentMsg;

  protected LogMsg() {
  }

  /**
   * Message d'erreur. La description est formatée par String.format si des variables sont données.
   */
  public LogMsg(String pDescription, Object... pVariables) {
    this(pDescription, LogType.Error, pVariables);
  }

  public LogMsg(String pDescription, LogType pType, Object... pVariables) {
    // A null type falls back to Error.
    fLogType = pType != null ? pType : LogType.Error;
    fDescription = format(pDescription, pVariables);
  }

  /**
   * Message d'erreur décrivant une exception : sa classe et son message, avec sa pile en détails.
   */
  public LogMsg(Throwable pException) {
    fLogType = LogType.Error;
    // Without an exception message the description is only the class name, and the full stack
    // trace goes into the details.
    fDescription = pException.getMessage() != null ? pException.getClass().getName() + ": " + pException.getMessage() : pException.getClass().getName();
    StringWriter vStack = new StringWriter();
    pException.printStackTrace(new PrintWriter(vStack));
    fDetails = vStack.toString();
  }

  protected static String format(String pDescription, Object[] pVariables) {
    if(pDescription == null || pVariables == null || pVariables.length == 0)
      return pDescription;
    try {
      return String.format(pDescription, pVariables);
    } catch(IllegalFormatException e) {
      StringBuilder vBuf = new StringBuilder(pDescription);
      for(Object vVar : pVariables)
        vBuf.append(" | ").append(vVar);
      return vBuf.toString();
    }
  }

  @Override
  public LogType getLogType() {
    return fLogType;
  }

  @Override
  public String getDescription() {
    return fDescription;
  }

  @Override
  public String getDetails() {
    return fDetails;
  }

  public LogMsg setDetails(String pDetails) {
    fDetails = pDetails;
    return this;
  }

  @Override
  public ILogMsg getParentMsg() {
    return fParentMsg;
  }

  @Override
  public void setParentMsg(ILogMsg pParentMsg) {
    fParentMsg = pParentMsg;
  }

  @Override
  public ILogMsg getFirstAncestorMsg() {
    ILogMsg vMsg = this;
    // Assumes the parent chain ends with a null parent.
    while(vMsg.getParentMsg() != null)
      vMsg = vMsg.getParentMsg();
    return vMsg;
  }

  @Override
  public String readAsTextFormat(boolean pWithDetails) {
    StringBuilder vBuf = new StringBuilder();
    String vIndent = "";
    for(ILogMsg vMsg = this; vMsg != null; vMsg = vMsg.getParentMsg()) {
      if(vMsg != this)
        vBuf.append('\n');
      // Only the first line has no indent, and every parent gets the same two spaces, e.g.
      // "[Error] A\n  [Warning] B". Details are appended without indent, with trailing whitespace
      // stripped.
      vBuf.append(vIndent).append('[').append(vMsg.getLogType()).append("] ").append(vMsg.getDescription());
      if(pWithDetails && vMsg.getDetails() != null)
        vBuf.append('\n').append(vMsg.getDetails().stripTrailing());
      vIndent = "  ";
    }
    return vBuf.toString();
  }

  /**
   * {"type":..., "msg":..., "details":..., "parent":{...}}
   */
  @Override
  public void writeJson(IJsonSerializer pJson) {
    pJson.startObject();
    // valString writes the enum through its string, e.g. "Error".
    pJson.key("type").valString(fLogType);
    pJson.key("msg").valString(fDescription);
    if(fDetails != null)
      pJson.key("details").valString(fDetails);
    // The parent writes itself as a nested object, so the whole chain becomes nested "parent"
    // objects.
    if(fParentMsg != null) {
      pJson.key("parent");
      fParentMsg.writeJson(pJson);
    }
    pJson.endObject();
  }

  @Override
  public String toString() {
    return readAsTextFormat(false);
  }

}
