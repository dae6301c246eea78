package com.velvevo.src.feature.transform;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.helpers.util.SrcNodeFromBlob;

import eu.velvevo.commons.stream.bytes.BlobBytes;
import eu.velvevo.commons.stream.bytes.IByteStream;
import eu.velvevo.commons.stream.bytes.InputStreamByteStream;
import eu.velvevo.src.transform.ITransform;
import eu.velvevo.src.transform.ITransformMgr;
import eu.velvevo.src.transform.TfmParams;

import java.io.File;
import java.nio.file.Files;

/**
 * Transformation d'un contenu par les transformations du gestionnaire déclaré (celui du service de
 * transformations démarré).
 */
public class SrcFeatureTransform {

  /**
   * Volatile, so a manager set by one thread is seen by the others without locking.
   */
  protected static volatile ITransformMgr sTransformMgr;

  public static void setTransformMgr(ITransformMgr pTransformMgr) {
    sTransformMgr = pTransformMgr;
  }

  /**
   * Transforme pSrc par pParams puis, si pWholeChain, par les transformations qui la suivent. Une
   * transformation inconnue est sautée ; chaque résultat est tenu en mémoire.
   */
  public static ISrcNode transformAsNode(ISrcNode pSrc, TfmParams pParams, boolean pWholeChain) throws Exception {
    ISrcNode vResult = pSrc;
    // With pWholeChain false the step yields null, so the loop runs once.
    for(TfmParams vParams = pParams; vParams != null; vParams = pWholeChain ? vParams.getNextTransform() : null) {
      ITransform vTfm = sTransformMgr.getTransform(vParams);
      // Skipping keeps the previous result. If no transform is known, pSrc itself is returned.
      if(vTfm == null)
        continue;
      // The result goes through a temporary file that is deleted in finally, even when the
      // transform fails.
      File vRes = File.createTempFile("tfm", "");
      try {
        vTfm.transform(vResult, vRes, vParams);
        BlobBytes vBlob = new BlobBytes(Files.readAllBytes(vRes.toPath()));
        vBlob.setContentType(vTfm.getMimeType(vParams));
        vResult = new SrcNodeFromBlob(vBlob);
      } finally {
        vRes.delete();
      }
    }
    return vResult;
  }

  /**
   * @return le résultat de la chaîne de transformations, null si sa première est inconnue.
   */
  public static IByteStream transformContent(ISrcNode pSrc, HTransformParams pParams) throws Exception {
    TfmParams vParams = pParams.getTfmParams();
    // Only the first transform is checked here. Later unknown ones are skipped by transformAsNode.
    if(sTransformMgr == null || sTransformMgr.getTransform(vParams) == null)
      return null;
    // The caller owns the returned stream.
    return new InputStreamByteStream(transformAsNode(pSrc, vParams, true).newInputStream(false));
  }

}
