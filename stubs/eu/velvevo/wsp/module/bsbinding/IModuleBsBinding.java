package eu.velvevo.wsp.module.bsbinding;

import com.velvevo.m.bdp.item.IHWorkspace;

/**
 * Stand-in for the workspace engine: the bindings of a source to behaviour sheets.
 */
public interface IModuleBsBinding {

  /** A binding to the behaviour sheet of a uri in a workspace. */
  interface IBsBinding {
    IHWorkspace getBsWorkspace();

    String getBsUri();
  }

}
