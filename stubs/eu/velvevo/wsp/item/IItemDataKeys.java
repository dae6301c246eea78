package eu.velvevo.wsp.item;

/**
 * Stand-in for the workspace engine: keys of the item data of a node.
 */
public interface IItemDataKeys {

  /** The item object bound to a node. */
  String DATAKEY_ITEMOBJECT = "itemObject";

}
