/*
 * Resolves a remote address for a workspace item and returns it as a source node, either as the
 * fetched remote content or as metadata about that address. getFacet takes the address from the
 * "location" parameter, or else from an XPath run over the item's DOM. It can redirect the address
 * through an "scPortalView" view, then picks one output by the "outType" parameter. Apart from the
 * direct content fetch, every result is run through the chained next transform. setXPath must be
 * called with a non-null expression before getFacet is used without a "location" parameter.
 */
package eu.velvevo.facet.remoteContent;

import com.velvevo.m.bdp.facet.Facet;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.transform.SrcFeatureTransform;
import com.velvevo.src.helpers.util.SrcNodeFromBlob;
import com.velvevo.src.helpers.util.SrcNodeNull;
import com.velvevo.src.helpers.util.SrcNodeOneShot;
import com.velvevo.xsldom.xml.utils.PrefixResolverStatic;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.bytes.BlobBytes;
import eu.velvevo.commons.stream.bytes.OutputStreamBlob;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.service.remotecontent.ISvcRemoteContent;
import eu.velvevo.core.service.remotecontent.SvcRemoteContent;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.transform.util.TransformUtils;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.objecttype.IObjectType;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPath;
import org.apache.xpath.XPathContext;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Document;

public class FacetRemoteContent extends Facet {

  /**
   * Compiled location expression that setXPath builds. It is only read when the "location"
   * parameter is absent.
   */
  protected XPath fLocationXPath;

  public static final String PARAM_LOCATION = "location";
  public static final String PARAM_SCPORTAL_VIEW = "scPortalView";
  public static final String PARAM_OUTPUT_TYPE = "outType";
  public static final String OUTTYPE_CONTENT = "CONTENT";
  public static final String OUTTYPE_FILENAME = "FILENAME";
  public static final String OUTTYPE_STATUS = "STATUS";
  public static final String OUTTYPE_LOCATION = "LOCATION";
  public static final String OUTTYPE_CONTENT_TYPE = "CONTENT_TYPE";
  public static final String OUTTYPE_PERMALINK = "PERMALINK";
  public static final String OUTTYPE_LIVELINK = "LIVELINK";

  public static final String CODEVIEW_infoViews = "infoViews";



  public FacetRemoteContent(IObjectType.IObjectTypeInternal pType, String pCdModule) {
    super(pType, pCdModule, null);
  }

