/*
 * Holds the class of one aspect; equals is not overridden, so two definitions of the same class
 * stay distinct.
 */
package com.velvevo.src.aspect;

public class SrcAspectDef<T> implements ISrcAspectDef<T> {

  protected Class<T> fAspectClass;

  public SrcAspectDef(Class<T> pAspectClass) {
    fAspectClass = pAspectClass;
  }

  @Override
  public Class<T> getAspectClass() {
    return fAspectClass;
  }

  @Override
  public String toString() {
    return "aspect:" + fAspectClass.getName();
  }

}
