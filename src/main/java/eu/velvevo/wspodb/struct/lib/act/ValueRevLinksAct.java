package eu.velvevo.wspodb.struct.lib.act;

import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.lib.base.ValueRID;
import eu.velvevo.orient.recordstruct.lib.bigable.ValueBigableSortedMap;
import eu.velvevo.orient.recordstruct.lib.link.ValueRevLinksMUBsp;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.orient.recordstruct.types.TypesBase;

/**
 * Dans le record d'une source, les liens des actes (de tâches) qui la visent, chacun avec sa clé
 * ({@link ValueRevLinkKeyAct}).
 */
public class ValueRevLinksAct extends ValueRevLinksMUBsp<ValueRevLinkKeyAct> {

  /**
   * @return les actes en cours, par clé (date, acte) -> identifiant de l'acte ; null s'il n'y en a
   *         pas.
   */
  @SuppressWarnings("unchecked")
  public ValueBigableSortedMap<ValueRevLinkKeyAct, IValue<?>> getPendingActs() {
    // This stays null when no link is pending; the map is created on the first pending link.
    ValueBigableSortedMap<ValueRevLinkKeyAct, IValue<?>> vActs = null;
    for(ILink vLink : getLinks()) {
      ValueRevLinkKeyAct vKey = vLink.getLinkProperties();
      if(vKey != null && vKey.isPending()) {
        if(vActs == null)
          vActs = (ValueBigableSortedMap<ValueRevLinkKeyAct, IValue<?>>) TypesBase.BIGABLE_SORTEDMAP.toValue(null, this);
        // The key is copied under the map and re-initialised with the linker id, so acts sharing a
        // date stay separate entries. The link's own key is left unchanged.
        ValueRevLinkKeyAct vActKey = ((ValueRevLinkKeyAct) vKey.copy(vActs, CopyObjective.forCopy)).init(vKey.getDate(), true, vLink.getLinkerId().toString());
        vActs.put(vActKey, new ValueRID(vLink.getLinkerId()));
      }
    }
    return vActs;
  }

}
