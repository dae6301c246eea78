/*
 * Exports chosen sources of a workspace as a zip archive held in memory. The dialog is filled by
 * SvcExportReader, and then xExecuteDialog calls findSrcs, which resolves the workspace and every
 * refUri and checks them, before xExport, which writes the archive into fScar. getDialogResult
 * then returns fScar as a download. xExport reads fWorkspace and fSrcNodes, so it needs findSrcs
 * to have run first. Folders are walked recursively, each file is copied with its modification
 * time, and the two XML entries come before the sources.
 */
package eu.velvevo.wsp.service.export;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.stream.bytes.OutputStreamBlob;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.syntax.xml.XmlWriterAppendable;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.core.webdav.HttpRespGet;
import eu.velvevo.wsp.service.SvcWspBase;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Export de sources d'un atelier (param) en archive scar : un zip des sources choisies (refUris)
 * et de leurs descendants, à leur chemin dans l'atelier ; s'y ajoutent, sauf demande contraire, la
 * description de l'atelier (.wspmeta) et l'origine de l'export (.wsporigin : atelier, date,
 * scope, mode, link et sources). Seul le format "scar" (par défaut) est connu.
 */
public class SvcExportDialog extends SvcDialogBase {

  public static final String CDACTION_Export = "Export";

  public static final String ENTRY_WSPMETA = ".wspmeta";
  public static final String ENTRY_WSPORIGIN = ".wsporigin";

  protected List<String> fParamRefUris;
  protected String fParamScope;
  protected String fParamMode;
  protected String fParamLink;
  protected String fParamFormat;
  /**
   * Both XML entries are included unless a request parameter turns them off.
   */
  protected boolean fParamIncludeWspMeta = true;
  protected boolean fParamIncludeWspOrigin = true;

  protected IHWorkspace fWorkspace;
  protected List<ISrcNode> fSrcNodes;
  /**
   * Filled by xExport and read by getDialogResult.
   */
  protected OutputStreamBlob fScar;

  public SvcExportDialog(SvcExport pService) {
    super(pService);
  }

  public void setParamRefUris(List<String> pRefUris) {
    fParamRefUris = pRefUris;
  }

  public void setParamScope(String pScope) {
    fParamScope = pScope;
  }

  public void setParamMode(String pMode) {
    fParamMode = pMode;
  }

  public void setParamLink(String pLink) {
    fParamLink = pLink;
  }

  public void setParamFormat(String pFormat) {
    fParamFormat = pFormat;
  }

  public void setParamIncludeWspMeta(boolean pInclude) {
    fParamIncludeWspMeta = pInclude;
  }

  public void setParamIncludeWspOrigin(boolean pInclude) {
    fParamIncludeWspOrigin = pInclude;
  }

  public IHWorkspace getWorkspace() {
    return fWorkspace;
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_Export;
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcExportReader.SINGLETON;
  }

