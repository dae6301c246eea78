package com.velvevo.m.ge.generator.base;

import com.velvevo.m.ge.agent.IAgtDialogPage;
import com.velvevo.m.ge.context.ContextGen;
import com.velvevo.m.ge.generator.IGeneratorStatic;
import com.velvevo.m.ge.generator.IPage;
import com.velvevo.m.ge.generator.ISkin;
import com.velvevo.m.ge.generator.ITemplatePage;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.streams.SrcFeatureStreams;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.stream.bytes.IByteStream;
import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.dialog.IContext;
import eu.velvevo.core.dialog.IDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the generation engine: a generator writing its pages into a destination folder. A
 * generation empties the destination, runs xGenerate, produces the pages left in the stack, then
 * writes its traces ("~traces.txt") and its information ("~genInfo": UTF key and value pairs:
 * status, date, home page, the stored properties) in the destination. One generation at a time per
 * destination: another one is refused (DestLockException).
 */
public abstract class GeneratorStatic implements IGeneratorStatic {

  public static final int DESTSTATUS_NOGEN = 0, DESTSTATUS_OK = 1, DESTSTATUS_WARNINGS = 2, DESTSTATUS_FAILED = 3, DESTSTATUS_WORKING = 4, DESTSTATUS_LOCKED = 5;

  protected static final String[] sGenStatusDest = {"noGen", "ok", "warnings", "failed", "working", "failed"};

  public static final String FILE_GENINFO = "~genInfo";
  public static final String FILE_TRACES = "~traces.txt";

  /** The properties of a generation kept in its information. */
  public static final String[] PROPS_STORED = {"mode", "skin", "user", "lang"};

  protected static final Set<String> sDestsInGen = ConcurrentHashMap.newKeySet();

  protected ISrcNode fDestRoot;
  protected ISrcNode fPubRoot;
  protected Map<String, ISkin> fMapSkins;
  protected Map<String, Object> fProperties = new HashMap<>();
  protected final List<Page> fPages = new ArrayList<>();
  protected final List<ILogMsg> fTraces = new ArrayList<>();
  protected String fHomePath;

  public static String getGenStatusDest(int pStatus) {
    return pStatus >= 0 && pStatus < sGenStatusDest.length ? sGenStatusDest[pStatus] : "unknown";
  }

  /**
   * @return the information of the last generation of a destination (empty if none).
   */
  public static Map<String, String> readGenInfo(ISrcNode pDestRoot) throws Exception {
    Map<String, String> vInfo = new LinkedHashMap<>();
    ISrcNode vFile = pDestRoot.findNodeChild(FILE_GENINFO);
    if(vFile.getContentStatus() == 1) {
      try(DataInputStream vIn = new DataInputStream(vFile.newInputStream(true))) {
        while(true)
          vInfo.put(vIn.readUTF(), vIn.readUTF());
      } catch(EOFException e) {
        // fin des paires
      }
    }
    return vInfo;
  }

  @Override
  public void setPubRoot(ISrcNode pPubRoot) {
    fPubRoot = pPubRoot;
  }

  @Override
  public void setMapSkins(Map<String, ISkin> pSkins) {
    fMapSkins = pSkins;
  }

  @Override
  public Object getProperty(String pKey) {
    return fProperties.get(pKey);
  }

  @Override
  public void setProperty(String pKey, Object pValue) {
    fProperties.put(pKey, pValue);
  }

  @Override
  public void setDestRoot(ISrcNode pDestRoot) throws Exception {
    fDestRoot = pDestRoot;
  }

  @Override
  public ISrcNode getDestRoot() {
    return fDestRoot;
  }

  /**
   * @return false if the destination can not be generated.
   */
  public boolean initDestination() {
    return fDestRoot != null;
  }

  @Override
  public void reset() throws Exception {
    fProperties.clear();
    fDestRoot = null;
    wResetAfterGenerate();
  }

