package eu.velvevo.core.agt;

import com.velvevo.src.ISrcNode;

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

}
