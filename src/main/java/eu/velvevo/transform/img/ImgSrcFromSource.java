/*
 * Serves an image stored as repository content. The node is either the image itself, or a folder
 * node whose named child is the image and which may also hold an extra properties file. Size,
 * file, stream and properties are each fetched lazily on first request and kept in inherited
 * fields.
 */
package eu.velvevo.transform.img;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.commons.log.LogMgr;

import java.io.File;
import java.io.InputStream;

public class ImgSrcFromSource extends ImgSrcFromStream {
  
  /** Source image si c'est un contenu d'un noeud, null sinon */
  protected ISrcContent fImgSource = null;
  /** Dossier contenant l'image et les propriétés (optionnel si un contenu en tant que source) */
  protected ISrcNode fImgFolder = null;

  /**
   * Content status 1 makes the node itself the image. Status 2 treats the node as a folder and
   * takes its child named by getContentName as the image. Any other status leaves both fields
   * null.
   */
  public ImgSrcFromSource(ISrcNode pSource) throws Exception{
    int vStatus = pSource.getContentStatus();
    if(vStatus == 1){
      fImgSource = pSource;
    }
    if(vStatus == 2){
      fImgFolder = pSource;
      fImgSource = pSource.findNodeChild(pSource.getContentName());
    }
  }
  
  public float getLimitCharSize() throws Exception {
    xLoadImgProps();
    return fLimitCharSize;
  }

  public float getStandardCharSize() throws Exception {
    xLoadImgProps();
    return fStandardCharSize;
  }
  
  public long getWeight() throws Exception {
    // A weight of -1 marks a size not yet read, so the content size is queried only once.
    if(fWeight == -1)
      fWeight = fImgSource.getContentSize();
    return fWeight;
  }

  public File getFile() throws Exception {
    // fFile stays null while the content has no file path, so the lookup is repeated on the next
    // call.
    if(fFile == null){
      String vFileSrc = SrcFeatureAlternateUrl.getFilePath(fImgSource);
      if(vFileSrc != null){
        fFile = new File(vFileSrc);
      }
    }
    return fFile;
  }

  protected InputStream xGetOriginalInputStream() throws Exception {
    if (fInput == null && fImgSource != null) {
      fInput = fImgSource.newInputStream(true);
    }
    return fInput;
  }
  
  /**
   * Charge les propriétés de l'image depuis le contenu de nom {@link ExtraImgProps#sPropsImgFileName}
   * du dossier de l'image, si l'image a été fournie en tant que dossier.
   * @throws Exception
   */
  protected void xLoadImgProps() throws Exception{
    // fImgFolder is cleared only after the properties load without error, so later calls skip the
    // read, while a failure leaves it set and the read is retried. Without a folder, the inherited
    // values are returned as they are.
    if(fImgFolder != null){
    	ISrcContent vSrcProps = SrcFeaturePaths.findContentByPath(fImgFolder, ExtraImgProps.sPropsImgFileName, false);
      try{
        if(vSrcProps.getContentStatus() == 1){
          ExtraImgProps vImgProps = new ExtraImgProps();
          InputStream vIn = vSrcProps.newInputStream(false);
          if(vIn != null){
            try{
              vImgProps.readXmlImgProps(vIn);
              fStandardCharSize = vImgProps.getStandardCharSize();
              fLimitCharSize = vImgProps.getLimitCharSize();
              fRotateForbidden = vImgProps.isRotateForbidden();
              fRotateForbiddenDefined = vImgProps.isRotateForbiddenDefined();
            }finally{
              vIn.close();
            }
          }
        }
      }catch(Exception e){
        throw LogMgr.addMessage(e, "Echec à la lecture des propriétés de l'image : "+vSrcProps);
      }
      fImgFolder = null;
    }
  }
}