  /**
   * @return l'archive construite par xExport.
   */
  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    if(pDeclaredInExecFrame != null)
      return pDeclaredInExecFrame;
    // The archive is named after the single exported source when there is exactly one and it is
    // not the workspace root (whose uri is empty). In every other case it takes the workspace
    // code: a lone "/a/b.xml" gives the content name of that node plus ".scar".
    String vName = fSrcNodes.size() == 1 && !fSrcNodes.get(0).getSrcUri().isEmpty() ? fSrcNodes.get(0).getContentName() : fWorkspace.hGetCodeWorkspace();
    return new HttpRespGet(fScar, "application/zip", vName + ".scar");
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    if(!CDACTION_Export.equals(getCdAction()))
      return super.xExecuteDialog();
    findSrcs();
    xExport();
    return this;
  }

  /**
   * Trouve l'atelier et les sources à exporter, qui doivent exister.
   */
  public void findSrcs() throws Exception {
    // The workspace code comes from the dialog's param and is resolved through the repository of
    // the service this dialog belongs to.
    fWorkspace = ((SvcWspBase) fService).getRepository(this).getWsp(getParam(), true);
    if(fWorkspace == null)
      throw LogMgr.newException("Workspace '%s' unknown.", getParam());
    if(fParamRefUris == null || fParamRefUris.isEmpty())
      throw LogMgr.newException("No source to export.");
    fSrcNodes = new ArrayList<>(fParamRefUris.size());
    for(String vRefUri : fParamRefUris) {
      // Each refUri is looked up from the workspace root node, whose uri is "".
      ISrcNode vNode = SrcFeatureIds.findNodeByRefUri(fWorkspace.findNodeByUri(""), vRefUri);
      // A content status of zero or less counts as missing and stops the whole export before any
      // archive is written.
      if(vNode.getContentStatus() <= 0)
        throw LogMgr.newException("Source '%s' not found.", vRefUri);
      // The export permission is checked per source, and only when enhanced security is on.
      if(ScSecurity.isEnhancedSecurity())
        fWorkspace.checkPermission(SvcExport_Perms.Export, vNode);
      fSrcNodes.add(vNode);
    }
  }

  /**
   * Construit l'archive des sources trouvées par findSrcs.
   */
  public void xExport() throws Exception {
    // A null, empty or "scar" format is accepted; any other value fails before fScar is created.
    if(fParamFormat != null && !fParamFormat.isEmpty() && !fParamFormat.equals("scar"))
      throw LogMgr.newException("Export format '%s' unknown.", fParamFormat);
    fScar = new OutputStreamBlob();
    // Closing the zip stream at the end of the try block writes the zip's closing data into fScar.
    // The XML writers only flush, so the zip stream stays open until this point.
    try(ZipOutputStream vZip = new ZipOutputStream(fScar)) {
      if(fParamIncludeWspMeta) {
        vZip.putNextEntry(new ZipEntry(ENTRY_WSPMETA));
        IXmlWriter vXml = newXmlWriter(vZip);
        vXml.writeStartTag("wspMeta");
        vXml.writeAttribute("code", fWorkspace.hGetCodeWorkspace());
        vXml.writeAttribute("title", fWorkspace.getWspDefinition().getWspTitle());
        vXml.writeEndEmptyTag();
        // This close only flushes, which pushes buffered characters into the current entry before
        // the next putNextEntry.
        vXml.close();
      }
      if(fParamIncludeWspOrigin) {
        vZip.putNextEntry(new ZipEntry(ENTRY_WSPORIGIN));
        IXmlWriter vXml = newXmlWriter(vZip);
        vXml.writeStartTag("wspOrigin");
        vXml.writeAttribute("wsp", fWorkspace.hGetCodeWorkspace());
        vXml.writeAttribute("date", Long.toString(System.currentTimeMillis()));
        vXml.writeAttribute("scope", fParamScope);
        vXml.writeAttribute("mode", fParamMode);
        vXml.writeAttribute("link", fParamLink);
        vXml.writeEndOpenTag();
        for(ISrcNode vNode : fSrcNodes) {
          vXml.writeStartTag("src");
          vXml.writeAttribute("uri", vNode.getSrcUri());
          vXml.writeEndEmptyTag();
        }
        vXml.writeCloseTag("wspOrigin");
        vXml.close();
      }
      // The sources are added after the two XML entries, in the order of refUris.
      for(ISrcNode vNode : fSrcNodes)
        xAddToScar(vZip, vNode);
    }
  }

  protected void xAddToScar(ZipOutputStream pZip, ISrcNode pNode) throws Exception {
    // Entry paths are relative, with the leading slash removed: "/a/b.xml" becomes "a/b.xml", and
    // the root "" stays empty.
    String vPath = pNode.getSrcUri().replaceFirst("^/", "");
    if(pNode.getContentStatus() == 1) {
      ZipEntry vEntry = new ZipEntry(vPath);
      vEntry.setTime(pNode.getLastModif());
      pZip.putNextEntry(vEntry);
      try(InputStream vIn = pNode.newInputStream(false)) {
        vIn.transferTo(pZip);
      }
    } else if(pNode.getContentStatus() == 2) {
      // The root has no folder entry of its own, so its children land at the top of the archive.
      // Other folders get an entry ending in "/", as zip directory names require.
      if(!vPath.isEmpty())
        pZip.putNextEntry(new ZipEntry(vPath + "/"));
      for(ISrcNode vChild : pNode.listChildrenNodes(null))
        xAddToScar(pZip, vChild);
    }
    // Closes the entry opened for this node. After a folder's children have closed their own
    // entries, none may be open here, and ZipOutputStream.closeEntry does nothing in that case.
    pZip.closeEntry();
  }

  /**
   * Un écrivain XML dans l'entrée courante, qu'il laisse ouverte.
   */
  protected static IXmlWriter newXmlWriter(ZipOutputStream pZip) {
    // The writer encodes in UTF-8 into the zip stream. Its close is replaced by a flush so that
    // closing the XML writer does not close the whole archive.
    return new XmlWriterAppendable(new OutputStreamWriter(pZip, StandardCharsets.UTF_8) {
      @Override
      public void close() throws java.io.IOException {
        flush();
      }
    });
  }

}
