package com.velvevo.src.feature.history;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import java.util.List;

/**
 * Corbeille et historique d'une source. Un noeud vivant donne ses enfants mis à la corbeille et ses
 * versions passées ; un noeud de la corbeille ou de l'historique peut être restauré ou supprimé.
 */
public interface IHistoryAspect {

  /**
   * Present on live nodes and on trashed or history nodes alike.
   */
  ISrcAspectDef<IHistoryAspect> TYPE = new SrcAspectDef<>(IHistoryAspect.class);

  /**
   * Called on a live node.
   */
  List<ISrcNode> getTrashedNodes() throws Exception;

  List<ISrcNode> getHistoryNodes() throws Exception;

  /**
   * @param pRefUri l'URI d'un noeud donné par getTrashedNodes().
   */
  ISrcNode getTrashedNode(String pRefUri) throws Exception;

  /**
   * @param pRefUri l'URI d'un noeud donné par getHistoryNodes().
   */
  ISrcNode getHistoryNode(String pRefUri) throws Exception;

  /**
   * @return le noeud vivant restauré.
   */
  ISrcNode restoreNode() throws Exception;

  /**
   * Called on a trashed or history node.
   */
  void deletePermanentlyNode() throws Exception;

}
