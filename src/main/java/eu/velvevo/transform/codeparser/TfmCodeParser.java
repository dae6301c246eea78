/*
 * Turns source code into escaped markup: a handler writes the lines and styled tokens that an
 * ICodeParser reports through startLine, token and endLine callbacks. transform takes the code
 * from the content parameter, from an XPath over the source's DOM, or by reading the source as
 * text, and opens a writer on the result. It then wraps the output either in a code element,
 * handled by ToXmlHandler, or in CodeMirror-style div elements, handled by ToHtmlHandler. Both
 * handlers share ToXmlHandlerBase for tab expansion, which init configures before parsing starts.
 */
package eu.velvevo.transform.codeparser;

import com.velvevo.src.ISrcNode;
import com.velvevo.xsldom.xml.utils.PrefixResolverStatic;

import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.syntax.xml.XmlWriterAppendable;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.commons.util.xml.SaxAttributes;
import eu.velvevo.src.transform.TfmBase;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.transform.codeparser.jre.NativeCodeParser;
import eu.velvevo.transform.util.TransformUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;

import org.apache.xpath.XPathAPI;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Document;

/**
 * Echappe les caractères d'un fichier source <br>
 * Produit un xml 
 * <pre>
&lt;code type="[mimeType]"&gt;
  &lt;ln&gt;...&lt;/ln&gt;
&lt;/code&gt;
 * </pre>
 */
public class TfmCodeParser extends TfmBase {

  /**
   * Parameter keys read from TfmParams; maxLines and replaceTabs must parse as numbers when
   * present, or parsing throws NumberFormatException.
   */
  public static final String   PARAM_SRC_MIME_TYPE      = "srcMimeType"; //$NON-NLS-1$
  public static final String   PARAM_CONTENT            = "content";     //$NON-NLS-1$
  public static final String   PARAM_XPATH              = "xpath";       //$NON-NLS-1$
  public static final String   PARAM_XPATHNS            = "xpathNs";     //$NON-NLS-1$
  public static final String   PARAM_MAXLINES            = "maxLines";   //$NON-NLS-1$
  public static final String   PARAM_REPLACETABS        = "replaceTabs"; //$NON-NLS-1$
  public static final String   PARAM_SRCENCODING        = "srcEncoding"; //$NON-NLS-1$

  
  /**
   * Null or "xml" selects the code/ln output; the three cmHtml values select the div/span output;
   * any other value makes transform throw.
   */
  public static final String   PARAM_OUTPUTFORMAT = "outputFormat"; //$NON-NLS-1$
  //ToXmlHandler
  public static final String OUTPUTFORMAT_XML = "xml"; //$NON-NLS-1$
  //ToHtmlHandler
  public static final String OUTPUTFORMAT_CMHTML = "cmHtml";   //$NON-NLS-1$
  public static final String OUTPUTFORMAT_CMHTML_NS = "cmHtmlNs";  //$NON-NLS-1$
  public static final String OUTPUTFORMAT_CMHTMLLINENO = "cmHtmlLineNo"; //$NON-NLS-1$

  /**
   * Passed unchanged to ICodeParser.parseCode together with the mime type.
   */
  public static final String   PARAM_PARSEROPTIONS      = "parserOptions";      //$NON-NLS-1$


  /**
   * Read by getFileExtension, which falls back to ".xml" when this parameter is absent.
   */
  public static final String   PARAM_FILE_EXTENSION       = "fileExt";


  /**
   * Le parser à utiliser
   */
  protected ICodeParser fParser = new NativeCodeParser();


  public TfmCodeParser() {
  }

  /**
   * Holds the writer and the tab-expansion buffers shared by both handlers; fChar and fTab are
   * only allocated by init when replaceTabs is positive, so init must run before any text is
   * written.
   */
  protected static abstract class ToXmlHandlerBase implements ICodeHandler {
    protected IXmlWriter fWriter;
    protected int fReplaceTabWithSpaces = 0;
    protected char[] fChar;
    protected char[] fTab;
    

    /**
     * With no replacement the text goes out in one call; otherwise each character is written alone
     * and a tab becomes fReplaceTabWithSpaces spaces, e.g. replaceTabs=2 turns "a\tb" into "a",
     * two spaces, "b".
     */
    protected void writeText(String pText) throws Exception {
      if(fReplaceTabWithSpaces == 0){
        fWriter.writeText(pText);
      }else{
        for(int i = 0; i < pText.length(); i++){
          fChar[0] = pText.charAt(i);
          switch(fChar[0]){
            case '\t':
              fWriter.writeText(fTab, 0, fReplaceTabWithSpaces);
              break;
            default:
              fWriter.writeText(fChar, 0 , 1);
              break;
          }
        }
      }
    }


