package eu.velvevo.wspodb.stateless.src;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.helpers.lnk.ISrcNodeLnk;

import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.lib.link.named.ValueRevLinksNamed;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.orient.recordstruct.link.StructRevLinksWrapper;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * Source d'un atelier en couche sur un autre (brouillon, dérivé) : l'arborescence est celle du noeud
 * de base (fBaseNode, dans l'atelier dessous), le noeud a son propre record (fLayerValue), lié au
 * record physique de la base sous un nom, créé à la première écriture. Tant que ce record est au
 * statut 0, le contenu est celui par défaut (la base).
 */
public abstract class StatelessSrcNodeId extends StatelessSrcNode {

  protected final StatelessSrcNode fBaseNode;

  protected IValueSrcContent<?> fLayerValue;

  protected StatelessSrcNodeId(StatelessSrcNode pBaseNode, IValueSrcContent<?> pLayerValue, OdbWspDefinition pWspDef) {
    // The base's master value is passed up, so every layer shares the master's tree value.
    super(pBaseNode.getMasterValue(), pWspDef);
    fBaseNode = pBaseNode;
    fLayerValue = pLayerValue;
  }

  /**
   * @return la valeur de la couche pLinksStruct, de nom pName, liée au record physique de pBaseNode.
   */
  protected static IValueSrcContent<?> findLayerValue(StatelessSrcNode pBaseNode, StructRevLinksWrapper<?> pLinksStruct, String pName) {
    // Passing false means that looking up a layer never creates a base record.
    IValueSrcContent<?> vBase = pBaseNode.getWritableValue(false);
    ValueRevLinksNamed vLayers = vBase != null && vBase.getMainRecord() != null ? vBase.getMainRecord().getRevLinks(pLinksStruct) : null;
    ILink vLink = vLayers != null ? vLayers.getFirstLinkByName(pName) : null;
    // The result is null when the base has no record, no links of that kind, or no link of that
    // name.
    return vLink != null ? vLink.getLinker().getValue() : null;
  }

  /**
   * @return un nouveau record de la couche, lié à celui de la base.
   */
  protected abstract IValueSrcContent<?> xCreateLayerValue(IRecordStruct<IValue<?>> pBaseRecord);

  /**
   * @return le noeud de cette couche sur pBaseNode.
   */
  protected abstract StatelessSrcNodeId xNewLayerNode(StatelessSrcNode pBaseNode);

  /**
   * @return la valeur qui donne le contenu quand la couche n'a pas le sien.
   */
  protected IValueSrcContent<?> xGetDefaultValue() {
    // The default is whatever the base shows, so layers chain: a layer without its own content
    // falls through to the one below.
    return fBaseNode.getDefaultContentStatus();
  }

  /**
   * Le record physique de ce noeud, créé (et enregistré) si pCreate.
   * 
   * @return son identifiant, null s'il n'existe pas.
   */
  public String getPhysicScId(boolean pCreate) {
    IValueSrcContent<?> vValue = getWritableValue(pCreate);
    if(vValue == null)
      return null;
    // A new record is saved first, so the returned identity is the persistent one.
    if(vValue.getMainRecord().getIdentity().isNew())
      save(false);
    return vValue.getMainRecord().getIdentity().toString();
  }

  @Override
  public IValueSrcContent<?> getWritableValue(boolean pForceToCreate) {
    // Creating the layer record also forces a base record, since the layer links to it. A first
    // write in a layer can therefore create a phantom in the base.
    if(fLayerValue == null && pForceToCreate)
      fLayerValue = xCreateLayerValue(fBaseNode.getWritableValue(true).getMainRecord());
    return fLayerValue;
  }

  @Override
  public IValueSrcContent<?> getDefaultContentStatus() {
    // A layer record at status 0 has no content of its own. A record at -1 is kept, so a deletion
    // in the layer hides the base content.
    return fLayerValue != null && fLayerValue.getContentStatus() != 0 ? fLayerValue : xGetDefaultValue();
  }

  @Override
  public IValueSrcContent<?> getDefaultContentBody() {
    // Body and status come from the same value, never from two different layers.
    return getDefaultContentStatus();
  }

  @Override
  protected ISrcNodeLnk findChild(String pChildName) {
    // The child is built over the base's child, so the layer keeps no child list of its own.
    return xNewLayerNode((StatelessSrcNode) fBaseNode.findNodeChild(pChildName)).setNodeLnkParent(this);
  }

  @Override
  protected StatelessSrcNode createChildNode(IValueSrcContent<?> pValue) {
    // The child entry is created in the base and attached to the base node, then wrapped in this
    // layer.
    return xNewLayerNode((StatelessSrcNode) fBaseNode.createChildNode(pValue).setNodeLnkParent(fBaseNode));
  }

  /**
   * Les enfants sont ceux de la base, avec leur statut dans cette couche.
   */
  @Override
  public List<String> listChildrenNames(List<String> pListToAppend, int pStatusChildren) {
    if(pListToAppend == null)
      pListToAppend = new ArrayList<>();
    for(ISrcNode vChild : listChildrenNodesAll(null)) {
      int vStatus = vChild.getContentStatus();
      // A value of 0 lists every child not at -1. Any other value lists exact matches only, for
      // example 2 for folders.
      if(pStatusChildren == 0 ? vStatus != -1 : vStatus == pStatusChildren)
        pListToAppend.add(vChild.getContentName());
    }
    return pListToAppend;
  }

  @Override
  public List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend) {
    if(pListToAppend == null)
      pListToAppend = new ArrayList<>();
    for(ISrcNode vChild : listChildrenNodesAll(null)) {
      if(vChild.getContentStatus() != -1)
        pListToAppend.add(vChild);
    }
    return pListToAppend;
  }

  /**
   * La corbeille de la couche : les enfants supprimés dans cette couche.
   */
  @Override
  public void getTrashedNodes(List<StatelessSrcNode> pListToAppend) throws Exception {
    for(ISrcNode vChild : listChildrenNodesAll(null)) {
      // The cast holds because children come from xNewLayerNode. Phantoms are left out, since they
      // were never sources in this layer.
      IValueSrcContent<?> vLayerValue = ((StatelessSrcNodeId) vChild).fLayerValue;
      if(vLayerValue != null && vLayerValue.getContentStatus() == -1 && !vLayerValue.isPhantomNode())
        pListToAppend.add((StatelessSrcNode) vChild);
    }
  }

  /**
   * Le dossier est créé dans la couche ; ses enfants restent ceux de la base.
   */
  @Override
  protected void initAsFolder(StatelessSrcNode pChildToExclude) {
    // Status 2 makes a folder. pChildToExclude is not used, because children are not held in the
    // layer.
    setStatus(2);
    getWritableValue(true).resetContent();
  }

  /**
   * Supprime le record de la couche : le noeud reprend le contenu par défaut.
   */
  @Override
  public boolean removeSrc() throws Exception {
    // A never-saved record only needs dropping. A return of false means nothing was deleted in the
    // database.
    if(fLayerValue == null || fLayerValue.getMainRecord().getIdentity().isNew()) {
      fLayerValue = null;
      return false;
    }
    fLayerValue.getDb().delete(fLayerValue.getMainRecord());
    fLayerValue = null;
    return true;
  }

  /**
   * Le record de la base est enregistré d'abord s'il est nouveau (un fantôme dans la base), puis
   * les parents (dossiers créés dans la couche), puis le record de la couche.
   */
  @Override
  protected void save(boolean pUpdateLastModifAndUser) {
    IDatabase vDb = getMasterValue().getDb();
    vDb.begin();
    try {
      // The base record is saved only when a layer record exists to link to it.
      if(fLayerValue != null && fBaseNode.getWritableValue(true).getMainRecord().getIdentity().isNew())
        fBaseNode.save(false);
      if(getNodeLnkParent() != null)
        ((StatelessSrcNode) getNodeLnkParent()).save(true);
      // Only a changed layer record is saved, and onBeforeSave runs first.
      if(fLayerValue != null && fLayerValue.getMainRecord().isDirty()) {
        onBeforeSave(fLayerValue, pUpdateLastModifAndUser);
        vDb.save(fLayerValue.getMainRecord());
      }
    } catch(Throwable e) {
      // Any failure, errors included, rolls back the base, the parents and the layer together,
      // then is rethrown wrapped.
      vDb.rollback();
      throw TunneledException.wrap(e);
    }
    vDb.commit();
  }

  @Override
  public boolean isNew() {
    // A node still showing its default content counts as new.
    return fLayerValue == null || fLayerValue.getMainRecord().getIdentity().isNew();
  }

}
