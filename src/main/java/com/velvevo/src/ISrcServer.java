package com.velvevo.src;

/**
 * Un serveur de sources : la racine à partir de laquelle des URIs sont résolues.
 */
public interface ISrcServer {
}
