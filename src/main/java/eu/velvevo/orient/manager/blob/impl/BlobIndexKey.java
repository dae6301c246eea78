/*
 * Wraps a content digest as a key whose order, equals and hashCode follow the bytes of the digest,
 * so two separate arrays with the same content are the same key.
 */
package eu.velvevo.orient.manager.blob.impl;

import java.util.Arrays;

/**
 * Clé de l'index des blobs : le digest de leur contenu.
 */
public class BlobIndexKey implements Comparable<BlobIndexKey> {

  public final byte[] fDigest;

  public BlobIndexKey(byte[] pDigest) {
    fDigest = pDigest;
  }

  @Override
  public int compareTo(BlobIndexKey pOther) {
    // Unsigned byte order; a digest that is a prefix of a longer one sorts first.
    return Arrays.compareUnsigned(fDigest, pOther.fDigest);
  }

  @Override
  public boolean equals(Object pOther) {
    return pOther instanceof BlobIndexKey && Arrays.equals(fDigest, ((BlobIndexKey) pOther).fDigest);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(fDigest);
  }

}
