package eu.velvevo.wspodb.wsp.src;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;

/**
 * Une source vivante d'un atelier en base, ou sa racine. Supprimée, elle va à la corbeille : son
 * record passe au statut -1 avec son contenu et ses enfants, qu'il masque.
 */
public class OdbLiveWspSrcNode extends OdbWspSrcNodeAbstract {

  /**
   * La racine de l'atelier.
   */
  public OdbLiveWspSrcNode(OdbWspDefinition pWspDef) {
    super(pWspDef, null);
    // The root has the empty uri.
    fUri = "";
  }

  protected OdbLiveWspSrcNode(OdbWspDefinition pWspDef, StatelessSrcNode pStateless) {
    super(pWspDef, pStateless);
  }

  @Override
  protected OdbWspSrcNodeAbstract newChildNode(StatelessSrcNode pStateless) {
    return new OdbLiveWspSrcNode(fWspDef, pStateless);
  }

  @Override
  public boolean removeSrc() throws Exception {
    StatelessSrcNode vStateless = getStateless();
    // An absent or already trashed source is not removed again.
    if(vStateless.getContentStatus() <= 0)
      return false;
    if(fParent == null)
      throw LogMgr.newException("The root of workspace '%s' can not be deleted.", fWspDef.getWspCode());
    // Only the status changes: content and children stay in the record and are hidden by it until
    // restored or deleted permanently.
    vStateless.getWritableValue(true).setContentStatus(-1);
    vStateless.saveExtensions(true);
    return true;
  }

}
