package com.velvevo.m.bdp.module.mutation;

import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.src.ISrcNode;

/**
 * Stand-in for the workspace engine: a module that rewrites (mutates) the resources of the items of
 * its type when they are read for a save.
 */
public interface IMutationModule extends IHModule {

  /**
   * @return the content of the resource, mutated or not (isMutated), or null if it has none.
   */
  HStreamHandler mutateRes(String pUriRes, ISrcNode pResNode, Object pOptions);

}
