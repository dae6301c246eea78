package eu.velvevo.orient.recordstruct.link;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.lib.link.named.ValueRevLinksNamed;
import eu.velvevo.orient.recordstruct.struct.StructBase;

/**
 * Structure de liens inverses rangés par nom de lien : chaque nom tient des liens inverses de la
 * sous-structure.
 */
public class StructRevLinksWrapper<S extends IValueRevLinks<?>> extends StructBase<ValueRevLinksNamed> {

  protected final IStruct<S> fSubRevLinksStruct;

  public StructRevLinksWrapper(String pName, IStruct<S> pSubRevLinksStruct) {
    // Values are ValueRevLinksNamed instances. The sub-structure is what each name holds.
    super(pName, ValueRevLinksNamed::new);
    fSubRevLinksStruct = pSubRevLinksStruct;
  }

  /**
   * The method name is spelled this way. Callers must use this exact spelling.
   */
  public IStruct<S> getSubRevLinksStuct() {
    return fSubRevLinksStruct;
  }

}
