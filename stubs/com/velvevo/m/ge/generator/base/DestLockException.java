package com.velvevo.m.ge.generator.base;

/**
 * Stand-in for the generation engine: the destination can not be written (being generated, or
 * its files locked).
 */
public class DestLockException extends Exception {

  private static final long serialVersionUID = 1L;

  public DestLockException(Throwable pCause) {
    super(pCause.getMessage(), pCause);
  }

}
