package com.velvevo.m.ge.agent;

import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgtDialog;
import eu.velvevo.core.dialog.IContext;

import java.util.List;

/**
 * Stand-in for the agent engine: a dialog that moves among agents, with the agents it comes from.
 */
public interface IAgtDialogNavigable extends IAgtDialog {

  List<IAgent> getHierarchy();

  void setHierarchy(List<IAgent> pHierarchy);

  void setContext(IContext pContext);

  /**
   * @param pPath "@@" for the main agent of the model of the agent of this dialog, then child
   *          codes separated by "/".
   * @return the agent, or null.
   */
  IAgent goToAgent(String pPath);

}
