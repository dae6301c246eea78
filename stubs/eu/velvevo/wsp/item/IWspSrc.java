package eu.velvevo.wsp.item;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;

/**
 * Stand-in for the workspace engine's source of a workspace node (an item), which knows its
 * workspace; the kinds of workspace sources.
 */
public interface IWspSrc extends ISrcNode {

  enum WspNodeType {
    item, space
  }

  IHWorkspace getWorkspace();

}
