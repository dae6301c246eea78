package com.velvevo.m.co.donnee;

/**
 * Stand-in for the model engine's data resolver: the universe loader creates one and hands it on
 * to each loader, which pass it along unread.
 */
public class DataResolver implements IDataResolver {
}
