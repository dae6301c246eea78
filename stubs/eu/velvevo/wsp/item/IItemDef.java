package eu.velvevo.wsp.item;

import com.velvevo.m.bdp.item.IHWorkspace;

import eu.velvevo.wsp.objecttype.IItemType;

/**
 * Stand-in for the workspace engine: what defines an item of a workspace (uri, id, type, node).
 */
public interface IItemDef {

  /** The uri of an item that does not exist yet (compared by identity). */
  String URI_NULL = new String("");

  IHWorkspace getWorkspace();

  String getSrcUri();

  String getSrcId();

  IItemType getItemType();

  IWspSrc getSrcNode();

}
