package eu.velvevo.wsp.item;

/**
 * Stand-in for the workspace engine: an item being saved, with the problems found in its content.
 */
public interface IItem extends IItemDef {

  void addContentError(String pCode, String pMsg, String pDetails);

  void addContentWarning(String pCode, String pMsg, String pDetails);

}
