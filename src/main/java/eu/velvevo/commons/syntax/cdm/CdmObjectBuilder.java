package eu.velvevo.commons.syntax.cdm;

import eu.velvevo.commons.syntax.json.JsonParser;

/**
 * Relit un objet écrit par CdmSerializer (sa notation JSON) : Map, List, String, nombre, booléen
 * ou null. Un texte null donne null.
 */
public class CdmObjectBuilder {

  public static Object parseCdm(String pCdm) {
    return pCdm != null ? new JsonParser().parseValue(pCdm) : null;
  }

  /**
   * Le texte peut être en CDM ou en JSON.
   */
  public static Object parseCdmOrJson(String pText) {
    // Same parsing as parseCdm, because CDM text is written as JSON.
    return parseCdm(pText);
  }

}
