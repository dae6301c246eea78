package eu.velvevo.wsp.item;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Stand-in for the workspace engine's source of a workspace node (an item), which knows its
 * workspace; the kinds of workspace sources.
 */
public interface IWspSrc extends ISrcNode {

  /** The aspect giving the workspace of a source. */
  ISrcAspectDef<IHWorkspace> WORKSPACE_ASPECT_TYPE = new SrcAspectDef<>(IHWorkspace.class);

  enum WspNodeType {
    item, space
  }

  IHWorkspace getWorkspace();

  /**
   * @return the node of the stored content of this source.
   */
  ISrcNode getSubSrcNode();

}
