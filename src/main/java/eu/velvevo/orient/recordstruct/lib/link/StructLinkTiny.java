package eu.velvevo.orient.recordstruct.lib.link;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.link.IStructLink;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.orient.recordstruct.link.IValueRevLinks;
import eu.velvevo.orient.recordstruct.struct.StructBase;

import java.util.function.Supplier;

/**
 * Structure d'un lien simple ({@link ValueLinkTiny}) : un identifiant de record. Le lien est
 * bidirectionnel si une structure de liens inverses est donnée ; son pojo est un ORID ou un
 * IRecordStruct.
 */
public class StructLinkTiny extends StructBase<IValueLink> implements IStructLink<IValueLink> {

  protected final IStruct<? extends IValueRevLinks<?>> fRevLinksStruct;

  protected final IValueLink.OnLinkedDeletion fOnLinkedDeletion;

  protected final boolean fLinkedIsSlave;

  /**
   * A null pRevLinksStruct makes the link one-way; isBidirectional tests only that.
   */
  public StructLinkTiny(String pName, IStruct<? extends IValueRevLinks<?>> pRevLinksStruct, IValueLink.OnLinkedDeletion pOnLinkedDeletion, boolean pLinkedIsSlave) {
    // Links built by this constructor are plain ValueLinkTiny values with no properties.
    super(pName, ValueLinkTiny::new);
    fRevLinksStruct = pRevLinksStruct;
    fOnLinkedDeletion = pOnLinkedDeletion;
    // pLinkedIsSlave is the default that each link restores after every persist, overriding any
    // per-save choice.
    fLinkedIsSlave = pLinkedIsSlave;
  }

  /**
   * Structure dont les liens sont créés par pFactory (ex. {@link ValueLinkBsp}, lien à propriétés).
   */
  public StructLinkTiny(String pName, IStruct<? extends IValueRevLinks<?>> pRevLinksStruct, IValueLink.OnLinkedDeletion pOnLinkedDeletion, boolean pLinkedIsSlave, Supplier<? extends IValueLink> pFactory) {
    super(pName, pFactory);
    fRevLinksStruct = pRevLinksStruct;
    fOnLinkedDeletion = pOnLinkedDeletion;
    fLinkedIsSlave = pLinkedIsSlave;
  }

  @Override
  public boolean isBidirectional() {
    return fRevLinksStruct != null;
  }

  @Override
  public IStruct<? extends IValueRevLinks<?>> getRevLinksStruct() {
    return fRevLinksStruct;
  }

  @Override
  public IValueLink.OnLinkedDeletion onLinkedDeletion() {
    return fOnLinkedDeletion;
  }

  @Override
  public boolean isLinkedIsSlave() {
    return fLinkedIsSlave;
  }

}
