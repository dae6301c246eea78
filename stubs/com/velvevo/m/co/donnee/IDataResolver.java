package com.velvevo.m.co.donnee;

/**
 * Stand-in for the model engine's data resolver interface. This program only hands resolvers on
 * to the loaders it starts; the model engine itself is not part of it.
 */
public interface IDataResolver {
}
