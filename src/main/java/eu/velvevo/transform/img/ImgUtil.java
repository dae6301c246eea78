/*
 * Computes the shown size of an image from a rule string and formats that size as text.
 * getSizeFromRules reads the pixel size and resolution of the first image through ImageIO. It then
 * parses the rules into a tree of Rule objects and applies them in order, each one changing the
 * shared ResultSize. getPropsFromRules reads that ResultSize through getVar to fill the $
 * variables of Str patterns. parseItems is a recursive parser that returns the position where it
 * stopped, so each caller can check for ')' or the end of the text.
 */
package eu.velvevo.transform.img;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.src.transform.TransformContentException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Dimensionnement d'une image par des règles, de la forme Nom(param'valeur' ... SousRègle(...)) :
 * <ul>
 * <li>Dim(minDpi'' maxDpi'' ...) : résolution de sortie, celle de l'image ramenée dans les bornes ;
 * les sous-règles s'appliquent ensuite.</li>
 * <li>ScSCS(fontPt'') : échelle telle que les caractères courants de l'image (propriétés annexes)
 * mesurent fontPt points à cette résolution.</li>
 * <li>Bounds(unit'px|pt|mm|cm|in' maxW'' maxH'' Rotate()) : réduit l'image pour tenir dans les
 * bornes ; avec Rotate(), l'image est tournée d'un quart de tour si elle y tient mieux (sauf
 * rotation interdite).</li>
 * </ul>
 * Sortie texte : Str(pattern'...'), où $wpx $hpx $wmm $hmm $dpi $scale $scs $lcs (tailles de
 * caractères en points) et $rot(siTournée,sinon) sont remplacés.
 */
public class ImgUtil {

  /** Taille résultante : largeur et hauteur mises à l'échelle, avant rotation. */
  public static class ResultSize {
    /**
     * Source pixel size, never changed by the rules; getWidth and getHeight multiply it by fScale.
     */
    protected int fSrcWidth;
    protected int fSrcHeight;
    protected float fScale = 1.0f;
    protected float fDpi;
    /**
     * Set only by a Bounds rule with a Rotate child; when true, the shown width and height are
     * swapped.
     */
    protected boolean fWithRotate;

    public float getScale() {
      return fScale;
    }

    public float getWidth() {
      return fSrcWidth * fScale;
    }

    public float getHeight() {
      return fSrcHeight * fScale;
    }

    public float getDpi() {
      return fDpi;
    }

    public boolean isWithRotate() {
      return fWithRotate;
    }

    /** Largeur affichée (après rotation). */
    protected float getShownWidth() {
      return fWithRotate ? getHeight() : getWidth();
    }

    protected float getShownHeight() {
      return fWithRotate ? getWidth() : getHeight();
    }
  }

  protected static class Rule {
    protected String fName;
    protected Map<String, String> fParams = new HashMap<>();
    protected List<Rule> fChildren = new ArrayList<>();

    /**
     * A missing or empty value gives pDefault; text that is not a number makes Float.parseFloat
     * throw NumberFormatException.
     */
    protected float getFloat(String pKey, float pDefault) {
      String vVal = fParams.get(pKey);
      return vVal != null && !vVal.isEmpty() ? Float.parseFloat(vVal) : pDefault;
    }

    protected boolean hasChild(String pName) {
      for(Rule vChild : fChildren)
        if(vChild.fName.equals(pName))
          return true;
      return false;
    }
  }

  public static ResultSize getSizeFromRules(IImgSrc pSrc, String pRules) throws Exception {
    ResultSize vSize = new ResultSize();
    File vFile = pSrc.getFile();
    // The stream is requested only when there is no file, since ImageIO can open a File itself.
    InputStream vIn = vFile == null ? pSrc.getInputStream() : null;
    try(ImageInputStream vIis = ImageIO.createImageInputStream(vFile != null ? vFile : vIn)) {
      Iterator<ImageReader> vReaders = vIis != null ? ImageIO.getImageReaders(vIis) : null;
      // Covers both a source ImageIO cannot wrap in a stream and a format that no installed reader
      // handles.
      if(vReaders == null || !vReaders.hasNext())
        throw new TransformContentException("Image format not readable.");
      ImageReader vReader = vReaders.next();
      try {
        vReader.setInput(vIis);
        // Only image index 0 is read, so a file holding several images is sized from its first
        // one.
        vSize.fSrcWidth = vReader.getWidth(0);
        vSize.fSrcHeight = vReader.getHeight(0);
        vSize.fDpi = readDpi(vReader.getImageMetadata(0));
      } finally {
        vReader.dispose();
      }
    }
    // Rules run in the order written; with null rules the scale stays 1 and the dpi is the one
    // from the metadata.
    if(pRules != null)
      for(Rule vRule : parseRules(pRules))
        applyRule(pSrc, vRule, vSize);
    return vSize;
  }

