/*
 * Renames an account throughout the user database. While holding the manager's lock, renameUser
 * checks that the old account exists and that the new name is free among both accounts and
 * nicknames. Then, in one transaction, it renames the user's own record and browses every cluster,
 * running each visitor over each structured record and saving the record when any visitor flags a
 * change. The in-memory map is rekeyed only after commit; on failure the transaction is rolled
 * back and the map is left as it was.
 */
package eu.velvevo.userodb;

import com.orientechnologies.orient.core.iterator.ORecordIteratorCluster;
import com.orientechnologies.orient.core.record.ORecordInternal;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUsersRenamable;
import eu.velvevo.commons.user.IUsersUpdater;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueString;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.userodb.config.UserOdbTypes;
import eu.velvevo.userodb.struct.lib.ValueUserGroupAbstract;

import java.util.ArrayList;
import java.util.List;

/**
 * Renomme le compte d'un user ou d'un groupe du UserOdbMgr, dans une transaction : son record prend
 * le nouveau compte, puis chaque record de la base est visité par les RenameUserVisitor (celui des
 * liens d'appartenance aux groupes, puis ceux déclarés par &lt;usersRenaming visitorClass="..."/&gt;)
 * et sauvé si l'un d'eux l'a modifié. La mémoire du UserOdbMgr suit.
 */
public class UsersRenaming implements IUsersRenamable {

  /**
   * Visiteur des valeurs d'un record qui remplace les références à fOldAccount par fNewAccount et le
   * signale par fRecordUpdated.
   */
  public static abstract class RenameUserVisitor implements IValueVisitor {
    /**
     * Set by initVisitor before any record is visited.
     */
    protected String fOldAccount;
    protected String fNewAccount;
    /**
     * Reset by renameUser before each record and read after accept, so it reports on one record
     * only.
     */
    protected boolean fRecordUpdated;

    public void initVisitor(String pOldAccount, String pNewAccount) {
      fOldAccount = pOldAccount;
      fNewAccount = pNewAccount;
    }
  }

  /**
   * Un lien d'appartenance porte le compte de son groupe.
   */
  public static class RenameGroupLinksVisitor extends RenameUserVisitor {
    @Override
    public Result visitValue(IValue<?> pValue) {
      // Values that are not links, and links of any other structure, are passed over so the visit
      // goes on.
      if(!(pValue instanceof IValueLink) || ((IValueLink) pValue).getStruct() != UserOdbTypes.LINK_USER_ISMEMBER)
        return Result.gotoNext;
      IValue<?> vProps = ((IValueLink) pValue).getLinkProperties();
      // The link properties hold the group account as a plain value, compared with the old account
      // through getPojo.
      if(vProps != null && fOldAccount.equals(vProps.getPojo())) {
        ((IValueLink) pValue).setLinkProperties(new ValueString(fNewAccount));
        fRecordUpdated = true;
      }
      // Once a membership link is handled, its sub-values are not visited.
      return Result.skipSubValues;
    }
  }

  protected UserOdbMgr fUserMgr;

  public UsersRenaming(UserOdbMgr pUserMgr) {
    fUserMgr = pUserMgr;
  }

  @Override
  public boolean renameUser(String pOldAccount, String pNewAccount) {
    synchronized(fUserMgr) {
      if(fUserMgr.fUsers == null)
        fUserMgr.init();
      UserOdbMgr.UsrInMem vUsr = fUserMgr.fUsers.get(pOldAccount);
      // An unknown old account returns false without touching the database.
      if(vUsr == null)
        return false;
      // A name already in use throws rather than returning false.
      if(fUserMgr.fUsers.containsKey(pNewAccount) || fUserMgr.fNickNames.containsKey(pNewAccount))
        throw LogMgr.wrapMessage(new IUsersUpdater.NickConflictException(pNewAccount), "Account %s already used.", pNewAccount);
      List<RenameUserVisitor> vVisitors = new ArrayList<>();
      vVisitors.add(new RenameGroupLinksVisitor());
      IDatabase vDb = fUserMgr.fDbDriver.getThreadLocalDatabase();
      vDb.begin();
      try {
        if(fUserMgr.fRenameUserVisitor != null) {
          // Each configured class needs a no-argument constructor; if instantiation fails, the
          // catch below rolls back.
          for(Class<? extends RenameUserVisitor> vClass : fUserMgr.fRenameUserVisitor)
            vVisitors.add(vClass.getDeclaredConstructor().newInstance());
        }
        for(RenameUserVisitor vVisitor : vVisitors)
          vVisitor.initVisitor(pOldAccount, pNewAccount);
        IRecordStruct<IValue<?>> vUserRec = vDb.load(vUsr.fRid);
        ((ValueUserGroupAbstract<?>) vUserRec.getValue()).renameAccount(pNewAccount);
        vDb.save(vUserRec);
        for(String vCluster : vDb.getClusterNames()) {
          ORecordIteratorCluster<ORecordInternal<?>> vRecords = vDb.browseCluster(vCluster);
          for(ORecordInternal<?> vRec : vRecords) {
            if(!(vRec instanceof IRecordStruct))
              continue;
            boolean vUpdated = false;
            // Every visitor runs on every record; the flags are ORed, so a record changed by
            // several visitors is saved only once.
            for(RenameUserVisitor vVisitor : vVisitors) {
              vVisitor.fRecordUpdated = false;
              ((IRecordStruct<?>) vRec).accept(vVisitor);
              vUpdated |= vVisitor.fRecordUpdated;
            }
            if(vUpdated)
              vDb.save(vRec);
          }
        }
      } catch(Throwable e) {
        // Any Throwable, errors included, rolls back the whole rename before it is rethrown
        // wrapped.
        vDb.rollback();
        throw TunneledException.wrap(e);
      }
      vDb.commit();
      // The same UsrInMem object is kept and only rekeyed under its new account.
      fUserMgr.fUsers.remove(pOldAccount);
      vUsr.fAccount = pNewAccount;
      fUserMgr.fUsers.put(pNewAccount, vUsr);
      return true;
    }
  }

}