  @Override
  public ISrcNode getFacet(IWspSrc pSrcItem, String pIdSubItem, TfmParams pParams) throws Exception {
    // The service is looked up by name in the repository's universe, so a missing registration
    // yields null and is reported just below.
    ISvcRemoteContent vRemoteContentSvc = (SvcRemoteContent) pSrcItem.getWorkspace().hGetRepository().getUniverse().getService("remoteContent");
    if (vRemoteContentSvc == null) throw LogMgr.newException("Le service remoteContent n'est pas disponible.");

    // Récupère l'adresse (paramètre ou xpath sur l'item) et vérifie qu'elle est valide
    String vLocation = pParams.getParamValue(PARAM_LOCATION);
    if (vLocation == null) {
      Document vDoc = TransformUtils.getDomFromSrc(pSrcItem);
      // The expression runs with a fresh context against the item's whole DOM. An empty result,
      // such as an empty node-set, counts as false and raises "Adresse introuvable".
      XObject vLocResult = fLocationXPath.execute(new XPathContext(), vDoc, null);
      if (!vLocResult.bool()) throw LogMgr.newException("Adresse introuvable.");
      vLocation = vLocResult.str();
    }
    // An empty address gives an empty node straight away, with no next transform applied.
    if (vLocation.length() == 0) return new SrcNodeNull();
    try {
      // Only the URL syntax is checked here; nothing is fetched.
      new URL(vLocation);
    } catch (MalformedURLException e) {
      throw LogMgr.newException("Adresse invalide - " + e.getLocalizedMessage() + ".");
    }


    String vOutType = pParams.getParamValue(PARAM_OUTPUT_TYPE);
    ISrcNode vResult = null;

    String vViewCode = pParams.getParamValue(PARAM_SCPORTAL_VIEW);
    Object vJsonContent = null;
    if (vViewCode != null) {
      // JSON info views are used only for the "infoViews" code and the content output. For
      // example, outType=STATUS with infoViews skips this call and goes through view-location
      // resolution instead.
      if (vViewCode.equals(CODEVIEW_infoViews) && (vOutType == null || vOutType.equals(OUTTYPE_CONTENT))) {
        vJsonContent = vRemoteContentSvc.getScDepotInfoViews(vLocation);
      }
      // The address is replaced by the view's own location, so every later branch works on that
      // rewritten value, which may be null.
      if (vJsonContent == null) {
        vLocation = vRemoteContentSvc.getScDepotViewLocation(vLocation, vViewCode);
      }
    }
    if (vJsonContent != null) {
      OutputStreamBlob vBuf = new OutputStreamBlob();
      Writer vWriter = new OutputStreamWriter(vBuf, "UTF-8");
      new JsonSerializer(vWriter).val(vJsonContent);
      vWriter.close();
      // The buffer is read back as a one-shot stream with its byte length, the current time as its
      // timestamp and a JSON content type.
      vResult = new SrcNodeOneShot(vBuf.getInputStream(true), vBuf.getLength(), System.currentTimeMillis(), "application/json");

    } else if (vOutType != null && !vOutType.equals(OUTTYPE_CONTENT)) {
      if (vOutType.equals(OUTTYPE_FILENAME)) {
        if (vLocation != null) {
          String vFilename = vRemoteContentSvc.getFilename(vLocation);
          // A null file name leaves the result null, which becomes an empty node below.
          if (vFilename != null) {
            BlobBytes vBlob = new BlobBytes(vFilename.getBytes("UTF-8"));
            vResult = new SrcNodeFromBlob(vBlob);
          }
        }
      } else if (vOutType.equals(OUTTYPE_LOCATION)) {
        if (vLocation != null) {
          BlobBytes vBlob = new BlobBytes(vLocation.getBytes("UTF-8"));
          vBlob.setContentType("text/plain");
          vResult = new SrcNodeFromBlob(vBlob);
        }
      } else if (vOutType.equals(OUTTYPE_CONTENT_TYPE)) {
        if (vLocation != null) {
          String vContentType = vRemoteContentSvc.getContentType(vLocation);
          if (vContentType != null) {
            BlobBytes vBlob = new BlobBytes(vContentType.getBytes("UTF-8"));
            vBlob.setContentType("text/plain");
            vResult = new SrcNodeFromBlob(vBlob);
          }
        }
      } else if (vOutType.equals(OUTTYPE_PERMALINK)) {
        if (vLocation != null) {
          String vPermaLink = vRemoteContentSvc.getPermaLink(vLocation);
          // The permalink is encoded without a null check, unlike the file name and content type
          // branches.
          BlobBytes vBlob = new BlobBytes(vPermaLink.getBytes("UTF-8"));
          vBlob.setContentType("text/plain");
          vResult = new SrcNodeFromBlob(vBlob);
        }
      } else if (vOutType.equals(OUTTYPE_LIVELINK)) {
        if (vLocation != null) {
          String vLiveLink = vRemoteContentSvc.getLiveLink(vLocation);
          BlobBytes vBlob = new BlobBytes(vLiveLink.getBytes("UTF-8"));
          vBlob.setContentType("text/plain");
          vResult = new SrcNodeFromBlob(vBlob);
        }
      } else if (vOutType.equals(OUTTYPE_STATUS)) {
        // When view resolution gave no location, the status is reported as 404 without calling the
        // service.
        int vStatus = vLocation == null ? 404 : vRemoteContentSvc.getStatus(vLocation);
        BlobBytes vBlob = new BlobBytes(Integer.toString(vStatus).getBytes("UTF-8"));
        vBlob.setContentType("text/plain");
        vResult = new SrcNodeFromBlob(vBlob);
      }
    } else if (vLocation != null) {
      // The next transform is handed to the service itself, and the result is returned directly,
      // skipping the shared transform step below.
      return vRemoteContentSvc.getContent(vLocation, false, pParams.getNextTransform());
    }

    // An unrecognised outType, or a branch that produced nothing, falls back to an empty node so
    // the transform chain still gets an input.
    if (vResult == null) vResult = new SrcNodeNull();
    TfmParams vNext = pParams.getNextTransform();
    if (vNext != null) {
      vResult = SrcFeatureTransform.transformAsNode(vResult, vNext, true);
    }
    return vResult;
  }

  public void setXPath(String pXpath, String pXPathNS) {
    if (pXpath != null) {
      try {
        PrefixResolverStatic vResolver = new PrefixResolverStatic();
        if (pXPathNS != null) vResolver.parseNsDecl(pXPathNS);
        // The "sc" prefix is always added after any declared namespaces are parsed, so it takes
        // part in every expression.
        vResolver.addPrefix("sc", "http://www.utc.fr/ics/scenari/v3/core");
        fLocationXPath = new XPath(pXpath, null, vResolver, 0, null);
      } catch (TransformerException e) {
        // The checked transformer error is wrapped unchecked, so a bad expression fails the caller
        // at configuration time.
        throw TunneledException.wrap(e);
      }
    }
  }

}
