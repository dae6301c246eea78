/*
 * Parses a small XML document and keeps the character sizes and rotation flag found on its root
 * element, each with a default when its attribute is absent.
 */
package eu.velvevo.transform.img;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Propriétés annexes d'une image, lues du fichier {@link #sPropsImgFileName} placé à côté d'elle :
 * <pre>&lt;imgProps standardCharSize="12" limitCharSize="8" rotateForbidden="true"/&gt;</pre>
 * Tailles en pixels de l'image.
 */
public class ExtraImgProps {

  /**
   * Public and static, so this one name applies to every image and can be changed for all of them.
   */
  public static String sPropsImgFileName = "imgProps.xml";

  protected float fStandardCharSize = 0;
  protected float fLimitCharSize = 0;
  protected boolean fRotateForbidden = false;
  /**
   * Separates an explicit rotateForbidden="false" from an absent attribute, since both leave
   * fRotateForbidden false.
   */
  protected boolean fRotateForbiddenDefined = false;

  public void readXmlImgProps(InputStream pIn) throws Exception {
    Element vRoot = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pIn).getDocumentElement();
    if(vRoot.hasAttribute("standardCharSize"))
      fStandardCharSize = Float.parseFloat(vRoot.getAttribute("standardCharSize"));
    if(vRoot.hasAttribute("limitCharSize"))
      fLimitCharSize = Float.parseFloat(vRoot.getAttribute("limitCharSize"));
    fRotateForbiddenDefined = vRoot.hasAttribute("rotateForbidden");
    // Boolean.parseBoolean gives true only for "true", in any letter case; anything else, such as
    // "yes", gives false.
    fRotateForbidden = Boolean.parseBoolean(vRoot.getAttribute("rotateForbidden"));
  }

  public float getStandardCharSize() {
    return fStandardCharSize;
  }

  public float getLimitCharSize() {
    return fLimitCharSize;
  }

  public boolean isRotateForbidden() {
    return fRotateForbidden;
  }

  public boolean isRotateForbiddenDefined() {
    return fRotateForbiddenDefined;
  }

}
