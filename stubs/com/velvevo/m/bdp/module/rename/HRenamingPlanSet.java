package com.velvevo.m.bdp.module.rename;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the workspace engine: the new places of a set of sources copied or moved together
 * (source uri in the origin workspace to target node).
 */
public class HRenamingPlanSet {

  protected final ISrcNode fResolverFrom;
  protected final boolean fIdAware;
  /** The target workspace root when it differs from the origin one, else null. */
  protected final ISrcServer fNewResolver;
  protected final Map<String, ISrcNode> fEntries = new LinkedHashMap<>();

  public HRenamingPlanSet(ISrcNode pResolverFrom, boolean pIdAware, ISrcServer pNewResolver) {
    fResolverFrom = pResolverFrom;
    fIdAware = pIdAware;
    fNewResolver = pNewResolver;
  }

  public void addRenamingEntry(String pFromUri, ISrcNode pTarget) {
    fEntries.put(pFromUri, pTarget);
  }

}
