package eu.velvevo.core.agt;

import com.velvevo.src.ISrcNode;

import eu.velvevo.core.dialog.IDialog;

import org.w3c.dom.Node;

/**
 * Stand-in for the agent engine: an agent, an element of the XML of a source.
 */
public interface IAgent {

  /**
   * @return the source that holds this agent.
   */
  ISrcNode getSrc();

  /**
   * @return the child agent of this code, or null.
   */
  IAgent getAgtChild(String pCode);

  /** @return the code of this agent. */
  CharSequence getAgtCodeAsString();

  /** @return the uri of this agent: the uri of its source, "#", its path of codes. */
  String getAgtUriAsString();

  /** @return the first node under this agent (child agents are nodes too). */
  Node getFirstChild();

  /** @return false if this agent is disabled in this dialog. */
  boolean isAgtEnabled(IDialog pDialog);

  /** @return the path with the aliases of this agent replaced. */
  String resolveAlias(String pPath);

  /** @return a dialog of this agent, at the root. */
  IAgtDialog newDialog();

  /** @return a dialog of this agent, under pParent (in its context). */
  IAgtDialog newDialog(IDialog pParent);

}