    /**
     * Returns this so construction and setup chain in one expression; an absent parameter keeps
     * tabs as they are.
     */
    public ToXmlHandlerBase init(TfmParams pParams) {
      String vReplaceTabs = pParams.getParamValue(PARAM_REPLACETABS);
      if(vReplaceTabs != null){
        fReplaceTabWithSpaces = Integer.parseInt(vReplaceTabs);
        if(fReplaceTabWithSpaces > 0){
          fChar = new char[1];
          fTab = new char[fReplaceTabWithSpaces];
          for(int j = 0; j < fReplaceTabWithSpaces; j++){
            fTab[j] = ' ';
          }
        }
      }
      return this;
    }
  }

  /**
   * Wraps each line in an ln element and each styled token in elements named after its style
   * words.
   */
  protected static class ToXmlHandler extends ToXmlHandlerBase {
    public ToXmlHandler(IXmlWriter pFwriter) {
      fWriter = pFwriter;
    }

    @Override
    public void startLine() {
      try {
        fWriter.writeOpenTag("ln"); //$NON-NLS-1$
      } catch (Exception e) {
        // Checked writer exceptions are tunneled because this callback declares none.
        throw TunneledException.wrap(e);
      }
    }

    @Override
    public void token(String pText, String pStyle) {
      try {
        if(pStyle == null){
          writeText(pText);
        }else{
          // A style without a space becomes one element; with spaces, each word becomes a nested
          // element.
          int vSp = pStyle.indexOf(' ');
          if(vSp < 0){
            fWriter.writeOpenTag(pStyle);
            writeText(pText);
            fWriter.writeCloseTag(pStyle);
          }else{
            printMultiStyle(pText, pStyle, 0, vSp);
          }
        }
      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }
    }

    /**
     * Opens an element for the word pStyle[pFirstChar, pNextSp), skips the run of spaces after it
     * and recurses on the next word, so the last word is innermost and closes first. Example:
     * "keyword def" gives keyword, then def around the text. Trailing spaces leave the text
     * directly inside the last opened element.
     */
    protected void printMultiStyle(String pText, String pStyle, int pFirstChar, int pNextSp) throws Exception {
      String vTag = pStyle.substring(pFirstChar, pNextSp);
      fWriter.writeOpenTag(vTag);
      int vNextChar = pNextSp;
      do{
        vNextChar++;    
      }while(vNextChar < pStyle.length() && pStyle.charAt(vNextChar) == ' ');
      int vNextSp = pStyle.indexOf(' ', vNextChar);
      // vNextChar is at least 1, so a found space is always positive here.
      if(vNextSp > 0){
        printMultiStyle(pText, pStyle, vNextChar, vNextSp);
      }else if(vNextChar < pStyle.length()){
        String vLastTag = pStyle.substring(vNextChar);
        fWriter.writeOpenTag(vLastTag);
        writeText(pText);
        fWriter.writeCloseTag(vLastTag);
      }else{
        writeText(pText);
      }
      fWriter.writeCloseTag(vTag);
    }

 
    @Override
    public void endLine() {
      try {
        fWriter.writeCloseTag("ln"); //$NON-NLS-1$
      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }      
    }
  }
  
  /**
   * Writes each line as a CodeMirror-line div holding a pre, and each styled token as a span whose
   * classes are the style words prefixed with "cm-".
   */
  protected static class ToHtmlHandler extends ToXmlHandlerBase {
    protected int fLineNumber;
    public ToHtmlHandler(IXmlWriter pFwriter, boolean pAddLineNumber) {
      fWriter = pFwriter;
      // -1 disables numbering; 0 is pre-incremented in startLine, so the first line shows 1.
      fLineNumber = pAddLineNumber ? 0 : -1;
    }

    @Override
    public void startLine() {
      try {
        fWriter.writeStartTag("div"); //$NON-NLS-1$
        fWriter.writeAttribute("class", "CodeMirror-line");
        fWriter.writeEndOpenTag();
        if (fLineNumber >= 0) {
          fWriter.writeStartTag("div"); //$NON-NLS-1$
          fWriter.writeAttribute("class", "CodeMirror-linenumber");
          fWriter.writeEndOpenTag();
          fWriter.writeText(Integer.toString(++fLineNumber));
          fWriter.writeCloseTag("div");
        }
        fWriter.writeOpenTag("pre"); //$NON-NLS-1$
      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }
    }

