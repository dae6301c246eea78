package eu.velvevo.commons.syntax.cdm;

import eu.velvevo.commons.syntax.json.JsonSerializer;

/**
 * Sérialise un objet (Map, List, tableau, String, nombre, booléen, null) sous une forme texte que
 * les lecteurs CDM/JSON relisent : sa notation JSON.
 */
public class CdmSerializer {

  public static void serializeCdmObject(Object pObject, Appendable pOut) {
    // A write error on pOut comes out unchecked, through TunneledException.
    new JsonSerializer(pOut).val(pObject);
  }

}
