package com.velvevo.src.feature.copymove;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Copie ou déplacement vers ce noeud, pour une source qui sait le faire mieux que la copie par
 * flux de SrcFeatureCopyMove.
 */
public interface ICopyMoveAspect {

  /**
   * Looked up on the target node, not on the source.
   */
  ISrcAspectDef<ICopyMoveAspect> TYPE = new SrcAspectDef<>(ICopyMoveAspect.class);

  /**
   * Receives the caller's target-exists behaviour and options unchanged, so it must apply them
   * itself.
   */
  void copyFrom(ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception;

  void moveFrom(ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception;

}
