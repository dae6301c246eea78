package eu.velvevo.wspodb.stateless.src;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.lib.drf.ValueDrfSrcContent;
import eu.velvevo.wspodb.wsp.OdbWspDefinitionDrf;

/**
 * Source d'un brouillon : son record est lié au record de la source de référence sous le code du
 * brouillon ; sans contenu propre, elle montre celui de la référence.
 */
public class StatelessSrcNodeDrf extends StatelessSrcNodeId {

  protected final String fDrfCode;

  protected StatelessSrcNodeDrf(String pDrfCode, OdbWspDefinitionDrf pWspDef, StatelessSrcNode pRefNode, IValueSrcContent<?> pDrfValue) {
    super(pRefNode, pDrfValue, pWspDef);
    fDrfCode = pDrfCode;
  }

  /**
   * @return la source du brouillon pDrfCode sur la source de référence pRefNode.
   */
  public static StatelessSrcNodeDrf getDrfFromRef(String pDrfCode, OdbWspDefinitionDrf pWspDef, StatelessSrcNode pRefNode) {
    // The draft's record is looked up by draft code among the reverse links of the reference's
    // record. It is null until the draft first writes this source.
    return new StatelessSrcNodeDrf(pDrfCode, pWspDef, pRefNode, findLayerValue(pRefNode, WspOdbTypes.REVLINKS_DRF_HASREF, pDrfCode));
  }

  public static StatelessSrcNodeDrf getDrfFromValue(ValueDrfSrcContent pDrfValue, OdbWspDefinitionDrf pWspDef, StatelessSrcNode pRefNode) {
    return new StatelessSrcNodeDrf(pDrfValue.getDrfCode(), pWspDef, pRefNode, pDrfValue);
  }

  /**
   * The new record lives in the master's database and takes the master source's name. It is not
   * saved here.
   */
  @Override
  protected IValueSrcContent<?> xCreateLayerValue(IRecordStruct<IValue<?>> pBaseRecord) {
    IRecordStruct<IValue<?>> vRecord = fBaseNode.getMasterValue().getDb().newInstance();
    ValueDrfSrcContent vValue = (ValueDrfSrcContent) WspOdbTypes.DRF_SRC_CONTENT.toValue(getMasterValue().getContentName(), vRecord);
    vRecord.setValue(vValue);
    vValue.setSrcRef(pBaseRecord, fDrfCode);
    return vValue;
  }

  @Override
  protected StatelessSrcNodeId xNewLayerNode(StatelessSrcNode pBaseNode) {
    // Children get the same draft code and definition, so a whole subtree stays in one draft.
    return getDrfFromRef(fDrfCode, (OdbWspDefinitionDrf) fWspDef, pBaseNode);
  }

}
