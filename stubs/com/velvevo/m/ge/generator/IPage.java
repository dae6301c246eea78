package com.velvevo.m.ge.generator;

import com.velvevo.src.ISrcNode;

/**
 * Stand-in for the generation engine: a page of a generation.
 */
public interface IPage {

  /** @return the file of the destination where the page is written. */
  ISrcNode getDestFile();

}
