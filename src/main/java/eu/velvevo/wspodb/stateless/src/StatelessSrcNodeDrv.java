package eu.velvevo.wspodb.stateless.src;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.lib.drv.ValueDrvSrcContent;
import eu.velvevo.wspodb.wsp.OdbWspDefinitionDrv;

/**
 * Source d'un atelier dérivé : son record est lié au record de la source maître sous le nom de
 * l'axe ; sans contenu propre, elle montre celui du premier atelier du chemin par défaut (des axes
 * du même maître) qui a le sien, sinon celui de la source maître.
 */
public class StatelessSrcNodeDrv extends StatelessSrcNodeId {

  protected final String fDrvAxis;

  protected final String[] fDefaultSrcFindPath;

  protected StatelessSrcNodeDrv(OdbWspDefinitionDrv pWspDef, String pDrvAxis, String[] pDefaultSrcFindPath, StatelessSrcNode pMasterNode, IValueSrcContent<?> pDrvValue) {
    super(pMasterNode, pDrvValue, pWspDef);
    fDrvAxis = pDrvAxis;
    fDefaultSrcFindPath = pDefaultSrcFindPath;
  }

  protected static StatelessSrcNodeDrv getDrvFromMasterNode(StatelessSrcNode pMasterNode, OdbWspDefinitionDrv pWspDef, String pDrvAxis, String[] pDefaultSrcFindPath) {
    // The record is looked up by axis name among the reverse links of the master's record. It is
    // null until this axis first writes the source.
    return new StatelessSrcNodeDrv(pWspDef, pDrvAxis, pDefaultSrcFindPath, pMasterNode, findLayerValue(pMasterNode, WspOdbTypes.REVLINKS_DRV_HASMASTER, pDrvAxis));
  }

  public static StatelessSrcNodeDrv getDrvFromMaster(IValueSrcContent<?> pMasterSrc, OdbWspDefinitionDrv pWspDef, String pDrvAxis, String[] pDefaultSrcFindPath) {
    // The master node comes from the master workspace's definition, so the tree and the default
    // content are the master's.
    return getDrvFromMasterNode(masterNode(pMasterSrc, pWspDef), pWspDef, pDrvAxis, pDefaultSrcFindPath);
  }

  public static StatelessSrcNodeDrv getDrvFromValue(ValueDrvSrcContent pDrvValue, OdbWspDefinitionDrv pWspDef, String pDrvAxis, String[] pDefaultSrcFindPath) {
    // The master is read back from the derived value itself, not passed in.
    return new StatelessSrcNodeDrv(pWspDef, pDrvAxis, pDefaultSrcFindPath, masterNode(pDrvValue.getMaster(), pWspDef), pDrvValue);
  }

  protected static StatelessSrcNode masterNode(IValueSrcContent<?> pMasterSrc, OdbWspDefinitionDrv pWspDef) {
    return pWspDef.getWspProvider().getWspDefinition(pWspDef.getWspMasterCode()).createStatelessSrcContentFromValue(pMasterSrc);
  }

  @Override
  protected IValueSrcContent<?> xCreateLayerValue(IRecordStruct<IValue<?>> pBaseRecord) {
    IRecordStruct<IValue<?>> vRecord = fBaseNode.getMasterValue().getDb().newInstance();
    ValueDrvSrcContent vValue = (ValueDrvSrcContent) WspOdbTypes.DRV_SRC_CONTENT.toValue(getMasterValue().getContentName(), vRecord);
    vRecord.setValue(vValue);
    vValue.setMaster(pBaseRecord, fDrvAxis);
    return vValue;
  }

  @Override
  protected StatelessSrcNodeId xNewLayerNode(StatelessSrcNode pBaseNode) {
    // Children keep this node's axis and default path.
    return getDrvFromMasterNode(pBaseNode, (OdbWspDefinitionDrv) fWspDef, fDrvAxis, fDefaultSrcFindPath);
  }

  /**
   * Le contenu du premier axe du chemin par défaut qui a le sien, sinon celui du maître.
   */
  @Override
  protected IValueSrcContent<?> xGetDefaultValue() {
    // A null path falls straight back to the master. Axes are tried in path order, and an axis
    // whose record is at status 0 is skipped. With path {"a","b"}, "a" at 0 and "b" at 1, the
    // content of "b" is shown.
    if(fDefaultSrcFindPath != null) {
      for(String vAxis : fDefaultSrcFindPath) {
        // The lookup runs on the master node, so only axes of the same master are found.
        IValueSrcContent<?> vValue = findLayerValue(fBaseNode, WspOdbTypes.REVLINKS_DRV_HASMASTER, vAxis);
        if(vValue != null && vValue.getContentStatus() != 0)
          return vValue;
      }
    }
    return super.xGetDefaultValue();
  }

}
