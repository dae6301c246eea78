/*
 * Image source whose extra properties (character sizes and rotation flags) come from a separate
 * content given at construction. That content is read on the first call to either size getter.
 */
package eu.velvevo.transform.img;

import com.velvevo.src.ISrcContent;

import eu.velvevo.commons.log.LogMgr;

import java.io.InputStream;

public class ImgSrcWithProps extends ImgSrcBase {
  /** Fichier contenant les propriétés annexe de l'image */
  protected ISrcContent fImgProps = null;

  public ImgSrcWithProps(ISrcContent pImgProps) throws Exception{
    fImgProps = pImgProps;
  }
  
  public float getLimitCharSize() throws Exception {
    xLoadImgProps();
    return fLimitCharSize;
  }

  public float getStandardCharSize() throws Exception {
    xLoadImgProps();
    return fStandardCharSize;
  }

  /**
   * Charge les propriétés de l'image depuis le contenu que l'on a enregistré sur l'instance.
   * @throws Exception
   */
  protected void xLoadImgProps() throws Exception{
    // Properties are read only when the content has status 1. fImgProps is nulled after a run
    // without error, so the load happens once, whereas an exception keeps it set for a retry.
    if(fImgProps != null){
      try{
        if(fImgProps.getContentStatus() == 1){
          ExtraImgProps vImgProps = new ExtraImgProps();
          InputStream vIn = fImgProps.newInputStream(false);
          if(vIn != null){
            try{
              vImgProps.readXmlImgProps(vIn);
              fStandardCharSize = vImgProps.getStandardCharSize();
              fLimitCharSize = vImgProps.getLimitCharSize();
              fRotateForbidden = vImgProps.isRotateForbidden();
              fRotateForbiddenDefined = vImgProps.isRotateForbiddenDefined();
            }finally{
              // The stream is closed even when parsing the properties fails.
              vIn.close();
            }
          }
        }
      }catch(Exception e){
        throw LogMgr.addMessage(e, "Echec à la lecture des propriétés de l'image : "+fImgProps);
      }
      fImgProps = null;
    }
  }

}
