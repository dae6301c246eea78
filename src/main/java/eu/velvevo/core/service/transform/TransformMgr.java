/*
 * Maps transform codes to their declared transforms and finds one from the code carried by
 * transform parameters.
 */
package eu.velvevo.core.service.transform;

import eu.velvevo.src.transform.ITransform;
import eu.velvevo.src.transform.ITransformMgr;
import eu.velvevo.src.transform.TfmParams;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Les transformations déclarées, par code.
 */
public class TransformMgr implements ITransformMgr {

  /**
   * Declaring the same code twice keeps the later transform, and ConcurrentHashMap rejects a null
   * code with NullPointerException.
   */
  protected Map<String, ITransform> fTransforms = new ConcurrentHashMap<>();

  public void declareTransform(ITransform pTransform) {
    fTransforms.put(pTransform.getTransformCode(), pTransform);
  }

  @Override
  public ITransform getTransform(TfmParams pParams) {
    String vCode = pParams.getTransformCode();
    // A missing code and an unknown code both give null.
    return vCode != null ? fTransforms.get(vCode) : null;
  }

}
