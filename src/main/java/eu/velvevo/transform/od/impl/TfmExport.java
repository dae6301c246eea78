/*
 * Exports an OpenDocument to another format through a pooled office connection, using the filter
 * named by the "filterName" property and optional filter data taken from the "filterParams"
 * parameter. transform loads the source hidden and read-only, waits for a time in proportion to
 * the file size, stores a copy to the result URL, then closes the document and releases the
 * connection. The MIME type and extension are set as properties, and whichever one is missing is
 * looked up from the other on first request and then kept.
 */
package eu.velvevo.transform.od.impl;

import com.sun.star.beans.PropertyValue;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.XComponent;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.util.XCloseable;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.mime.MimeMgr;
import eu.velvevo.src.transform.TfmBase;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.transform.od.TfmOpenDocument;

import java.io.File;

/**
 * Transformation permettant d'exporter n'importe quel OpenDocument (texte, tableur, présentation, ...) au sein d'un autre format sous réserve du support
 * de ce format par OpenOffice.
 * 
 */
public class TfmExport extends TfmBase {

  /**
   * Type du filtre utilisé pour l'export.
   */
  protected String fFilterName = null;

  /**
   * Type mime à associer à la ressource finale. S'il n'est pas défini, il est déduit de l'extension.
   */
  protected String fMimeType = null;

  /**
   * Extension de fichier à associer à la ressource finale. Si elle n'est pas définie, elle est déduite du type mime.
   */
  protected String fExtension = null;

  /**
   * Parameter holding filter data as "name:value:type" entries separated by "|"; when it is absent
   * or empty, no FilterData is passed.
   */
  public static final String PARAM_FILTERPARAMS = "filterParams";

  @Override
  public void transform(Object pSrc, Object pRes, TfmParams pParams) throws Exception {
    // Declared outside the try so the finally block can close whatever document was loaded, even
    // if a later step fails.
    Object vDocSrc = null;
    OoSrc vSrc = OoSrc.getOoSrc(pSrc);
    OoRes vRes = new OoRes(pRes);
    OoConnection vCon = OoConnectionPool.get().getConnection();
    try {
      XComponentLoader vCompLoader = vCon.getComponentLoader();
      String vUrl = vSrc.getInternalOoUri(vCon);
      // Hidden and ReadOnly open the source without a visible window and without changing it.
      PropertyValue vProps[] = new PropertyValue[2];
      vProps[0] = new PropertyValue();
      vProps[0].Name = "Hidden";
      vProps[0].Value = Boolean.TRUE;
      vProps[1] = new PropertyValue();
      vProps[1].Name = "ReadOnly";
      vProps[1].Value = Boolean.TRUE;
      vDocSrc = vCompLoader.loadComponentFromURL(vUrl, "_blank", 0, vProps);
      long vOdFileSize = vSrc.getAsFile().length();
      // The wait grows with the source size: a 200000-byte file with a factor of 5 gives 200000 *
      // 5 / 1000 = 1000 ms.
      long vTimeMs = vOdFileSize * TfmOpenDocument.sOoLoadWaitFactor / 1000;
      Thread.sleep(vTimeMs);
      XStorable vStorableDoc = (XStorable) UnoRuntime.queryInterface(XStorable.class, vDocSrc);
      String vFilterParamsStr = getFilterParams(pParams);
      PropertyValue[] vFilterParams = xGetFilterParams(vFilterParamsStr);
      // Room for a third property only when FilterData is present, so the array never holds a null
      // entry.
      vProps = (vFilterParams != null) ? new PropertyValue[3] : new PropertyValue[2];
      vProps[0] = new PropertyValue();
      vProps[0].Name = "Overwrite";
      vProps[0].Value = Boolean.TRUE;
      vProps[1] = new PropertyValue();
      vProps[1].Name = "FilterName";
      vProps[1].Value = fFilterName;
      if (vFilterParams != null) {
        vProps[2] = new PropertyValue();
        vProps[2].Name = "FilterData";
        vProps[2].Value = vFilterParams;
      }
      // storeToURL writes a copy in the chosen format and leaves the loaded document open, so it
      // still has to be closed below.
      vStorableDoc.storeToURL(vRes.getInternalOoUri(vCon), vProps);
    } catch (Exception e) {
      throw LogMgr.addMessage(e, "Echec à la transformation d'une ressource OpenDocument.");
    } finally {
      // The nested finally releases the connection and closes the source even when closing the
      // document throws.
      try {
        if (vDocSrc != null) {
          XCloseable vCloseableDoc = (XCloseable) UnoRuntime.queryInterface(XCloseable.class, vDocSrc);
          if (vCloseableDoc != null) {
            // Documents that do not offer XCloseable are disposed through XComponent instead.
            vCloseableDoc.close(false);
          } else {
            XComponent vCompDoc = (XComponent) UnoRuntime.queryInterface(XComponent.class, vDocSrc);
            vCompDoc.dispose();
          }
        }
      } finally {
        OoConnectionPool.get().releaseConnection(vCon);
        vSrc.close();
      }
    }
  }

