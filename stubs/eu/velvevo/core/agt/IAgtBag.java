package eu.velvevo.core.agt;

/**
 * Stand-in for the agent engine: the agents of one source.
 */
public interface IAgtBag {

  IAgent getRootAgent() throws Exception;

}
