package eu.velvevo.core.agt;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import eu.velvevo.core.dialog.IContext;

/**
 * Stand-in for the agent engine: gives the agents of the sources (an aspect of a source).
 */
public interface IAgtProvider {

  ISrcAspectDef<IAgtProvider> AGTPROVIDER_ASPECT_TYPE = new SrcAspectDef<>(IAgtProvider.class);

  IAgtPrincRef resolveAgtPrincRefFromSrcPath(String pSrcPath, Object pOptions1, Object pOptions2, Object pOptions3);

  /**
   * @return the agents of the referenced source, or null if it has none.
   */
  IAgtBag getAgtBagByRef(IAgtPrincRef pRef, IContext pContext) throws Exception;

}
