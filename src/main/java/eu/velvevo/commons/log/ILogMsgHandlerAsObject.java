package eu.velvevo.commons.log;

/**
 * Abonné de LogMgr qui reçoit chaque message publié avec sa forme texte.
 */
public interface ILogMsgHandlerAsObject {

  /**
   * pTextFormat includes details. A handler that throws is unsubscribed.
   */
  void handleLogMsgAsObject(ILogMsg pLogMsg, String pTextFormat);

}
