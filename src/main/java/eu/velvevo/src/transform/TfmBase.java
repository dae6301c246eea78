package eu.velvevo.src.transform;

import java.net.URL;

/**
 * Base des transformations : le code est posé par le gestionnaire, les propriétés sont ignorées
 * par défaut.
 */
public abstract class TfmBase implements ITransform.ITransformInternal {

  /**
   * Null until the manager calls setTransformCode.
   */
  protected String fCode;

  @Override
  public String getTransformCode() {
    return fCode;
  }

  @Override
  public void setTransformCode(String pCode) {
    fCode = pCode;
  }

  /**
   * Declared properties are dropped unless a subclass overrides these setters.
   */
  @Override
  public void setTransformProperty(String pKey, String pValue) {
  }

  @Override
  public void setTransformProperty(String pKey, URL pValue) {
  }

}
