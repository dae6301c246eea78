package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.module.rename.HRenamingPlanSet;

import eu.velvevo.wsp.item.IWspSrc;

/**
 * Stand-in for the workspace engine: kinds of workspace uris and the renaming plan of the current
 * thread. An item is a source whose name has an extension, or an entry of the air collection
 * ("/~air/..."); any other source is a space.
 */
public class WspSrcUtil {

  public static final String AIR_URI = "/~air";

  protected static final ThreadLocal<HRenamingPlanSet> sCurrentRenamingPlan = new ThreadLocal<>();

  public static IWspSrc.WspNodeType getWspNodeType(String pUri) {
    if(isAirUri(pUri))
      return IWspSrc.WspNodeType.item;
    return pUri.lastIndexOf('.') > pUri.lastIndexOf('/') ? IWspSrc.WspNodeType.item : IWspSrc.WspNodeType.space;
  }

  public static boolean isAirUri(String pUri) {
    return pUri.startsWith(AIR_URI + "/");
  }

  /**
   * @param pPlan the plan of the copies and moves to come, or null to clear it.
   */
  public static void setCurrentRenamingPlan(HRenamingPlanSet pPlan) {
    if(pPlan == null)
      sCurrentRenamingPlan.remove();
    else
      sCurrentRenamingPlan.set(pPlan);
  }

}
