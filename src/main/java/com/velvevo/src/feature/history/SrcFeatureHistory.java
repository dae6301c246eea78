/*
 * Sends trash and history requests for a source node to its IHistoryAspect. The two list accessors
 * return a new empty ArrayList when the node lacks the aspect. Single-node lookup, restore and
 * permanent deletion go through getAspect, which throws instead. Nothing is held between calls:
 * each call fetches the aspect again from the node it is given.
 */
package com.velvevo.src.feature.history;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.log.LogMgr;

import java.util.ArrayList;
import java.util.List;

/**
 * Corbeille et historique des sources qui ont l'aspect {@link IHistoryAspect}. Une source sans cet
 * aspect n'a ni corbeille ni historique.
 */
public class SrcFeatureHistory {

  /** Champ : la source est à la corbeille (Boolean). */
  public static final String DATAKEY_SRCTRASHED = "srcTrashed";

  public static List<ISrcNode> getTrashedNodes(ISrcNode pLiveNode) throws Exception {
    IHistoryAspect vAspect = pLiveNode.getAspect(IHistoryAspect.TYPE);
    return vAspect != null ? vAspect.getTrashedNodes() : new ArrayList<>();
  }

  public static List<ISrcNode> getHistoryNodes(ISrcNode pLiveNode) throws Exception {
    IHistoryAspect vAspect = pLiveNode.getAspect(IHistoryAspect.TYPE);
    return vAspect != null ? vAspect.getHistoryNodes() : new ArrayList<>();
  }

  public static ISrcNode getTrashedNode(ISrcNode pLiveNode, String pRefUri) throws Exception {
    return getAspect(pLiveNode).getTrashedNode(pRefUri);
  }

  public static ISrcNode getHistoryNode(ISrcNode pLiveNode, String pRefUri) throws Exception {
    return getAspect(pLiveNode).getHistoryNode(pRefUri);
  }

  public static ISrcNode restoreNode(ISrcNode pNode) throws Exception {
    return getAspect(pNode).restoreNode();
  }

  public static void deletePermanentlyNode(ISrcNode pNode) throws Exception {
    getAspect(pNode).deletePermanentlyNode();
  }

  /**
   * Shared by the four strict methods so that a node without the aspect fails with an exception
   * naming its source URI, rather than a NullPointerException on the returned null.
   */
  protected static IHistoryAspect getAspect(ISrcNode pNode) {
    IHistoryAspect vAspect = pNode.getAspect(IHistoryAspect.TYPE);
    if(vAspect == null)
      throw LogMgr.newException("No trash nor history for source '%s'.", pNode.getSrcUri());
    return vAspect;
  }

}
