/*
 * Extends the simple link with an optional properties value carried next to the rid. The
 * properties are written right after the base link data and read back in the same order, copied
 * with this link as owner, and visited after whatever the base link visits. fBspDirty records a
 * change of properties until onPersistProps clears it at the next persist.
 */
package eu.velvevo.orient.recordstruct.lib.link;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.link.ILink;

/**
 * Lien simple ({@link ValueLinkTiny}) qui porte des propriétés (une valeur), écrites après le rid.
 * Le lien inverse en garde une copie ({@link ValueRevLinksMUBsp}), renouvelée à la sauvegarde qui
 * suit leur changement.
 */
public class ValueLinkBsp extends ValueLinkTiny {

  /**
   * May be null; writeLink and initFromStream then rely on the null marker of addAsValueOrNull and
   * getAsValueOrNull.
   */
  protected IValue<?> fProperties;

  protected boolean fBspDirty;

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<?>> RET getLinkProperties() {
    return (RET) fProperties;
  }

  @Override
  public boolean setLinkProperties(IValue<?> pProperties) {
    // The given value is kept as is, not copied, and the call always reports success.
    fProperties = pProperties;
    fBspDirty = true;
    setDirty();
    return true;
  }

  @Override
  protected boolean isBspDirty() {
    return fBspDirty;
  }

  @Override
  protected void onPersistProps(IValue.PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    fBspDirty = false;
  }

  @Override
  protected void writeLink(IStructWriter pWriter) {
    super.writeLink(pWriter);
    pWriter.addAsValueOrNull(fProperties);
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    super.initFromStream(pStruct, pReader, pLen, pInitFromDb);
    // Properties are read with this link pushed as owner, after the base link data that super has
    // already consumed.
    pReader.pushOwner(this);
    fProperties = pReader.getAsValueOrNull();
    pReader.popOwner();
  }

  @Override
  public <RET extends IValue<ILink>> RET copyFrom(IValue<?> pFromValue, IValue.CopyObjective pObjective) {
    // The source must be a ValueLinkBsp; its properties are copied before super copies the base
    // link state.
    IValue<?> vProps = ((ValueLinkBsp) pFromValue).fProperties;
    fProperties = vProps != null ? vProps.copy(this, pObjective) : null;
    return super.copyFrom(pFromValue, pObjective);
  }

  @Override
  protected IValueVisitor.Result acceptOnProps(IValueVisitor pVisitor) {
    IValueVisitor.Result vResult = super.acceptOnProps(pVisitor);
    // Own properties are visited only when the base visit did not stop, and only if they are set.
    if(vResult != IValueVisitor.Result.stopVisiting && fProperties != null)
      vResult = fProperties.accept(pVisitor);
    return vResult;
  }

}
