package eu.velvevo.core.agt;

import eu.velvevo.core.dialog.IDialog;

/**
 * Stand-in for the agent engine: an agent that links other agents (an entry is null when its
 * target is missing).
 */
public interface IAgentLinker extends IAgent {

  IAgent[] getLinkedAgents(IDialog pDialog, Object pParam) throws Exception;

}
