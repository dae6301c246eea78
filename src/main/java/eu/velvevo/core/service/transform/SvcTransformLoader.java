/*
 * Builds the transform service from its configuration element. The root element creates or reuses
 * the service. Each transform child instantiates its class by reflection and declares it in the
 * manager under its code, and property children configure the transform that is currently open.
 * imageMagick, ffmpeg and openOffice children set process-wide settings for those tools.
 * fCurrentTransform is set on a transform start tag and cleared on its end tag, so properties only
 * apply inside one transform.
 */
package eu.velvevo.core.service.transform;

import eu.velvevo.core.service.SvcLoaderBase;
import eu.velvevo.src.transform.ITransform.ITransformInternal;
import eu.velvevo.transform.ffmpeg.FFmpeg;
import eu.velvevo.transform.img.ImageMagick;
import eu.velvevo.transform.od.impl.OoConnectionPool;

import java.net.URL;

import org.xml.sax.Attributes;

/**
 * Charge le service des transformations :
 *
 * <pre>
 * &lt;service type="eu.velvevo.core.service.transform.SvcTransformLoader" code="transform"&gt;
 *   &lt;imageMagick binFolder="/usr/bin"/&gt;
 *   &lt;ffmpeg exePath="ffmpeg"/&gt;
 *   &lt;openOffice host="127.0.0.1" port="2002"/&gt;
 *   &lt;transform code="imgScale" type="eu.velvevo.transform.img.TfmImgScale"&gt;
 *     &lt;property key="..." value="..."/&gt;   (ou url="..." pour une propriété URL)
 *   &lt;/transform&gt;
 * &lt;/service&gt;
 * </pre>
 */
public class SvcTransformLoader extends SvcLoaderBase {

  /**
   * Transform whose element is open; null outside transform elements, so a property element there
   * falls through to the base loader.
   */
  protected ITransformInternal fCurrentTransform;

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if(isRootElt()) {
      String vCode = pAttributes.getValue(TAG_xxx_ATT_code);
      xLoadService(vCode, SvcTransform.class, SvcTransform::new);
      return true;
    }
    if(pLocalName == "transform") {
      // The class needs an accessible no-argument constructor and must implement
      // ITransformInternal; a reflection or cast failure propagates out of the loader.
      fCurrentTransform = (ITransformInternal) Class.forName(replaceSystemProps(pAttributes.getValue(TAG_xxx_ATT_type))).getDeclaredConstructor().newInstance();
      // The transform is declared before its properties are read, so the manager holds the same
      // instance that later property elements fill.
      fCurrentTransform.setTransformCode(pAttributes.getValue(TAG_xxx_ATT_code));
      ((SvcTransform) fCurrentService).getTransformMgr().declareTransform(fCurrentTransform);
      return true;
    }
    if(pLocalName == "property" && fCurrentTransform != null) {
      String vKey = pAttributes.getValue("key");
      String vUrl = replaceSystemProps(pAttributes.getValue("url"));
      // A url attribute takes precedence over value; text that is not a valid URL makes the
      // constructor throw MalformedURLException.
      if(vUrl != null)
        fCurrentTransform.setTransformProperty(vKey, new URL(vUrl));
      else
        fCurrentTransform.setTransformProperty(vKey, replaceSystemProps(pAttributes.getValue("value")));
      return true;
    }
    if(pLocalName == "imageMagick") {
      ImageMagick.setImBinFolderPath(replaceSystemProps(pAttributes.getValue("binFolder")));
      return true;
    }
    if(pLocalName == "ffmpeg") {
      FFmpeg.setExePath(replaceSystemProps(pAttributes.getValue("exePath")));
      return true;
    }
    if(pLocalName == "openOffice") {
      // port must parse as an int, or NumberFormatException ends loading.
      OoConnectionPool.get().setServer(replaceSystemProps(pAttributes.getValue("host")), Integer.parseInt(replaceSystemProps(pAttributes.getValue("port"))));
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    // Clears the target so later property elements are not applied to this transform.
    if(pLocalName == "transform")
      fCurrentTransform = null;
  }

}
