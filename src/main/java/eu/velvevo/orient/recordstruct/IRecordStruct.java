package eu.velvevo.orient.recordstruct;

import com.orientechnologies.orient.core.record.ORecordInternal;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.link.IValueRevLinks;

/**
 * Record OrientDB dont le contenu est un arbre de valeurs, plus les liens inverses des liens qui le
 * visent, rangés par structure.
 */
public interface IRecordStruct<V extends IValue<?>> extends ORecordInternal<Object>, IValueOwnerAware {

  /**
   * @return la valeur, typée selon l'appelant.
   */
  <T extends V> T getValue();

  /**
   * Replaces the whole tree; IndexStMgrAbstract builds the value with this record as owner before
   * setting it.
   */
  void setValue(V pValue);

  <R extends IValueRevLinks<?>> R getRevLinks(IStruct<?> pRevLinksStruct);

  <R extends IValueRevLinks<?>> R getOrCreateRevLinks(IStruct<?> pRevLinksStruct);

  IDatabase getDb();

  /**
   * Visite la valeur puis les liens inverses.
   */
  IValueVisitor.Result accept(IValueVisitor pVisitor);

}
