package eu.velvevo.wsp.objecttype;

import com.velvevo.m.bdp.module.mutation.IMutationModule;

/**
 * Stand-in for the workspace engine: the type of the items of a workspace.
 */
public interface IItemType extends IObjectType.IObjectTypeInternal {

  /**
   * @return the module that mutates the resources of the items, or null.
   */
  IMutationModule getModuleMutation();

}
