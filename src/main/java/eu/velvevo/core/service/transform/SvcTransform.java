package eu.velvevo.core.service.transform;

import com.velvevo.src.feature.transform.SrcFeatureTransform;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.src.transform.ITransformMgr;

/**
 * Service des transformations : son gestionnaire donne à chaque code transform= la
 * transformation déclarée dans la configuration. Il n'a pas d'action HTTP.
 */
public class SvcTransform extends SvcBase {

  public static final String SVC_CODE = "transform";

  protected TransformMgr fTransformMgr = new TransformMgr();

  /**
   * @return le gestionnaire du service "transform" de l'univers, ou null s'il n'est pas déclaré.
   */
  public static ITransformMgr getTransformMgr(IUniverse pUniverse) {
    // The cast fails if the service declared under "transform" is of another class.
    SvcTransform vSvc = (SvcTransform) pUniverse.getService(SVC_CODE);
    return vSvc != null ? vSvc.getTransformMgr() : null;
  }

  public TransformMgr getTransformMgr() {
    return fTransformMgr;
  }

  /** Ses transformations sont celles de SrcFeatureTransform. */
  @Override
  public void startSvc() {
    // The same manager instance is handed over, so transforms declared later are still found
    // through it.
    SrcFeatureTransform.setTransformMgr(fTransformMgr);
  }

  @Override
  public ISvcDialog newDialog() {
    // The empty anonymous subclass adds no action of its own.
    return new SvcDialogBase(this) {};
  }

}
