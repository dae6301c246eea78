package com.velvevo.m.bdp.item;

import eu.velvevo.wsp.repos.IRepository;

/**
 * Stand-in for the workspace engine's workspace, which belongs to a repository.
 */
public interface IHWorkspace {

  IRepository hGetRepository();

}
