package com.velvevo.src.feature.copymove;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.streams.SrcFeatureStreams;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;

import java.io.InputStream;

/**
 * Copie et déplacement de sources. La cible fait le travail si elle a l'aspect
 * {@link ICopyMoveAspect}, sinon les contenus sont copiés par flux.
 */
public class SrcFeatureCopyMove {

  /**
   * Conduite à tenir quand la cible existe déjà.
   */
  public interface IIfTargetExistBehavior {
    /**
     * @return true pour fusionner dans la cible, false pour la remplacer ; lève une exception pour
     *         refuser.
     */
    boolean mergeInTarget(ISrcNode pFrom, ISrcNode pTarget);
  }

  /** Les fichiers écrasent ceux de la cible, les dossiers se fusionnent. */
  public static final IIfTargetExistBehavior ITEB_MERGE = (pFrom, pTarget) -> true;

  /** La cible est supprimée avant la copie. */
  public static final IIfTargetExistBehavior ITEB_REPLACE = (pFrom, pTarget) -> false;

  /**
   * Throws whenever the target exists, so a copy never writes into an existing target.
   */
  public static final IIfTargetExistBehavior ITEB_FAIL_COPY = (pFrom, pTarget) -> {
    throw LogMgr.newException("targetExistsOnCopy", ILogMsg.LogType.Halt);
  };

  /**
   * Same as ITEB_FAIL_COPY, with a message for moves.
   */
  public static final IIfTargetExistBehavior ITEB_FAIL_MOVE = (pFrom, pTarget) -> {
    throw LogMgr.newException("targetExistsOnMove", ILogMsg.LogType.Halt);
  };

  public static void copy(ISrcNode pFrom, ISrcNode pTo, IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    // The aspect of the target decides. Nested copies go through copy() again, so every child
    // target is consulted too.
    ICopyMoveAspect vAspect = pTo.getAspect(ICopyMoveAspect.TYPE);
    if(vAspect != null)
      vAspect.copyFrom(pFrom, pIfTargetExist, pOptions);
    else
      defaultCopy(pFrom, pTo, pIfTargetExist, pOptions);
  }

  public static void move(ISrcNode pFrom, ISrcNode pTo, IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    ICopyMoveAspect vAspect = pTo.getAspect(ICopyMoveAspect.TYPE);
    if(vAspect != null)
      vAspect.moveFrom(pFrom, pIfTargetExist, pOptions);
    else
      defaultMove(pFrom, pTo, pIfTargetExist, pOptions);
  }

  /**
   * Copie par flux : un fichier est écrit dans la cible, un dossier est créé puis ses enfants sont
   * copiés un à un.
   */
  public static void defaultCopy(ISrcNode pFrom, ISrcNode pTo, IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    int vStatus = pFrom.getContentStatus();
    // A status of 0 or below means the source does not exist.
    if(vStatus <= 0)
      throw LogMgr.newException("Source to copy not found : '%s'.", pFrom.getSrcUri());
    int vTargetStatus = pTo.getContentStatus();
    // mergeInTarget is called before the kinds are compared, so ITEB_FAIL_* throws for any
    // existing target. Even when merging, a target of the other kind is removed: for example,
    // copying a folder onto a file deletes the file first.
    if(vTargetStatus > 0 && (!pIfTargetExist.mergeInTarget(pFrom, pTo) || vTargetStatus != vStatus))
      pTo.removeSrc();
    if(vStatus == 1) {
      // Not buffered at this step; buffering, if any, is left to SrcFeatureStreams.writeFrom.
      try(InputStream vIn = pFrom.newInputStream(false)) {
        SrcFeatureStreams.writeFrom(pTo, vIn);
      }
    } else {
      // Children are always merged, whatever pIfTargetExist says for the top node.
      pTo.createAsFolder(pOptions);
      for(ISrcNode vChild : pFrom.listChildrenNodes(null))
        copy(vChild, pTo.findNodeChild(vChild.getContentName()), ITEB_MERGE, pOptions);
    }
  }

  /**
   * Copie puis suppression de la source.
   */
  public static void defaultMove(ISrcNode pFrom, ISrcNode pTo, IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    defaultCopy(pFrom, pTo, pIfTargetExist, pOptions);
    // The source is removed only after the copy returned. If the copy throws, the source stays.
    pFrom.removeSrc();
  }

}
