package com.velvevo.m.bdp.item;

/**
 * Stand-in for the workspace engine: a transaction of a workspace, opened, then committed or
 * rolled back by the workspace.
 */
public interface IHTransaction {
}
