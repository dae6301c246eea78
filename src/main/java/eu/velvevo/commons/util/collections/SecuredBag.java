package eu.velvevo.commons.util.collections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Un sac d'objets utilisable par plusieurs threads. Les lectures se font sur une copie figée, que
 * chaque modification remplace (copy-on-write) : on peut donc parcourir un instantané pendant que
 * d'autres threads ajoutent ou retirent des éléments.
 */
public class SecuredBag<T> {

  /**
   * volatile so that asFrozenList, which is not synchronized, sees the latest list published by a
   * writer.
   */
  protected volatile List<T> fFrozen = Collections.emptyList();

  /**
   * Ajoute l'élément s'il n'est pas déjà présent (comparaison par identité).
   */
  public synchronized void addOnce(T pObject) {
    for(T vObj : fFrozen) {
      if(vObj == pObject)
        return;
    }
    List<T> vNew = new ArrayList<>(fFrozen.size() + 1);
    vNew.addAll(fFrozen);
    vNew.add(pObject);
    // A new list is always published and never changed in place, so snapshots already handed out
    // stay unchanged.
    fFrozen = Collections.unmodifiableList(vNew);
  }

  public synchronized void add(T pObject) {
    List<T> vNew = new ArrayList<>(fFrozen);
    vNew.add(pObject);
    fFrozen = Collections.unmodifiableList(vNew);
  }

  /**
   * @return true si l'élément était présent (comparaison par identité).
   */
  public synchronized boolean remove(T pObject) {
    // Nothing is published when the element is absent; the copy is then dropped.
    List<T> vNew = new ArrayList<>(fFrozen);
    for(int i = 0; i < vNew.size(); i++) {
      if(vNew.get(i) == pObject) {
        vNew.remove(i);
        fFrozen = Collections.unmodifiableList(vNew);
        return true;
      }
    }
    return false;
  }

  /**
   * Vide le sac et renvoie les éléments qu'il contenait.
   */
  public synchronized List<T> removeAll() {
    List<T> vOld = fFrozen;
    fFrozen = Collections.emptyList();
    // The old snapshot itself is returned, and it stays unmodifiable.
    return vOld;
  }

  /**
   * @return un instantané non modifiable du contenu.
   */
  public List<T> asFrozenList() {
    return fFrozen;
  }

}