  /**
   * Parse les paramètres de filtre au format "nom:valeur:type" séparés par "|".
   */
  private PropertyValue[] xGetFilterParams(String pParams) {
    // Null or empty input gives null, which transform reads as "no FilterData".
    if (pParams != null && pParams.length() > 0) {
      String[] vParamList = pParams.split("\\|");
      PropertyValue[] vParamListFilter = new PropertyValue[vParamList.length];
      for (int i = 0; i < vParamList.length; i++) {
        String[] vParam = vParamList[i].split(":");
        // The third field picks the value type; an entry such as "Quality:90:integer" yields the
        // Integer 90, and any type other than boolean, integer or long keeps the value as a
        // String.
        if (vParam[2].compareTo("boolean") == 0) {
          vParamListFilter[i] = new PropertyValue();
          vParamListFilter[i].Name = vParam[0];
          vParamListFilter[i].Value = Boolean.parseBoolean(vParam[1]);
        } else if (vParam[2].compareTo("integer") == 0) {
          vParamListFilter[i] = new PropertyValue();
          vParamListFilter[i].Name = vParam[0];
          vParamListFilter[i].Value = Integer.parseInt(vParam[1]);
        } else if (vParam[2].compareTo("long") == 0) {
          vParamListFilter[i] = new PropertyValue();
          vParamListFilter[i].Name = vParam[0];
          vParamListFilter[i].Value = Long.parseLong(vParam[1]);
        } else {
          vParamListFilter[i] = new PropertyValue();
          vParamListFilter[i].Name = vParam[0];
          vParamListFilter[i].Value = vParam[1];
        }
      }
      return vParamListFilter;
    }
    return null;
  }

  @Override
  public boolean isSrcAllowed(Class pClassSrc, TfmParams pParams) {
    return OoSrc.isSrcAllowed(pClassSrc, pParams);
  }

  @Override
  public boolean isResAllowed(Class pClassRes, TfmParams pParams) {
    return OoRes.isResAllowed(pClassRes, pParams);
  }

  @Override
  public String getMimeType(TfmParams pParams) throws Exception {
    // The derived MIME type is stored in the field, so later calls skip the lookup.
    if (fMimeType == null && fExtension != null) {
      fMimeType = MimeMgr.getDefaultMimeMgr().searchMimeFromExt(fExtension);
    }
    return fMimeType;
  }

  @Override
  public String getFileExtension(TfmParams pParams) throws Exception {
    // The derived extension is stored in the field, so later calls skip the lookup.
    if (fExtension == null && fMimeType != null) {
      fExtension = MimeMgr.getDefaultMimeMgr().searchExtFromMime(fMimeType);
    }
    return fExtension;
  }

  protected String getFilterParams(TfmParams pParams) {
    // An empty value is turned into null, so callers only have to test for null.
    String pFilterParams = pParams.getParamValue(PARAM_FILTERPARAMS);
    if (pFilterParams != null && pFilterParams.length() > 0) {
      return pFilterParams;
    }
    return null;
  }

  /**
   * Arguments are the source path, the result path and the filter name; the process exits with
   * status 0 in every case.
   */
  public static void main(String[] pArgs) {
    try {
      TfmExport vTransf = new TfmExport();
      vTransf.setTransformProperty("filterName", pArgs[2]);
      vTransf.transform(new File(pArgs[0]), new File(pArgs[1]), TfmParams.newTfmParamsByQueryString("transform=od2x", "UTF-8"));
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      System.exit(0);
    }
  }

  @Override
  public void setTransformProperty(String pKey, String pValue) {
    // Keys other than these three are ignored.
    if (pKey.equals("filterName")) {
      fFilterName = pValue;
    } else if (pKey.equals("mimeType")) {
      fMimeType = pValue;
    } else if (pKey.equals("extension")) {
      fExtension = pValue;
    }
  }

}
