package eu.velvevo.orient.manager.blob.impl;

/**
 * Valeur de l'index des blobs : un chemin et son nombre de références, chaîné aux autres chemins
 * de même digest.
 */
public class BlobIndexValue {

  protected final String fPath;

  protected int fRefCounter;

  protected BlobIndexValue fNext;

  public BlobIndexValue(String pPath, int pRefCounter, BlobIndexValue pNext) {
    fPath = pPath;
    fRefCounter = pRefCounter;
    fNext = pNext;
  }

  public String getPath() {
    return fPath;
  }

  public int getRefCounter() {
    return fRefCounter;
  }

  public BlobIndexValue getNext() {
    return fNext;
  }

  /**
   * @return le nouveau nombre de références.
   */
  public int addToRefCounter(int pOffset) {
    return fRefCounter += pOffset;
  }

  public int incrementRef() {
    return ++fRefCounter;
  }

  public int decrementRef() {
    return --fRefCounter;
  }

  /**
   * @return l'élément de la chaîne (à partir de celui-ci) de ce chemin, ou null.
   */
  public BlobIndexValue searchPath(String pPath) {
    for(BlobIndexValue vValue = this; vValue != null; vValue = vValue.fNext) {
      if(vValue.fPath.equals(pPath))
        return vValue;
    }
    return null;
  }

  /**
   * @return la tête de la chaîne (commençant par celui-ci) sans ce chemin, null si elle est vide.
   */
  public BlobIndexValue removePath(String pPath) {
    // Removing the head returns the rest of the chain, which is null if it was the only element,
    // so callers must store the returned head.
    if(fPath.equals(pPath))
      return fNext;
    // Only the first element with this path is unlinked; an unknown path leaves the chain
    // unchanged and returns this.
    for(BlobIndexValue vValue = this; vValue.fNext != null; vValue = vValue.fNext) {
      if(vValue.fNext.fPath.equals(pPath)) {
        vValue.fNext = vValue.fNext.fNext;
        break;
      }
    }
    return this;
  }

  public int countPaths() {
    int vCount = 0;
    for(BlobIndexValue vValue = this; vValue != null; vValue = vValue.fNext)
      vCount++;
    return vCount;
  }

}
