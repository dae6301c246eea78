package com.velvevo.m.ge.generator;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.stream.bytes.IByteStream;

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

  /** @return the type of the one stream the destination can be downloaded as, or null. */
  String getDestOneStreamContentType() throws Exception;

  String getDestOneStreamName() throws Exception;

  /** @return the one stream the destination can be downloaded as, or null. */
  IByteStream getDestOneStream(Object pOptions) throws Exception;

}
