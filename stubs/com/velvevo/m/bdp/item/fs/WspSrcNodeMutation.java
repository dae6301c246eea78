package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.module.mutation.IMutationModule;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.helpers.util.SrcNodeFromBlob;

import eu.velvevo.commons.stream.bytes.BlobBytes;
import eu.velvevo.commons.util.lang.TunneledException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the workspace engine: a resource of an item as its mutation module rewrote it; it
 * keeps the uri and name of the resource.
 */
public class WspSrcNodeMutation extends SrcNodeFromBlob {

  protected final ISrcNode fNode;
  protected final String fUriRes;
  protected final IMutationModule fMutator;

  public WspSrcNodeMutation(ISrcNode pNode, String pUriRes, IMutationModule pMutator) {
    super(null);
    fNode = pNode;
    fUriRes = pUriRes;
    fMutator = pMutator;
  }

  public ISrcNode initByStream(HStreamHandler pStream, Object pOptions) {
    try(InputStream vIn = pStream.hGetCachedInputStream()) {
      fBlob = new BlobBytes(vIn.readAllBytes());
    } catch(IOException e) {
      throw TunneledException.wrap(e);
    }
    return this;
  }

  @Override
  public String getSrcUri() {
    return fNode.getSrcUri();
  }

  @Override
  public String getContentName() {
    return fNode.getContentName();
  }

}
