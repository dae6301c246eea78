package eu.velvevo.wspodb.config;

import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.lib.link.StructLinkTiny;
import eu.velvevo.orient.recordstruct.lib.link.ValueLinkBsp;
import eu.velvevo.orient.recordstruct.lib.link.ValueRevLinksMUBsp;
import eu.velvevo.orient.recordstruct.lib.link.named.ValueLinkNamed;
import eu.velvevo.orient.recordstruct.link.IValueLink.OnLinkedDeletion;
import eu.velvevo.orient.recordstruct.link.StructRevLinksWrapper;
import eu.velvevo.orient.recordstruct.struct.StructBase;
import eu.velvevo.wspodb.struct.lib.ValueCidEndPoints;
import eu.velvevo.wspodb.struct.lib.ValueItemLinks;
import eu.velvevo.wspodb.struct.lib.ValueLifeCycle;
import eu.velvevo.wspodb.struct.lib.ValueRolesSpecifier;
import eu.velvevo.wspodb.struct.lib.ValueScId;
import eu.velvevo.wspodb.struct.lib.ValueSrcContent;
import eu.velvevo.wspodb.struct.lib.ValueTask;
import eu.velvevo.wspodb.struct.lib.ValueWsp;
import eu.velvevo.wspodb.struct.lib.act.ValueRevLinkKeyAct;
import eu.velvevo.wspodb.struct.lib.act.ValueRevLinksAct;
import eu.velvevo.wspodb.struct.lib.drf.ValueDrfSrcContent;
import eu.velvevo.wspodb.struct.lib.drv.ValueDrvSrcContent;
import eu.velvevo.wspodb.struct.lib.drv.ValueDrvWsp;

/**
 * Structures des ateliers en base (cluster "wsp" pour leurs racines), à déclarer au driver de la
 * base (&lt;structToDeclare class="eu.velvevo.wspodb.config.WspOdbTypes"/&gt;).
 */
public class WspOdbTypes {

  /** Source (ou racine) d'un atelier. */
  public static final StructBase<ValueSrcContent> SRC_CONTENT = new StructBase<>("wspodb.src", ValueSrcContent::new);

  /** Source d'un brouillon, liée à la source de son atelier de référence. */
  public static final StructBase<ValueDrfSrcContent> DRF_SRC_CONTENT = new StructBase<>("wspodb.drf.src", ValueDrfSrcContent::new);

  /** Source d'un atelier dérivé, liée à la source de son atelier maître. */
  public static final StructBase<ValueDrvSrcContent> DRV_SRC_CONTENT = new StructBase<>("wspodb.drv.src", ValueDrvSrcContent::new);

  // Extensions des sources

  public static final StructBase<ValueScId> SCID = new StructBase<>("wspodb.scId", ValueScId::new);

  /**
   * These extension structures declare no link. Each one pairs a type name with the constructor of
   * its value class.
   */
  public static final StructBase<ValueWsp> WSP = new StructBase<>("wspodb.wsp", ValueWsp::new);

  public static final StructBase<ValueDrvWsp> DRV_WSP = new StructBase<>("wspodb.drv.wsp", ValueDrvWsp::new);

  public static final StructBase<ValueRolesSpecifier> ROLES_SPECIFIER = new StructBase<>("wspodb.rolesSpecifier", ValueRolesSpecifier::new);

  public static final StructBase<ValueLifeCycle> LIFECYCLE = new StructBase<>("wspodb.lifeCycle", ValueLifeCycle::new);

  public static final StructBase<ValueItemLinks> ITEM_LINKS = new StructBase<>("wspodb.itemLinks", ValueItemLinks::new);

  public static final StructBase<ValueCidEndPoints> CID_ENDPOINTS = new StructBase<>("wspodb.cidEndPoints", ValueCidEndPoints::new);

  public static final StructBase<ValueTask> TASK = new StructBase<>("wspodb.task", ValueTask::new);

  // Liens

  /** Dans le record d'une source, le parent qui la tient. */
  public static final StructBase<ValueRevLinksMUBsp<IValue<?>>> REVLINKS_SRC_HASCHILD = new StructBase<>("wspodb.revLinks.hasChild", ValueRevLinksMUBsp::new);