  /** Résolution lue des métadonnées standard de l'image, 96 si elle n'y est pas. */
  protected static float readDpi(IIOMetadata pMeta) {
    if(pMeta != null && pMeta.isStandardMetadataFormatSupported()) {
      // In the standard tree, HorizontalPixelSize is in millimetres per pixel: 0.2645833 gives
      // 25.4 / 0.2645833, which is 96.00 after rounding to two decimals.
      NodeList vNodes = ((Element) pMeta.getAsTree("javax_imageio_1.0")).getElementsByTagName("HorizontalPixelSize");
      if(vNodes.getLength() > 0) {
        float vMmPerPx = Float.parseFloat(((Element) vNodes.item(0)).getAttribute("value"));
        if(vMmPerPx > 0)
          return Math.round(25.4f / vMmPerPx * 100) / 100f;
      }
    }
    return 96;
  }

  protected static void applyRule(IImgSrc pSrc, Rule pRule, ResultSize pSize) throws Exception {
    switch(pRule.fName) {
      case "Dim":
        // Clamps the dpi before the children run, so they see the clamped value: 300 dpi with
        // maxDpi'150' becomes 150, and 72 dpi with minDpi'96' becomes 96.
        pSize.fDpi = Math.max(pRule.getFloat("minDpi", 0), Math.min(pRule.getFloat("maxDpi", Float.MAX_VALUE), pSize.fDpi));
        for(Rule vChild : pRule.fChildren)
          applyRule(pSrc, vChild, pSize);
        break;
      case "ScSCS":
        float vCharPx = pSrc.getStandardCharSize();
        if(vCharPx > 0)
          pSize.fScale = pRule.getFloat("fontPt", 10) / 72 * pSize.fDpi / vCharPx;
        break;
      case "Bounds":
        float vUnitPx = unitToPx(pRule.fParams.get("unit"), pSize.fDpi);
        float vMaxW = pRule.getFloat("maxW", Float.MAX_VALUE) * vUnitPx;
        float vMaxH = pRule.getFloat("maxH", Float.MAX_VALUE) * vUnitPx;
        // Rotation is kept only when the upright image does not fit and the turned one fits
        // better. Example: 2000x1000 px into maxW 1000 and maxH 2000 gives an upright fit of
        // min(0.5, 2) = 0.5 and a turned fit of min(1, 2) = 1, so the image is turned.
        if(pRule.hasChild("Rotate") && !pSrc.isRotateForbidden()) {
          float vFit = Math.min(vMaxW / pSize.getWidth(), vMaxH / pSize.getHeight());
          float vFitRotated = Math.min(vMaxW / pSize.getHeight(), vMaxH / pSize.getWidth());
          pSize.fWithRotate = vFit < 1 && vFitRotated > vFit;
        }
        // Fits the shown dimensions, after any rotation; the image is only ever reduced, never
        // enlarged.
        float vFit = Math.min(vMaxW / pSize.getShownWidth(), vMaxH / pSize.getShownHeight());
        if(vFit < 1)
          pSize.fScale *= vFit;
        break;
      // Rotate has no action of its own: Bounds reads it through hasChild and does not apply its
      // children.
      case "Rotate":
        break;
      // Any other name stops sizing with an ScException, Str included, since Str is an output
      // rule.
      default:
        throw new ScException("Unknown image size rule: " + pRule.fName);
    }
  }

  /**
   * Pixels per unit at pDpi; for example, mm at 96 dpi is 96 / 25.4 ≈ 3.78 px. A null unit or px
   * gives 1.
   */
  protected static float unitToPx(String pUnit, float pDpi) {
    if(pUnit == null || pUnit.equals("px"))
      return 1;
    switch(pUnit) {
      case "pt": return pDpi / 72;
      case "mm": return pDpi / 25.4f;
      case "cm": return pDpi / 2.54f;
      case "in": return pDpi;
      default: throw new ScException("Unknown unit: " + pUnit);
    }
  }

  /**
   * Group 1 is the variable name, group 2 the optional arguments, which cannot contain ')': in
   * $rot(a,b) they are "rot" and "a,b".
   */
  protected static final Pattern VAR = Pattern.compile("\\$(\\w+)(?:\\(([^)]*)\\))?");

  /**
   * Écrit le texte de la règle Str(pattern'...') dans pRes (File, OutputStream ou Appendable), en
   * UTF-8.
   */
  public static void getPropsFromRules(IImgSrc pSrc, ResultSize pSize, String pRules, Object pRes) throws Exception {
    StringBuilder vText = new StringBuilder();
    // All Str rules append to one buffer, so their texts are joined; any other rule throws before
    // anything is written.
    for(Rule vRule : parseRules(pRules)) {
      if(!vRule.fName.equals("Str"))
        throw new ScException("Unknown output rule: " + vRule.fName);
      Matcher vMatcher = VAR.matcher(vRule.fParams.getOrDefault("pattern", ""));
      while(vMatcher.find())
        vMatcher.appendReplacement(vText, Matcher.quoteReplacement(getVar(pSrc, pSize, vMatcher.group(1), vMatcher.group(2), vMatcher.group())));
      vMatcher.appendTail(vText);
    }
    // An OutputStream from the caller is flushed but left open, while a File is closed after
    // writing; any other type of pRes fails on the cast.
    if(pRes instanceof Appendable) {
      ((Appendable) pRes).append(vText);
    } else {
      OutputStream vOut = pRes instanceof File ? new FileOutputStream((File) pRes) : (OutputStream) pRes;
      Writer vWriter = new OutputStreamWriter(vOut, "UTF-8");
      vWriter.append(vText);
      vWriter.flush();
      if(pRes instanceof File)
        vWriter.close();
    }
  }

