package eu.velvevo.wsp.repos;

import eu.velvevo.core.universe.IUniverse;

/**
 * Stand-in for the workspace engine's repository of workspaces, which lives in a universe.
 */
public interface IRepository {

  IUniverse getUniverse();

}
