package eu.velvevo.orient.recordstruct.value;

import eu.velvevo.commons.syntax.json.IJsonisable;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;

/**
 * Valeur modifiable qui est son propre pojo, écrite par writeToStream et relue par readFromStream.
 * Ses accesseurs appellent unmarshall() avant de lire ; comme pour {@link ValueExtendableAbstract},
 * les données sont lues entièrement à l'initialisation.
 */
public abstract class ValueUpdatableLazyAbstract<T> extends ValueUpdatableAbstract<T> implements IJsonisable {

  protected ValueUpdatableLazyAbstract() {
  }

  protected ValueUpdatableLazyAbstract(IValueOwnerAware pOwner) {
    super(pOwner);
  }

  @SuppressWarnings("unchecked")
  @Override
  public T getPojo() {
    return (T) this;
  }

  /**
   * Does nothing here. A subclass that reads its data late overrides it so that accessors and
   * writeValue see the full data.
   */
  protected void unmarshall() {
  }

  protected void initFromStream(StructReader pReader, int pLen, boolean pInitFromDb) {
    readFromStream(pReader, pLen, pInitFromDb);
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    // Loads the data before writing, so writeToStream never writes a partly read value.
    unmarshall();
    writeToStream(pWriter);
  }

  protected abstract void writeToStream(IStructWriter pWriter);

  protected abstract void readFromStream(StructReader pReader, int pLen, boolean pInitFromDb);

}
