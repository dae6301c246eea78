/*
 * Keeps two lists of roles per user or group name, one allowed and one denied, and applies them to
 * a RolesSet in overrideRoles. Each map entry is a two-slot array: slot 0 holds the allowed roles
 * and slot 1 the denied roles. setRoles stores empty lists as null and removes a name whose two
 * slots are both null. The LinkedHashMap keeps insertion order, and that order is used by
 * getDeclaredUsers, written by writeValue and restored by initFromStream.
 */
package eu.velvevo.wspodb.struct.lib;

import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableAbstract;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.IValueRolesSpecifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Extension d'une source : par user ou groupe, les rôles accordés puis les rôles refusés.
 */
public class ValueRolesSpecifier extends ValueUpdatableAbstract<ValueRolesSpecifier> implements IValueRolesSpecifier, IValueInitable {

  /** user -> {rôles accordés, rôles refusés}, chacun null s'il n'y en a pas. */
  protected final Map<String, List<String>[]> fRoles = new LinkedHashMap<>();

  @Override
  public IStruct<?> getStruct() {
    return WspOdbTypes.ROLES_SPECIFIER;
  }

  @Override
  public ValueRolesSpecifier getPojo() {
    return this;
  }

  /**
   * Returns the stored list itself, not a copy. It returns null when the name has no entry or the
   * slot is empty.
   */
  protected Collection<String> getRoles(String pUser, int pIdx) {
    List<String>[] vRoles = fRoles.get(pUser);
    return vRoles != null ? vRoles[pIdx] : null;
  }

  @SuppressWarnings("unchecked")
  protected void setRoles(String pUser, int pIdx, Collection<String> pRoles) {
    // The two-slot array is created on first use. Creating a raw generic array is why the
    // unchecked warning is suppressed.
    List<String>[] vRoles = fRoles.computeIfAbsent(pUser, pK -> new List[2]);
    // A null or empty collection is stored as null. A non-empty one is copied, so later changes to
    // pRoles do not reach this map.
    vRoles[pIdx] = pRoles == null || pRoles.isEmpty() ? null : new ArrayList<>(pRoles);
    // Example: setAllowedRoles(u, [a]) followed by setAllowedRoles(u, []) leaves both slots null,
    // so u is removed and no longer appears in getDeclaredUsers.
    if(vRoles[0] == null && vRoles[1] == null)
      fRoles.remove(pUser);
    setDirty();
  }

  @Override
  public Collection<String> getAllowedRoles(String pUser) {
    return getRoles(pUser, 0);
  }

  @Override
  public Collection<String> getDeniedRoles(String pUser) {
    return getRoles(pUser, 1);
  }

  @Override
  public Collection<String> getDeclaredUsers() {
    return new ArrayList<>(fRoles.keySet());
  }

  @Override
  public void setAllowedRoles(String pUser, Collection<String> pRoles) {
    setRoles(pUser, 0, pRoles);
  }

  @Override
  public void setDeniedRoles(String pUser, Collection<String> pRoles) {
    setRoles(pUser, 1, pRoles);
  }

  /**
   * Rien à faire ici : la source qui porte l'extension l'enregistre.
   */
  @Override
  public void saveRolesSpecif() {
  }

  /**
   * Pour chacun de pForUsers (un user et ses groupes), ajoute à pSetToUpdate ses rôles accordés puis
   * en retire ses rôles refusés.
   */
  public void overrideRoles(RolesSet pSetToUpdate, String[] pForUsers) {
    // Names are applied in the order of pForUsers, so a later name can undo an earlier one. With
    // {user, group}, where user denies r and group allows r, r is first removed and then added, so
    // it ends up in the set.
    for(String vUser : pForUsers) {
      List<String>[] vRoles = fRoles.get(vUser);
      if(vRoles != null) {
        if(vRoles[0] != null)
          pSetToUpdate.addAll(vRoles[0]);
        if(vRoles[1] != null)
          pSetToUpdate.removeAll(vRoles[1]);
      }
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<ValueRolesSpecifier>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    // Entries are rebuilt through the setters, so the lists are copied and not shared with
    // pFromValue.
    fRoles.clear();
    for(Map.Entry<String, List<String>[]> vEntry : ((ValueRolesSpecifier) pFromValue).fRoles.entrySet()) {
      setAllowedRoles(vEntry.getKey(), vEntry.getValue()[0]);
      setDeniedRoles(vEntry.getKey(), vEntry.getValue()[1]);
    }
    // This call matters when pFromValue has no entries, because clearing the map does not mark the
    // value as changed.
    setDirty();
    return (RET) this;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(WspOdbTypes.ROLES_SPECIFIER, 32 * fRoles.size());
    // Layout: the user count, then for each user its name, the allowed count and names, then the
    // denied count and names. A null slot is written as count 0.
    pWriter.addAsIntDynLength(fRoles.size());
    for(Map.Entry<String, List<String>[]> vEntry : fRoles.entrySet()) {
      pWriter.addAsString(vEntry.getKey());
      for(List<String> vRoles : vEntry.getValue()) {
        pWriter.addAsIntDynLength(vRoles != null ? vRoles.size() : 0);
        if(vRoles != null)
          vRoles.forEach(pWriter::addAsString);
      }
    }
    pWriter.endValue(WspOdbTypes.ROLES_SPECIFIER);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    for(int i = pReader.getAsIntDynLength(); i > 0; i--) {
      List<String>[] vRoles = new List[2];
      fRoles.put(pReader.getAsString(), vRoles);
      for(int j = 0; j < 2; j++) {
        String[] vNames = new String[pReader.getAsIntDynLength()];
        for(int k = 0; k < vNames.length; k++)
          vNames[k] = pReader.getAsString();
        // A count of 0 is read back as null, the same rule setRoles uses, so an empty slot and a
        // missing one look alike after reading.
        vRoles[j] = vNames.length > 0 ? new ArrayList<>(Arrays.asList(vNames)) : null;
      }
    }
    fDirty = !pInitFromDb;
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    // Only a null pojo is accepted; any other object throws ConversionException.
    if(pPojo != null)
      throw new ConversionException(pStruct, pPojo);
  }

}