  @Override
  public int generate(IContext pContext) throws Exception {
    if(!initDestination())
      throw LogMgr.newException("No destination to generate.");
    String vPath = SrcFeatureAlternateUrl.getFilePath(fDestRoot);
    String vKey = vPath != null ? vPath : fDestRoot.getSrcUri();
    if(!sDestsInGen.add(vKey))
      throw new DestLockException(LogMgr.newException("Destination '%s' is being generated.", fDestRoot.getSrcUri()));
    try {
      try {
        wResetDestination(pContext);
      } catch(DestLockException e) {
        throw e;
      } catch(Exception e) {
        throw new DestLockException(e);
      }
      writeGenInfo(DESTSTATUS_WORKING);
      if(pContext instanceof ContextGen)
        ((ContextGen) pContext).setGenerator(this);
      int vStatus;
      try {
        xGenerate(pContext);
        wTreatStackPages();
        vStatus = fTraces.isEmpty() ? DESTSTATUS_OK : DESTSTATUS_WARNINGS;
      } catch(Exception e) {
        addTrace(LogMgr.getMessage(e));
        vStatus = DESTSTATUS_FAILED;
      }
      if(!fTraces.isEmpty()) {
        StringBuilder vBuf = new StringBuilder();
        for(ILogMsg vTrace : fTraces)
          vBuf.append(vTrace.readAsTextFormat(false)).append('\n');
        SrcFeatureStreams.writeFrom(fDestRoot.findNodeChild(FILE_TRACES), new ByteArrayInputStream(vBuf.toString().getBytes(StandardCharsets.UTF_8)));
      }
      writeGenInfo(vStatus);
      return vStatus;
    } finally {
      sDestsInGen.remove(vKey);
      wResetAfterGenerate();
    }
  }

  protected void writeGenInfo(int pStatus) throws Exception {
    ByteArrayOutputStream vBuf = new ByteArrayOutputStream();
    DataOutputStream vOut = new DataOutputStream(vBuf);
    vOut.writeUTF("status");
    vOut.writeUTF(Integer.toString(pStatus));
    vOut.writeUTF("lastGen");
    vOut.writeUTF(Long.toString(System.currentTimeMillis()));
    if(fHomePath != null) {
      vOut.writeUTF("homePath");
      vOut.writeUTF(fHomePath);
    }
    if(getDestOneStreamContentType() != null) {
      vOut.writeUTF("mimeDownload");
      vOut.writeUTF(getDestOneStreamContentType());
    }
    for(String vKey : PROPS_STORED) {
      if(fProperties.get(vKey) instanceof String) {
        vOut.writeUTF(vKey);
        vOut.writeUTF((String) fProperties.get(vKey));
      }
    }
    saveStorableGenProps(vOut);
    vOut.flush();
    try(InputStream vIn = new ByteArrayInputStream(vBuf.toByteArray())) {
      SrcFeatureStreams.writeFrom(fDestRoot.findNodeChild(FILE_GENINFO), vIn);
    }
  }

  /**
   * Writes the properties of the generation to keep, as UTF key and value pairs.
   */
  protected void saveStorableGenProps(DataOutputStream pWriter) throws Exception {
  }

  /**
   * @return the type of the one stream the destination can be downloaded as, or null.
   */
  public String getDestOneStreamContentType() throws Exception {
    return null;
  }

  /** @return the name of the one stream the destination can be downloaded as, or null. */
  public String getDestOneStreamName() throws Exception {
    return null;
  }

  /** @return the one stream the destination can be downloaded as, or null. */
  public IByteStream getDestOneStream(Object pOptions) throws Exception {
    return null;
  }

  /** @return the uri in the destination of a path given by a page or a resource. */
  public String resolveDestPath2DestUri(String pDestPath) throws Exception {
    return SrcFeaturePaths.resolvePath2Uri(pDestPath, fDestRoot.getSrcUri(), false);
  }

  /** @return the url of a destination uri, relative to the destination. */
  public String resolveDestUri2DestUrl(String pDestUri) throws Exception {
    return pDestUri.substring(Math.min(fDestRoot.getSrcUri().length() + 1, pDestUri.length()));
  }

