package eu.velvevo.core.agt;

import eu.velvevo.core.dialog.IContext;

/**
 * Stand-in for the agent engine: the provider of agents of a context, which also knows bags by
 * alias.
 */
public interface ICtxAdapterAgtProvider extends IAgtProvider {

  /** The main agent of a generation: the one of the generated source. */
  IAgtPrincRef AGTPRINCREF_ROOTGEN = () -> null;

  IAgent getAgtPrincByRef(IAgtPrincRef pRef, IContext pContext) throws Exception;

  void putAliasForAgtBag(String pAlias, IAgtBag pAgtBag);

}
