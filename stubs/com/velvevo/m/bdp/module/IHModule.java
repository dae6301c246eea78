package com.velvevo.m.bdp.module;

/**
 * Stand-in for the workspace engine's module of an item type, known by its code.
 */
public interface IHModule {

  String hGetCodeModule();

}
