package eu.velvevo.core.agt.impl;

import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgtBag;
import eu.velvevo.core.agt.IAgtPrincRef;
import eu.velvevo.core.agt.IAgtProvider;
import eu.velvevo.core.agt.ICtxAdapterAgtProvider;
import eu.velvevo.core.dialog.IContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the agent engine: a provider of a context over the provider of a source, with the
 * bags put under an alias (a reference whose uri is an alias gives its bag).
 */
public class CtxAdapterAgtProvider implements ICtxAdapterAgtProvider {

  protected final IAgtProvider fProvider;
  protected final Map<String, IAgtBag> fAliases = new ConcurrentHashMap<>();

  public CtxAdapterAgtProvider(IAgtProvider pProvider) {
    fProvider = pProvider;
  }

  @Override
  public IAgtPrincRef resolveAgtPrincRefFromSrcPath(String pSrcPath, Object pOptions1, Object pOptions2, Object pOptions3) {
    return fProvider.resolveAgtPrincRefFromSrcPath(pSrcPath, pOptions1, pOptions2, pOptions3);
  }

  @Override
  public IAgtBag getAgtBagByRef(IAgtPrincRef pRef, IContext pContext) throws Exception {
    IAgtBag vBag = pRef.getSrcUri() != null ? fAliases.get(pRef.getSrcUri()) : null;
    return vBag != null || fProvider == null ? vBag : fProvider.getAgtBagByRef(pRef, pContext);
  }

  @Override
  public IAgent getAgtPrincByRef(IAgtPrincRef pRef, IContext pContext) throws Exception {
    IAgtBag vBag = getAgtBagByRef(pRef, pContext);
    return vBag != null ? vBag.getRootAgent() : null;
  }

  @Override
  public void putAliasForAgtBag(String pAlias, IAgtBag pAgtBag) {
    fAliases.put(pAlias, pAgtBag);
  }

}