  /** D'un dossier vers un enfant : l'enfant est supprimé avec le lien, le lien avec l'enfant. */
  public static final StructLinkTiny LINK_SRC_HASCHILD = new StructLinkTiny("wspodb.link.hasChild", REVLINKS_SRC_HASCHILD, OnLinkedDeletion.removeLink, true);

  /**
   * Named store of the draft reverse links. Static fields initialize in textual order, and the
   * compiler rejects a forward reference, so this must stay above the wrapper that uses it.
   */
  public static final StructBase<ValueRevLinksMUBsp<IValue<?>>> REVLINKS_DRF_HASREF_BYNAME = new StructBase<>("wspodb.revLinks.drfHasRef.byName", ValueRevLinksMUBsp::new);

  /** Dans le record d'une source, les sources des brouillons qui la reprennent, par code de brouillon. */
  public static final StructRevLinksWrapper<ValueRevLinksMUBsp<IValue<?>>> REVLINKS_DRF_HASREF = new StructRevLinksWrapper<>("wspodb.revLinks.drfHasRef", REVLINKS_DRF_HASREF_BYNAME);

  /**
   * Link from a draft source to the source it takes up. Unlike hasChild, it uses deleteLinker
   * rather than removeLink, and its links are ValueLinkNamed, which the reverse side keys by draft
   * code.
   */
  public static final StructLinkTiny LINK_DRF_HASREF = new StructLinkTiny("wspodb.link.drfHasRef", REVLINKS_DRF_HASREF, OnLinkedDeletion.deleteLinker, false, ValueLinkNamed::new);

  /**
   * Same ordering rule as the draft store: this must stay above REVLINKS_DRV_HASMASTER.
   */
  public static final StructBase<ValueRevLinksMUBsp<IValue<?>>> REVLINKS_DRV_HASMASTER_BYNAME = new StructBase<>("wspodb.revLinks.drvHasMaster.byName", ValueRevLinksMUBsp::new);

  /** Dans le record d'une source, les sources dérivées qui la reprennent, par axe. */
  public static final StructRevLinksWrapper<ValueRevLinksMUBsp<IValue<?>>> REVLINKS_DRV_HASMASTER = new StructRevLinksWrapper<>("wspodb.revLinks.drvHasMaster", REVLINKS_DRV_HASMASTER_BYNAME);

  /**
   * Link from a derived source to its master source. It is built like LINK_DRF_HASREF, with
   * deleteLinker and named links, and the reverse side keys them by axis.
   */
  public static final StructLinkTiny LINK_DRV_HASMASTER = new StructLinkTiny("wspodb.link.drvHasMaster", REVLINKS_DRV_HASMASTER, OnLinkedDeletion.deleteLinker, false, ValueLinkNamed::new);

  /** Dans la racine d'un atelier dérivé, ceux qui y cherchent leurs contenus par défaut. */
  public static final StructBase<ValueRevLinksMUBsp<IValue<?>>> REVLINKS_DRV_DEFAULTSRC = new StructBase<>("wspodb.revLinks.drvDefaultSrc", ValueRevLinksMUBsp::new);

  /**
   * Link to the derived root where contents are looked up by default. It uses removeLink and plain
   * unnamed links, like hasChild, but with false as its fourth argument.
   */
  public static final StructLinkTiny LINK_DRV_DEFAULTSRC = new StructLinkTiny("wspodb.link.drvDefaultSrc", REVLINKS_DRV_DEFAULTSRC, OnLinkedDeletion.removeLink, false);

  /** Dans le record d'une source, les actes (de tâches) qui la visent. */
  public static final StructBase<ValueRevLinksAct> REVLINKS_TASK = new StructBase<>("wspodb.revLinks.task", ValueRevLinksAct::new);

  /** D'un acte vers la source qu'il vise ; sa propriété (une {@link ValueRevLinkKeyAct}) dit s'il est en cours. */
  public static final StructLinkTiny LINK_TASK = new StructLinkTiny("wspodb.link.task", REVLINKS_TASK, OnLinkedDeletion.removeLink, false, ValueLinkBsp::new);

  /**
   * Structure of the property that each LINK_TASK link carries.
   */
  public static final StructBase<ValueRevLinkKeyAct> REVLINK_KEY_ACT = new StructBase<>("wspodb.revLinkKeyAct", ValueRevLinkKeyAct::new);

}
