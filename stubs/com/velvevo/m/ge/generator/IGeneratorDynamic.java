package com.velvevo.m.ge.generator;

/**
 * Stand-in for the generation engine: a generator that answers requests instead of writing a
 * destination (none is shipped).
 */
public interface IGeneratorDynamic extends IGenerator {
}
