package eu.velvevo.commons.syntax.json;

import java.util.Collection;
import java.util.Map;

/**
 * Écriture en flux d'une structure JSON. Dans un objet, chaque valeur est précédée de sa clé.
 */
public interface IJsonSerializer {

  /**
   * Each start must be matched by the end call of the same kind.
   */
  IJsonSerializer startObject();

  IJsonSerializer endObject();

  IJsonSerializer startArray();

  IJsonSerializer endArray();

  /**
   * Inside an object, each key must be followed by exactly one value.
   */
  IJsonSerializer key(String pKey);

  /**
   * Écrit une valeur selon son type : null, String, Number, Boolean, IJsonisable, Map, Collection,
   * tableau ; tout autre objet (enum...) est écrit comme sa chaine.
   */
  IJsonSerializer val(Object pValue);

  /**
   * Écrit la chaine de l'objet (toString), ou null.
   */
  IJsonSerializer valString(Object pValue);

  IJsonSerializer valNumber(long pValue);

  IJsonSerializer valNumber(double pValue);

  IJsonSerializer valBoolean(boolean pValue);

  IJsonSerializer valNull();

  IJsonSerializer valArray(Collection<?> pValues);

  IJsonSerializer valArray(Object[] pValues);

  IJsonSerializer valObject(Map<?, ?> pValues);

  /**
   * @return la sortie où une valeur JSON peut être écrite directement (suivie de
   *         valWrittenExternally), null si le sérialiseur n'écrit pas du JSON.
   */
  default Appendable getAppendable() {
    // With the default null, callers must write through val and the other typed methods.
    return null;
  }

  /**
   * Une valeur vient d'être écrite directement dans getAppendable().
   */
  default IJsonSerializer valWrittenExternally() {
    // Must follow each direct write to getAppendable(), so the next value gets its separator.
    return this;
  }

}
