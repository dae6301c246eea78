package eu.velvevo.wspodb.struct;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.lib.base.ValueBlob;

import java.util.Iterator;

/**
 * La valeur d'une source d'atelier, racine de son record : nom, statut (1 fichier, 2 dossier, -1
 * absent ou à la corbeille), dates, contenu (un blob), enfants (des records liés par leur nom) et
 * extensions (une valeur par structure : rôles, cycle de vie...).
 */
public interface IValueSrcContent<T> extends IValue<T>, IValueOwnerAware {

  String getContentName();

  void setContentName(String pName);

  /**
   * Besides 1, 2 and -1, a layer record can be at 0: it then has no content of its own, and its
   * node shows its default.
   */
  int getContentStatus();

  void setContentStatus(int pStatus);

  /**
   * @return true pour un record au statut -1 qui n'a jamais été une source (créé pour porter un
   *         sous-arbre, des rôles...), à la différence d'une source mise à la corbeille.
   */
  boolean isPhantomNode();

  long getLastModif();

  /**
   * updateLastModif sets this together with the last modification date.
   */
  long getTreeLastModif();

  /**
   * Date de dernière modification à maintenant.
   */
  void updateLastModif();

  String getLastUser();

  void setLastUser(String pAccount);

  /**
   * @return le contenu, null s'il n'y en a pas.
   */
  ValueBlob getContent();

  /**
   * This never returns null: an empty content is created when there is none.
   */
  ValueBlob getOrCreateContent();

  /**
   * Retire le contenu.
   */
  void resetContent();

  /**
   * @return la valeur de l'enfant de ce nom, null s'il n'y en a pas.
   */
  IValueSrcContent<?> getChild(String pName);

  /**
   * Range pChild (un record qui a son identifiant) sous ce nom.
   * 
   * @return l'enfant remplacé, pChild si c'était déjà lui, null s'il n'y en avait pas.
   */
  IValueSrcContent<?> putChild(String pName, IValueSrcContent<?> pChild);

  /**
   * Retire l'enfant de ce nom sans supprimer son record.
   */
  void detachChild(String pName);

  Iterator<IValueSrcContent<?>> getChildrenIterator();

  <X extends IValue<?>> X getExtension(IStruct<X> pStruct);

  <X extends IValue<?>> X getOrCreateExtension(IStruct<X> pStruct);

  void putExtension(IValue<?> pExtension);

  void deleteExtension(IStruct<?> pStruct);

  IRecordStruct<IValue<?>> getOwnerRecord();

  IDatabase getDb();

}
