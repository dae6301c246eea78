package com.velvevo.m.ge.context;

import com.velvevo.m.ge.generator.IGenerator;

import eu.velvevo.core.agt.ICtxAdapterAgtProvider;
import eu.velvevo.core.agt.impl.CtxAdapterAgtInputs;
import eu.velvevo.core.dialog.IContext;
import eu.velvevo.core.universe.IUniverse;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the generation engine: the context of a generation, under the context of its
 * caller (which gives its properties); it adapts to its agent provider, agent inputs and generator,
 * and holds the buffer its agents fill.
 */
public class ContextGen implements IContext {

  protected final IContext fParent;
  protected String fContextCode;
  protected CtxAdapterAgtInputs fAgtDatas;
  protected ICtxAdapterAgtProvider fAgtProvider;
  protected IGenerator fGenerator;
  protected final Map<String, Object> fBuffer = new ConcurrentHashMap<>();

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

  public void setGenerator(IGenerator pGenerator) {
    fGenerator = pGenerator;
  }

  public void putBuffer(String pKey, Object pValue) {
    fBuffer.put(pKey, pValue);
  }

  @Override
  public Object getBuffer(String pKey) {
    return fBuffer.get(pKey);
  }

  @Override
  public Object getContextProperty(String pKey) {
    return fParent != null ? fParent.getContextProperty(pKey) : null;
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
    if(pInterface.isInstance(fGenerator))
      return (T) fGenerator;
    return fParent != null ? fParent.getAdapted(pInterface) : null;
  }

}
