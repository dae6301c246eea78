package com.velvevo.m.ge.context;

import eu.velvevo.core.agt.ICtxAdapterAgtProvider;
import eu.velvevo.core.agt.impl.CtxAdapterAgtInputs;
import eu.velvevo.core.dialog.IContext;
import eu.velvevo.core.universe.IUniverse;

/**
 * Stand-in for the generation engine: the context of a generation, under the context of its
 * caller; it adapts to its agent provider and agent inputs.
 */
public class ContextGen implements IContext {

  protected final IContext fParent;
  protected String fContextCode;
  protected CtxAdapterAgtInputs fAgtDatas;
  protected ICtxAdapterAgtProvider fAgtProvider;

  public ContextGen(IContext pParent) {
    fParent = pParent;
  }

  public void setContextCode(String pContextCode) {
    fContextCode = pContextCode;
  }

  public void setAgtDatas(CtxAdapterAgtInputs pAgtDatas) {
    fAgtDatas = pAgtDatas;
  }

  public void setAgtProvider(ICtxAdapterAgtProvider pAgtProvider) {
    fAgtProvider = pAgtProvider;
  }

  @Override
  public IUniverse getUniverse() {
    return fParent != null ? fParent.getUniverse() : null;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    if(pInterface == ICtxAdapterAgtProvider.class)
      return (T) fAgtProvider;
    if(pInterface == CtxAdapterAgtInputs.class)
      return (T) fAgtDatas;
    return fParent != null ? fParent.getAdapted(pInterface) : null;
  }

}
