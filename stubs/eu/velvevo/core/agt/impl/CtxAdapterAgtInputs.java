package eu.velvevo.core.agt.impl;

/**
 * Stand-in for the agent engine: the inputs of the agents of a context (none here).
 */
public class CtxAdapterAgtInputs {
}
