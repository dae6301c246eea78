package eu.velvevo.orient.recordstruct.lib.link.named;

import eu.velvevo.orient.recordstruct.lib.link.ValueLinkTiny;
import eu.velvevo.orient.recordstruct.link.ILinkNamedAdapter;

/**
 * Lien simple dont le nom, qui le range dans les liens inverses {@link ValueRevLinksNamed} du
 * record lié, est donné par son propriétaire (un {@link ILinkNamedAdapter}).
 */
public class ValueLinkNamed extends ValueLinkTiny {

  /**
   * The owner supplies the link name, so adapting to ILinkNamedAdapter returns the owner.
   * Class.cast throws ClassCastException if the owner does not implement it.
   */
  @Override
  public <I> I getAdapted(Class<I> pInterface) {
    if(pInterface == ILinkNamedAdapter.class)
      return pInterface.cast(fOwner);
    return super.getAdapted(pInterface);
  }

}
