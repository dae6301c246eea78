package eu.velvevo.core.agt;

import eu.velvevo.core.dialog.IDialog;

/**
 * Stand-in for the agent engine: the dialog of an agent.
 */
public interface IAgtDialog extends IDialog {

  IAgent getAgent();

}
