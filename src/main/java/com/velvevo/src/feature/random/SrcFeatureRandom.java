package com.velvevo.src.feature.random;

import com.velvevo.src.ISrcNode;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Création de noms aléatoires.
 */
public class SrcFeatureRandom {

  /**
   * @return un enfant encore absent de pFolder, nommé pPrefix + un identifiant + pExtension.
   */
  public static ISrcNode newRandomFile(ISrcNode pFolder, String pPrefix, String pExtension) {
    while(true) {
      // The number is below 2^40 and written in base 36, giving 1 to 8 characters. A null
      // extension adds nothing.
      ISrcNode vNode = pFolder.findNodeChild(pPrefix + Long.toString(ThreadLocalRandom.current().nextLong(1L << 40), 36) + (pExtension != null ? pExtension : ""));
      // Retries with a new name until an absent child is found; no retry limit exists.
      if(vNode.getContentStatus() < 0)
        return vNode;
    }
  }

}