  /**
   * Copies the resource "src=&lt;path from the source of the owner agent&gt;;dst=&lt;destination path&gt;".
   *
   * @return the uri of the copy in the destination, "" if the source is missing.
   */
  public String copyXxxPath2DestUri(String pUrlLogique, IDialog pDialog, Object pOwner) throws Exception {
    Map<String, String> vParams = new HashMap<>();
    for(String vParam : pUrlLogique.split(";"))
      vParams.put(vParam.substring(0, Math.max(vParam.indexOf('='), 0)), vParam.substring(vParam.indexOf('=') + 1));
    ISrcNode vSrc = SrcFeaturePaths.findNodeByPath(((IAgent) pOwner).getSrc(), vParams.getOrDefault("src", ""), false);
    if(vSrc.getContentStatus() < 0)
      return "";
    String vDestUri = resolveDestPath2DestUri(vParams.getOrDefault("dst", vSrc.getContentName()));
    SrcFeatureCopyMove.copy(vSrc, fDestRoot.findNodeByUri(vDestUri), SrcFeatureCopyMove.ITEB_REPLACE);
    return vDestUri;
  }

  /** @return pId in base 26, in lower case letters. */
  public static String encodeId(int pId) {
    StringBuilder vId = new StringBuilder();
    do {
      vId.append((char) ('a' + pId % 26));
      pId /= 26;
    } while(pId > 0);
    return vId.toString();
  }

  /** Deletes the files generated in the destination. */
  public void wDeleteDynamicFiles(IContext pContext) throws Exception {
    xRemoveDst(fDestRoot);
  }

  protected void wResetDestination(IContext pContext) throws Exception {
    xRemoveDst(fDestRoot);
    fDestRoot.createAsFolder();
  }

  protected void wResetAfterGenerate() {
    fPages.clear();
    fTraces.clear();
    fHomePath = null;
  }

  protected void xRemoveDst(ISrcNode pDst) throws Exception {
    if(pDst != null && pDst.getContentStatus() > 0)
      pDst.removeSrc();
  }

  protected abstract void xGenerate(IContext pContext) throws Exception;

  protected Page findOrAddPage(IAgtDialogPage pDialog, ITemplatePage pTemplatePage) {
    for(Page vPage : fPages)
      if(vPage.getDialog() == pDialog)
        return vPage;
    Page vPage = new Page(pDialog, pTemplatePage);
    fPages.add(vPage);
    return vPage;
  }

  /**
   * The page of a dialog, written at the url of the dialog in the destination, with the extension
   * of its template. The first page is the home page.
   */
  public IPage createPage(IAgtDialogPage pDialog, ITemplatePage pTemplatePage) throws Exception {
    Page vPage = findOrAddPage(pDialog, pTemplatePage);
    if(vPage.isDone())
      return vPage;
    String vUrl = pDialog.getPageUrl();
    if(vUrl == null || vUrl.isEmpty())
      throw LogMgr.newException("The page of '%s' has no url.", pDialog.getAgent().getSrc().getSrcUri());
    String vExt = pTemplatePage != null ? pTemplatePage.getExtFileName(pDialog) : null;
    String vPath = vExt != null ? vUrl + vExt : vUrl;
    vPage.setDestFile(SrcFeaturePaths.findNodeByPath(fDestRoot, vPath, false));
    if(fHomePath == null)
      fHomePath = vPath;
    return vPage;
  }

  /**
   * Produces the pages of the stack not produced yet.
   */
  protected void wTreatStackPages() throws Exception {
    for(int i = 0; i < fPages.size(); i++) {
      Page vPage = fPages.get(i);
      if(!vPage.isDone()) {
        vPage.getTemplatePage().producePage(vPage.getDialog());
        vPage.setDone();
      }
    }
  }

  public void addTrace(ILogMsg pMsg) {
    fTraces.add(pMsg);
  }

  public void addTrace(String pMsg, ILogMsg.LogType pType) {
    fTraces.add(new LogMsg("%s", pType, pMsg));
  }

}
