package eu.velvevo.wsp.objecttype;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.IHModule;

import eu.velvevo.wsp.item.impl.ItemProblem;

/**
 * Stand-in for the workspace engine: a type of the objects of a workspace, with its modules.
 */
public interface IObjectType {

  IHWorkspace getWorkspace();

  /**
   * The operations used while the type is loaded.
   */
  interface IObjectTypeInternal extends IObjectType {

    /**
     * @return the module of this code, or null.
     */
    IHModule getModule(String pCodeModule);

    /**
     * A problem of the definition of the type (a module wrongly declared...).
     */
    void addCompilProblem(ItemProblem pProblem);

  }

}