  protected static String getVar(IImgSrc pSrc, ResultSize pSize, String pName, String pArgs, String pWhole) throws Exception {
    // Millimetres per pixel at the final dpi; at 96 dpi this is ≈ 0.2646.
    float vPxToMm = 25.4f / pSize.fDpi;
    switch(pName) {
      case "wpx": return Integer.toString(Math.round(pSize.getShownWidth()));
      case "hpx": return Integer.toString(Math.round(pSize.getShownHeight()));
      case "wmm": return fmt(pSize.getShownWidth() * vPxToMm);
      case "hmm": return fmt(pSize.getShownHeight() * vPxToMm);
      case "dpi": return fmt(pSize.fDpi);
      case "scale": return fmt(pSize.fScale);
      // Character size in px after scaling, converted to points: 25 px * 0.833 * 72 / 150 ≈ 10,
      // the fontPt that ScSCS aimed for.
      case "scs": return fmt(pSrc.getStandardCharSize() * pSize.fScale * 72 / pSize.fDpi);
      case "lcs": return fmt(pSrc.getLimitCharSize() * pSize.fScale * 72 / pSize.fDpi);
      case "rot":
        // Limit 2 lets the second choice contain commas. Without arguments the output is true or
        // false; a single choice gives an empty text when the image is not rotated.
        String[] vChoices = (pArgs != null ? pArgs : "true,false").split(",", 2);
        return pSize.fWithRotate ? vChoices[0] : vChoices.length > 1 ? vChoices[1] : "";
      // Unknown variables are left in the text exactly as written.
      default: return pWhole;
    }
  }

  protected static String fmt(double pValue) {
    // Rounds half-up to two decimals and drops trailing zeros: 0.833333 gives "0.83", 1.50 gives
    // "1.5", and 2.0 gives "2".
    return new BigDecimal(pValue).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
  }

  protected static List<Rule> parseRules(String pRules) {
    List<Rule> vRules = new ArrayList<>();
    // No parent at top level, so a name'value' parameter outside any rule throws.
    int vEnd = parseItems(pRules, 0, null, vRules);
    // parseItems stops at an unmatched ')', so a stray closing bracket at top level ends up here
    // with its position.
    if(vEnd < pRules.length())
      throw new ScException("Rules not well formed at " + vEnd + ": " + pRules);
    return vRules;
  }

  /** Lit des règles et des paramètres (de pParent) jusqu'à ')' ou la fin ; rend la position atteinte. */
  protected static int parseItems(String pText, int pPos, Rule pParent, List<Rule> pRules) {
    int vPos = pPos;
    while(true) {
      while(vPos < pText.length() && Character.isWhitespace(pText.charAt(vPos)))
        vPos++;
      // The ')' is not consumed here: the caller that opened the rule steps over it.
      if(vPos >= pText.length() || pText.charAt(vPos) == ')')
        return vPos;
      int vStart = vPos;
      while(vPos < pText.length() && Character.isLetterOrDigit(pText.charAt(vPos)))
        vPos++;
      // The name must be one or more letters or digits followed by at least one more character,
      // which must be a quote or '('.
      if(vStart == vPos || vPos >= pText.length())
        throw new ScException("Rules not well formed at " + vPos + ": " + pText);
      String vName = pText.substring(vStart, vPos);
      if(pText.charAt(vPos) == '\'') {
        // The value runs to the next quote, so it cannot itself contain a quote.
        int vClose = pText.indexOf('\'', vPos + 1);
        if(vClose < 0 || pParent == null)
          throw new ScException("Rules not well formed at " + vPos + ": " + pText);
        pParent.fParams.put(vName, pText.substring(vPos + 1, vClose));
        vPos = vClose + 1;
      } else if(pText.charAt(vPos) == '(') {
        Rule vRule = new Rule();
        vRule.fName = vName;
        // Example: "Bounds(unit'mm' maxW'100' Rotate())" gives one Bounds rule with the parameters
        // unit and maxW and one Rotate child.
        vPos = parseItems(pText, vPos + 1, vRule, vRule.fChildren);
        if(vPos >= pText.length())
          throw new ScException("Rules not well formed, ')' missing: " + pText);
        vPos++;
        pRules.add(vRule);
      } else {
        throw new ScException("Rules not well formed at " + vPos + ": " + pText);
      }
    }
  }

}
