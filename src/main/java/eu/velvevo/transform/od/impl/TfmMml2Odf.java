/*
 * Builds an OpenDocument formula file from MathML by copying a bundled template, putting the
 * MathML in as content.xml and, when a font size is given, replacing settings.xml with a filtered
 * version. The template is copied once to a temporary file that all instances share, and it is
 * copied again only if that file is gone. The MathML comes from the "content" parameter when it is
 * present, and from the source object otherwise.
 */
package eu.velvevo.transform.od.impl;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.mime.MimeMgr;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.src.transform.TfmBase;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.transform.od.OdFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Transformation d'une ressource au format MathML en un fichier de formule OpenDocument (ODF).
 * 
 */
public class TfmMml2Odf extends TfmBase {

  /**
   * When set, this parameter's value is used as the MathML in place of the source object.
   */
  public static final String PARAM_CONTENT = "content";
  public static final String PARAM_FONTSIZE = "fontSize";

  /**
   * Shared copy of the template, guarded by the synchronized getMasterOdf.
   */
  protected static File sMasterOdf = null;

  @Override
  public void transform(Object pSrc, Object pRes, TfmParams pParams) throws Exception {
    ISrcContent vNewSettings = null;
    OoSrc vSrc = null;
    String vSrcMathML = pParams.getParamValue(PARAM_CONTENT);
    vSrc = OoSrc.getOoSrc(vSrcMathML == null ? pSrc : vSrcMathML);
    OdFile vOdf = new OdFile();
    try {
      String vFontSize = getFontSize(pParams);
      // The template supplies every entry except content.xml, which the next line replaces with
      // the MathML.
      vOdf.initFromOdFile(getMasterOdf());
      vOdf.addFile("content.xml", vSrc.getAsSource());
      if (vFontSize != null) {
        // Settings are rewritten only when a non-empty font size is given; otherwise the
        // template's settings.xml is kept.
        vNewSettings = FormulaSettings.getFilteredContent(vOdf.getSourceEntry("settings.xml"), vFontSize);
        vOdf.addFile("settings.xml", vNewSettings);
      }
      // The cast holds because isResAllowed accepts only File results.
      vOdf.export(new FileOutputStream((File) pRes));
    } catch (Exception e) {
      throw LogMgr.addMessage(e, "Echec à la transformation d'une ressource OpenDocument.");
    } finally {
      // The filtered settings are a separate source, released here once the export is done.
      if (vNewSettings != null) {
        try {
          vNewSettings.removeSrc();
        } catch (Exception e) {
          LogMgr.publishException(e);
        }
      }
      // Close failures are ignored so that one failure does not stop the other cleanup.
      try {
        vSrc.close();
      } catch (Exception e) {
      }
      try {
        vOdf.close();
      } catch (Exception e) {
      }
    }
  }

  @Override
  public String getFileExtension(TfmParams pParams) throws Exception {
    return ".odf";
  }

  @Override
  public String getMimeType(TfmParams pParams) throws Exception {
    return MimeMgr.getDefaultMimeMgr().searchMimeFromExt(getFileExtension(pParams));
  }

  @Override
  public boolean isResAllowed(Class pClassRes, TfmParams pParams) {
    return File.class.isAssignableFrom(pClassRes);
  }

  @Override
  public boolean isSrcAllowed(Class pClassSrc, TfmParams pParams) {
    return ISrcNode.class.isAssignableFrom(pClassSrc) ||
        File.class.isAssignableFrom(pClassSrc) ||
        InputStream.class.isAssignableFrom(pClassSrc);
  }

  public static void main(String[] pArgs) {
    try {
      TfmMml2Odf vTransf = new TfmMml2Odf();
      // The third argument is appended as extra query-string parameters, for example
      // "fontSize=12".
      vTransf.transform(new File(pArgs[0]), new File(pArgs[1]), TfmParams.newTfmParamsByQueryString("transform=od2x&" + pArgs[2], "UTF-8"));
      System.exit(0);
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(0);
    }
  }

  protected String getFontSize(TfmParams pParams) {
    String pFontSize = pParams.getParamValue(PARAM_FONTSIZE);
    if (pFontSize != null && pFontSize.length() > 0) {
      return pFontSize;
    }
    return null;
  }

  /**
   * Copie le modèle de formule embarqué dans un fichier temporaire réutilisé tant qu'il existe.
   */
  protected static synchronized File getMasterOdf() throws Exception {
    // A file deleted since the last call, for example by a temp-directory cleanup, is copied again
    // from the bundled resource.
    if (sMasterOdf == null || !sMasterOdf.isFile()) {
      InputStream vInput = TfmMml2Odf.class.getResourceAsStream("DefaultFormula.odf");
      File vMasterOdf = File.createTempFile("masterOdf", ".odf");
      vMasterOdf.deleteOnExit();
      OutputStream vOut = new FileOutputStream(vMasterOdf);
      try {
        StreamUtils.write(vInput, vOut);
      } finally {
        vOut.close();
      }
      sMasterOdf = vMasterOdf;
    }
    return sMasterOdf;
  }
}