    @Override
    public void token(String pText, String pStyle) {
      try {
        if (pStyle == null) {
          writeText(pText);
        } else {
          fWriter.writeStartTag("span"); //$NON-NLS-1$
          // One past the first space, so 0 means the style has no space.
          int vNextWord = pStyle.indexOf(' ') + 1;
          if (vNextWord > 0) {
            StringBuilder vSb = new StringBuilder(pStyle.length() + 12);
            // Greater than 1 only when the first word is not empty, i.e. the style does not start
            // with a space.
            if (vNextWord > 1) {
              vSb.append("cm-");
              vSb.append(pStyle, 0, vNextWord - 1);
            }
            int vSpace;
            // Example: "keyword def" gives "cm-keyword" before the loop, then the loop appends "
            // cm-def" after finding no further space.
            for (;;) {
              vSpace = pStyle.indexOf(' ', vNextWord);
              if (vSpace < 0) {
                if (vSb.length() > 0) {
                  vSb.append(' ');
                }
                vSb.append("cm-");
                vSb.append(pStyle, vNextWord, pStyle.length());
                break;
              }
              // Consecutive spaces give empty words, which are skipped.
              if (vNextWord < vSpace) {
                if (vSb.length() > 0) {
                  vSb.append(' ');
                }
                vSb.append("cm-");
                vSb.append(pStyle, vNextWord, vSpace);
              }
              vNextWord = vSpace + 1;
              if (vNextWord <= 0) {
                break;
              }
            } ;
            fWriter.writeAttribute("class", vSb);
          } else {
            // Single word: "string" becomes class "cm-string".
            fWriter.writeAttribute("class", "cm-" + pStyle);
          }
          fWriter.writeEndOpenTag();
          writeText(pText);
          fWriter.writeCloseTag("span"); //$NON-NLS-1$
        }
      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }
    }

    @Override
    public void endLine() {
      try {
        fWriter.writeCloseTag("pre"); //$NON-NLS-1$
        fWriter.writeCloseTag("div");
      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }

    }
  }
  

  /**
   * Accepts source nodes, files and input streams, which TransformUtils turns into a DOM or a
   * string.
   */
  @Override
  public boolean isSrcAllowed(Class pClassSrc, TfmParams pParams) {
    return ISrcNode.class.isAssignableFrom(pClassSrc) ||
        File.class.isAssignableFrom(pClassSrc) ||
        InputStream.class.isAssignableFrom(pClassSrc);
  }


  /**
   * Accepts the three result kinds that transform turns into an Appendable.
   */
  @Override
  public boolean isResAllowed(Class pClassRes, TfmParams pParams) {
    return File.class.isAssignableFrom(pClassRes) ||
        OutputStream.class.isAssignableFrom(pClassRes) ||
        Appendable.class.isAssignableFrom(pClassRes);
  }


