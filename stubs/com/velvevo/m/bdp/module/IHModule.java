package com.velvevo.m.bdp.module;

/**
 * Stand-in for the workspace engine: a module of a type, by its code.
 */
public interface IHModule {

  String hGetCodeModule();

  /**
   * Called once all the modules of the type are loaded, to link them to each other.
   */
  default void wLinkModules() {
  }

  /**
   * Called when the type is dropped.
   */
  default void wRemove() {
  }

}
