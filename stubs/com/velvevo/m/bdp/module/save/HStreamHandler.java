package com.velvevo.m.bdp.module.save;

import com.velvevo.m.bdp.module.mutation.IMutationModule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the workspace engine: the new content of a resource being saved. Once read through
 * hGetCachedInputStream, it is kept in memory and can be read again.
 */
public class HStreamHandler {

  protected InputStream fIn;
  protected byte[] fCache;
  protected IMutationModule fMutator;

  public HStreamHandler(InputStream pIn) {
    fIn = pIn;
  }

  /**
   * @param pMutator the module that mutated this content.
   */
  public HStreamHandler(InputStream pIn, IMutationModule pMutator) {
    fIn = pIn;
    fMutator = pMutator;
  }

  public InputStream hGetCachedInputStream() throws IOException {
    if(fCache == null) {
      try(InputStream vIn = fIn) {
        fCache = vIn.readAllBytes();
      }
    }
    return new ByteArrayInputStream(fCache);
  }

  /**
   * @return the content, from its start.
   */
  public InputStream hGetLastInputStream() {
    return fCache != null ? new ByteArrayInputStream(fCache) : fIn;
  }

  public boolean isMutated() {
    return fMutator != null;
  }

  public IMutationModule getMutator() {
    return fMutator;
  }

}
