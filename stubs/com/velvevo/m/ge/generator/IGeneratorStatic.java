package com.velvevo.m.ge.generator;

import com.velvevo.src.ISrcNode;

import eu.velvevo.core.dialog.IContext;

/**
 * Stand-in for the generation engine: a generator that writes its pages into a destination.
 */
public interface IGeneratorStatic extends IGenerator {

  void setDestRoot(ISrcNode pDestRoot) throws Exception;

  ISrcNode getDestRoot();

  /**
   * Generates the destination again from the agents of the context.
   *
   * @return the status of the destination (GeneratorStatic.DESTSTATUS_*).
   */
  int generate(IContext pContext) throws Exception;

}
