/*
 * Reads transformation sources into a DOM or a string. Both paths go through getInputStream, which
 * accepts an InputStream, a File or an ISrcContent. getDomFromSrc returns a Document it is given
 * unchanged, and getStringFromSrc does the same with a String and reads a Reader directly.
 */
package eu.velvevo.transform.util;

import com.velvevo.src.ISrcContent;

import eu.velvevo.commons.stream.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Lecture des sources de transformation (File, ISrcContent, InputStream...).
 */
public class TransformUtils {

  /**
   * @return le DOM (sensible aux espaces de noms) de la source.
   */
  public static Document getDomFromSrc(Object pSrc) throws Exception {
    if(pSrc instanceof Document)
      return (Document) pSrc;
    DocumentBuilderFactory vFactory = DocumentBuilderFactory.newInstance();
    vFactory.setNamespaceAware(true);
    // External entities and external DTD loading are turned off, so parsing reads only the given
    // stream.
    vFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    vFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    vFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    // try-with-resources closes the stream, including an InputStream passed in by the caller.
    try(InputStream vIn = getInputStream(pSrc)) {
      return vFactory.newDocumentBuilder().parse(vIn);
    }
  }

  public static String getStringFromSrc(Object pSrc, String pEncoding) throws Exception {
    if(pSrc instanceof String)
      return (String) pSrc;
    StringBuilder vBuf = new StringBuilder();
    Reader vReader = pSrc instanceof Reader ? (Reader) pSrc : new InputStreamReader(getInputStream(pSrc), pEncoding);
    try {
      StreamUtils.write(vReader, vBuf);
    } finally {
      // A Reader passed in is left open for its caller; a reader created here is closed, and that
      // closes its stream as well.
      if(vReader != pSrc)
        vReader.close();
    }
    return vBuf.toString();
  }

  protected static InputStream getInputStream(Object pSrc) throws Exception {
    if(pSrc instanceof InputStream)
      return (InputStream) pSrc;
    if(pSrc instanceof File)
      return new FileInputStream((File) pSrc);
    if(pSrc instanceof ISrcContent)
      return ((ISrcContent) pSrc).newInputStream(true);
    // Any other type, for example a Reader given to getDomFromSrc, ends here.
    throw new IllegalArgumentException("Source type not supported: " + pSrc);
  }

}
