package eu.velvevo.orient.recordstruct;

/**
 * Structure d'une valeur : elle la crée et l'identifie par son nom dans le flux d'un record.
 */
public interface IStruct<V> {

  /**
   * Identifies the structure in the stored stream, so renaming it stops stored records from being
   * read.
   */
  String getStructName();

  /**
   * @return une valeur vide possédée par pOwner, à initialiser.
   */
  V newValue(IValueOwnerAware pOwner);

  /**
   * @return une valeur possédée par pOwner et initialisée depuis pPojo (null : valeur vide).
   */
  V toValue(Object pPojo, IValueOwnerAware pOwner);

}
