package eu.velvevo.commons.log;

import eu.velvevo.commons.syntax.json.IJsonisable;

import java.io.Serializable;

/**
 * Un message de log. Les messages se chainent : le parent d'un message est sa cause (le message
 * plus ancien, plus proche de l'origine de l'erreur).
 */
public interface ILogMsg extends Serializable, IJsonisable {

  /**
   * Par gravité croissante.
   */
  public enum LogType {
    /**
     * Declaration order is the severity order, so a new type must be inserted at its rank.
     */
    Info, Warning, Error, FatalError, Halt
  }

  LogType getLogType();

  String getDescription();

  String getDetails();

  ILogMsg getParentMsg();

  /**
   * LogMgr sets this on the oldest message of a new chain, to hang that chain above the one
   * already tracked.
   */
  void setParentMsg(ILogMsg pParentMsg);

  /**
   * @return le dernier message de la chaine des parents, ou this s'il n'a pas de parent.
   */
  ILogMsg getFirstAncestorMsg();

  /**
   * @param pWithDetails inclure les détails (piles d'exceptions...) de chaque message.
   * @return le message et la chaine de ses parents, une ligne par message.
   */
  String readAsTextFormat(boolean pWithDetails);

}
