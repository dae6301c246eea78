package com.velvevo.m.bdp.module;

/**
 * Stand-in for the workspace engine: a module of a type, by its code.
 */
public interface IHModule {

  String hGetCodeModule();

}
