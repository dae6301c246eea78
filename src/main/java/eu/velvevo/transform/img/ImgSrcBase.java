/*
 * Turns several kinds of image source into an IImgSrc and supplies defaults for its methods: no
 * file, no stream, unknown weight, plus the character sizes and rotation flag held in its fields.
 * createImgSrc and isSrcAllowed accept the same four source types, so a class can be checked
 * before an instance is converted.
 */
package eu.velvevo.transform.img;

import com.velvevo.src.ISrcNode;

import eu.velvevo.src.transform.TfmParams;

import java.io.File;
import java.io.InputStream;

/**
 * Base des images sources : porte les propriétés annexes (tailles de caractères, rotation
 * interdite), sans image.
 */
public class ImgSrcBase implements IImgSrc {

  protected float fLimitCharSize = 0;
  protected float fStandardCharSize = 0;
  protected boolean fRotateForbidden = false;
  protected boolean fRotateForbiddenDefined = false;

  /**
   * @param pSrc un IImgSrc, un File, un ISrcNode ou un InputStream.
   */
  public static IImgSrc createImgSrc(Object pSrc) throws Exception {
    // An IImgSrc is returned as is and is tested first, so an object of several accepted types is
    // never wrapped. The File and InputStream cases both go to ImgSrcFromStream, and an ISrcNode
    // goes to ImgSrcFromSource.
    if(pSrc instanceof IImgSrc)
      return (IImgSrc) pSrc;
    if(pSrc instanceof File)
      return new ImgSrcFromStream((File) pSrc);
    if(pSrc instanceof ISrcNode)
      return new ImgSrcFromSource((ISrcNode) pSrc);
    if(pSrc instanceof InputStream)
      return new ImgSrcFromStream((InputStream) pSrc);
    // A null source also ends here, since instanceof is false for null.
    throw new IllegalArgumentException("Image source not supported: " + pSrc);
  }

  public static boolean isSrcAllowed(Class pClassSrc, TfmParams pParams) {
    // Class-level counterpart of createImgSrc: true for subclasses and implementations of the four
    // accepted types.
    return IImgSrc.class.isAssignableFrom(pClassSrc) || File.class.isAssignableFrom(pClassSrc) || ISrcNode.class.isAssignableFrom(pClassSrc) || InputStream.class.isAssignableFrom(pClassSrc);
  }

  @Override
  public File getFile() throws Exception {
    return null;
  }

  @Override
  public InputStream getInputStream() throws Exception {
    return null;
  }

  @Override
  public long getWeight() throws Exception {
    return -1;
  }

  @Override
  public float getLimitCharSize() throws Exception {
    return fLimitCharSize;
  }

  @Override
  public float getStandardCharSize() throws Exception {
    return fStandardCharSize;
  }

  /** Les propriétés sont chargées avec les tailles de caractères. */
  @Override
  public boolean isRotateForbidden() throws Exception {
    // The result is discarded. The call lets an override of getStandardCharSize that fills the
    // fields run before fRotateForbidden is read.
    getStandardCharSize();
    return fRotateForbidden;
  }

  @Override
  public void close() {
  }

}