  @Override
  public void transform(Object pSrc, Object pRes, TfmParams pParams) throws Exception {
    String vMime = pParams.getParamValue(PARAM_SRC_MIME_TYPE);
    String vOptions = pParams.getParamValue(PARAM_PARSEROPTIONS);
    URI vMode = null;

    // contenu
    String vSrcCode = pParams.getParamValue(PARAM_CONTENT);
    // Priority: the content parameter, then the XPath string value over the source DOM, then the
    // whole source read as text.
    if (vSrcCode == null) {
      String vXPath = pParams.getParamValue(PARAM_XPATH);
      if(vXPath != null){
        PrefixResolverStatic vResolver = new PrefixResolverStatic();
        String vNs = pParams.getParamValue(PARAM_XPATHNS);
        if(vNs != null){
          // Declares the prefixes used by the XPath expression.
          vResolver.parseNsDecl(vNs);
        }
        Document vDoc = TransformUtils.getDomFromSrc(pSrc);
        XObject vResult = XPathAPI.eval(vDoc, vXPath, vResolver);
        vSrcCode = vResult.str();
      } else {
        // chargement du fichier
        vSrcCode = TransformUtils.getStringFromSrc(pSrc, xGetSrcEncoding(pParams));
      }
    }

    String vMaxLines = pParams.getParamValue(PARAM_MAXLINES);
    // -1 means no line limit for the parser.
    long vLineCount = -1;
    if ((vMaxLines != null) && (vMaxLines.length() > 0)) {
      vLineCount = Long.valueOf(vMaxLines);
    }
    
    Appendable vOut;
    // Files and streams are written as UTF-8, matching the charset given by getMimeType.
    if (pRes instanceof Appendable) {
      vOut = (Appendable) pRes;
    } else if (pRes instanceof File) {
      vOut = new OutputStreamWriter(new FileOutputStream((File) pRes), "UTF-8"); //$NON-NLS-1$
    } else if (pRes instanceof OutputStream) {
      vOut = new OutputStreamWriter((OutputStream) pRes, "UTF-8"); //$NON-NLS-1$
    } else {
      throw new ScException("Res type unknwon !"); //$NON-NLS-1$
    }
    String vOutputF = pParams.getParamValue(PARAM_OUTPUTFORMAT);
    // Null or "xml" falls through to the code/ln output.
    if (vOutputF != null && !vOutputF.equals(OUTPUTFORMAT_XML)){
      if(vOutputF.equals(OUTPUTFORMAT_CMHTML) || vOutputF.equals(OUTPUTFORMAT_CMHTML_NS) || vOutputF.equals(OUTPUTFORMAT_CMHTMLLINENO)){
        IXmlWriter vXmlWriter = new XmlWriterAppendable(vOut);
        try {
          vXmlWriter.writeStartTag("div");
          // Only cmHtmlNs puts the root div in the XHTML namespace.
          if(vOutputF.equals(OUTPUTFORMAT_CMHTML_NS)){
            vXmlWriter.writeAttribute("xmlns", "http://www.w3.org/1999/xhtml");
          }
          vXmlWriter.writeAttribute("class", "CodeMirror-static cm-s-default");
          vXmlWriter.writeAttribute("data-lang", vMime);
          vXmlWriter.writeEndOpenTag();
          
          vXmlWriter.writeStartTag("div");
          vXmlWriter.writeAttribute("class", "CodeMirror-code");
          vXmlWriter.writeEndOpenTag();
          
          // Line numbers only for cmHtmlLineNo; vMode is still null here.
          fParser.parseCode(vSrcCode, new ToHtmlHandler(vXmlWriter, vOutputF.equals(OUTPUTFORMAT_CMHTMLLINENO)).init(pParams), vMime, vOptions, vMode, vLineCount);
          
          vXmlWriter.writeCloseTag("div");
          vXmlWriter.writeCloseTag("div");
        } finally {
          // Closed in finally so the writer is released even when parsing throws.
          vXmlWriter.close();
        }
      }else{
        throw new ScException("Unkown outputFormat : " + vOutputF); //$NON-NLS-1$
      }
    }else{
    // parser
      IXmlWriter vXmlWriter = new XmlWriterAppendable(vOut);
      try {
        vXmlWriter.writeStartTag("code"); //$NON-NLS-1$
        vXmlWriter.writeAttribute("type", vMime); //$NON-NLS-1$
        vXmlWriter.writeEndOpenTag();
        
        // Lines come out as ln elements inside the code element, whose type attribute holds the
        // mime type.
        fParser.parseCode(vSrcCode, new ToXmlHandler(vXmlWriter).init(pParams), vMime, vOptions, vMode, vLineCount);
        
        vXmlWriter.writeCloseTag("code"); //$NON-NLS-1$
      } finally {
        vXmlWriter.close();
      }
    }
  }


  /**
   * Any format other than xml reports XHTML, including values that transform would reject.
   */
  @Override
  public String getMimeType(TfmParams pParams) throws Exception {
    String vFormat = pParams.getParamValue(PARAM_OUTPUTFORMAT);
    if(vFormat != null && ! vFormat.equals(OUTPUTFORMAT_XML)){
      return "application/xhtml+xml;charset=UTF-8"; //$NON-NLS-1$
    }
    return "text/xml;charset=UTF-8"; //$NON-NLS-1$
  }
  
  
  @Override
  public String getFileExtension(TfmParams pParams) throws Exception {
    String vExt = pParams.getParamValue(PARAM_FILE_EXTENSION);
    return (vExt != null) ? vExt : ".xml"; //$NON-NLS-1$
  }
  
  protected static final SaxAttributes EMPTY_ATTRS = new SaxAttributes(0);

  /**
   * A null or empty srcEncoding falls back to UTF-8.
   */
  protected String xGetSrcEncoding(TfmParams pParams) throws Exception {
    String vSrcEnc = pParams.getParamValue(PARAM_SRCENCODING);
    if (vSrcEnc != null && vSrcEnc.length() > 0) {
      return vSrcEnc;
    } else {
      return "UTF-8";
    }
  }


}
