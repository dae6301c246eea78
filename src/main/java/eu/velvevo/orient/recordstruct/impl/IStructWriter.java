package eu.velvevo.orient.recordstruct.impl;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;

/**
 * Écriture d'un arbre de valeurs : chaque valeur est encadrée par startValue/endValue de sa
 * structure et écrit ses données par les addAsXxx, relues dans le même ordre par
 * {@link StructReader}.
 */
public interface IStructWriter {

  /**
   * @param pSizeHint taille probable des données de la valeur, en octets.
   */
  void startValue(IStruct<?> pStruct, int pSizeHint);

  /**
   * Must use the same struct as the matching startValue, one end for each start.
   */
  void endValue(IStruct<?> pStruct);

  void addAsByte(byte pValue);

  void addAsBoolean(boolean pValue);

  void addAsShort(short pValue);

  /**
   * null est écrit comme une chaine vide.
   */
  void addAsString(String pValue);

  void addAsByteArray(byte[] pValue);

  void addAsLong(long pValue);

  /**
   * Variable length: small values take fewer bytes, and the reader must use the matching
   * dynamic-length read.
   */
  void addAsLongDynLength(long pValue);

  void addAsIntDynLength(int pValue);

  /**
   * Écrit la valeur, ou la valeur nulle si pValue est null.
   */
  void addAsValueOrNull(IValue<?> pValue);

}
