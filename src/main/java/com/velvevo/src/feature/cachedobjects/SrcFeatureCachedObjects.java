package com.velvevo.src.feature.cachedobjects;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Objets calculés depuis le contenu d'une source et gardés tant qu'il ne change pas : le DOM d'un
 * fichier XML, dont les attributs "id" sont des identifiants (getElementById). Le cache est tenu
 * par chemin de fichier ; une source sans fichier local est relue à chaque appel.
 */
public class SrcFeatureCachedObjects {

  /**
   * Key is the file path; value is {last modification (Long), parsed Document}.
   */
  protected static final Map<String, Object[]> sDoms = new ConcurrentHashMap<>();

  /**
   * @param pCopy true pour une copie que l'appelant peut modifier, false pour le DOM partagé (à
   *          ne pas modifier).
   * @return null si la source n'est pas un fichier.
   */
  public static Document getDom(ISrcNode pNode, boolean pCopy) throws Exception {
    // Only status 1 (a file) can be parsed; folders and absent contents return null.
    if(pNode.getContentStatus() != 1)
      return null;
    String vPath = SrcFeatureAlternateUrl.getFilePath(pNode);
    long vLastModif = pNode.getLastModif();
    // Without a local path there is nothing to key on, so the file is parsed again on every call
    // and never stored.
    Object[] vCached = vPath != null ? sDoms.get(vPath) : null;
    Document vDoc;
    // A cached DOM is reused only while the modification date is unchanged. Any other date causes
    // a new parse, which replaces the entry.
    if(vCached != null && (Long) vCached[0] == vLastModif) {
      vDoc = (Document) vCached[1];
    } else {
      DocumentBuilderFactory vFactory = DocumentBuilderFactory.newInstance();
      vFactory.setNamespaceAware(true);
      try(InputStream vIn = pNode.newInputStream(true)) {
        vDoc = vFactory.newDocumentBuilder().parse(vIn);
      }
      // A DOM parsed without a schema does not know that "id" is an ID attribute. Without this
      // marking, getElementById would find nothing.
      NodeList vElts = vDoc.getElementsByTagName("*");
      for(int i = 0; i < vElts.getLength(); i++) {
        if(((Element) vElts.item(i)).hasAttribute("id"))
          ((Element) vElts.item(i)).setIdAttribute("id", true);
      }
      if(vPath != null)
        sDoms.put(vPath, new Object[] {vLastModif, vDoc});
    }
    // The shared instance is returned to every caller of the same path, so only the deep copy may
    // be modified.
    return pCopy ? (Document) vDoc.cloneNode(true) : vDoc;
  }

}
