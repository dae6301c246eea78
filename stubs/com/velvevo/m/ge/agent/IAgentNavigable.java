package com.velvevo.m.ge.agent;

import eu.velvevo.core.agt.IAgent;

/**
 * Stand-in for the agent engine: an agent whose dialog can be executed (it produces pages).
 */
public interface IAgentNavigable extends IAgent {
}
