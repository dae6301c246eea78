package eu.velvevo.wspodb.stateless.act;

import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;

/**
 * Une tâche de l'atelier maître vue d'un brouillon ou d'un atelier dérivé : une annotation, qui
 * reste la source de l'atelier maître (lue et écrite telle quelle).
 */
public class StatelessSrcAnnot extends StatelessSrcNode {

  /**
   * No layer record is looked up or created here: the node holds only the master source, unlike
   * the draft and derived nodes.
   */
  public StatelessSrcAnnot(IValueSrcContent<?> pMasterSrc, OdbWspDefinition pWspDef) {
    super(pMasterSrc, pWspDef);
  }

}
