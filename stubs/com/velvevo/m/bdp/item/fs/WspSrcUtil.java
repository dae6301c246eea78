package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.module.rename.HRenamingPlanSet;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.uris.SrcFeatureUris;

import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IWspSrc;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the workspace engine: kinds of workspace uris and the renaming plan of the current
 * thread. An item is a source whose name has an extension, or an entry of the air collection
 * ("/~air/..."); any other source is a space.
 */
public class WspSrcUtil {

  public static final String AIR_URI = "/~air";

  /** Where the generations of the items are published. */
  public static final String GEN_URI = "/~gen";

  /** Relative paths of an href or src attribute. */
  protected static final Pattern sRelativePath = Pattern.compile("(?:href|src)=\"([^\"#?:]+)\"");

  protected static final ThreadLocal<HRenamingPlanSet> sCurrentRenamingPlan = new ThreadLocal<>();

  public static IWspSrc.WspNodeType getWspNodeType(String pUri) {
    if(isAirUri(pUri))
      return IWspSrc.WspNodeType.item;
    return pUri.lastIndexOf('.') > pUri.lastIndexOf('/') ? IWspSrc.WspNodeType.item : IWspSrc.WspNodeType.space;
  }

  public static boolean isAirUri(String pUri) {
    return pUri.startsWith(AIR_URI + "/");
  }

  public static boolean isGenUri(String pUri) {
    return pUri.equals(GEN_URI) || pUri.startsWith(GEN_URI + "/");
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

  /**
   * Adds the uris of the resources of an item ("/name", relative to pUriItem), down to pDepth levels.
   */
  public static void listUriRes(List<String> pList, String pUriItem, ISrcNode pNode, int pDepth) {
    if(pDepth <= 0 || pNode.getContentStatus() != 2)
      return;
    for(ISrcNode vChild : pNode.listChildrenNodes(null)) {
      pList.add(vChild.getSrcUri().substring(pUriItem.length()));
      listUriRes(pList, pUriItem, vChild, pDepth - 1);
    }
  }

  /**
   * A relative path (href or src) of the text resource pUriRes of the item that resolves to no
   * resource is a warning of the item.
   */
  public static void tryResolvePathsOnUknownStream(IItem pItem, String pUriRes, HStreamHandler pStream) throws Exception {
    String vText;
    try(InputStream vIn = pStream.hGetCachedInputStream()) {
      vText = new String(vIn.readAllBytes(), StandardCharsets.UTF_8);
    }
    ISrcNode vFolder = SrcFeaturePaths.findNodeByPath(pItem.getSrcNode().getSubSrcNode(), SrcFeatureUris.extractParentFromUri(pUriRes), false);
    for(Matcher vMatcher = sRelativePath.matcher(vText); vMatcher.find();) {
      if(SrcFeaturePaths.findNodeByPath(vFolder, vMatcher.group(1), true) == null)
        pItem.addContentWarning("system.unresolvedpath", "Path '" + vMatcher.group(1) + "' of '" + pUriRes + "' not found.", null);
    }
  }

}
