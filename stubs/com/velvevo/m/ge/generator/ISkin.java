package com.velvevo.m.ge.generator;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.stream.bytes.IBlob;

/**
 * Stand-in for the generation engine: a skin of a generator, whose files are added to the
 * destination.
 */
public interface ISkin {

  String getCode();

  String getTitle();

  String getOwner();

  /** @return the icon, or null. */
  IBlob getIcon();

  int getPriority();

  /** @return the folder of the files of the skin. */
  ISrcNode getSkinSrc() throws Exception;

}
