/*
 * Keeps an in-memory copy of every user and group stored in the OrientDB "users" cluster, and
 * answers lookups, filtered listings and counts from that copy. Writes run inside a database
 * transaction and then refresh the in-memory entries. init builds an account-ordered map and a
 * nickname map on first use, creates the default users on a new database, reapplies the forced
 * users and resolves the anonymous account. updateUser, createUser and deleteUser keep both maps
 * in step with the saved records. Most public methods are synchronized on the manager and call
 * init lazily, which expects a thread-local database to be open on the calling thread.
 */
package eu.velvevo.userodb;

import com.orientechnologies.orient.core.hook.ORecordHook;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.iterator.ORecordIteratorCluster;
import com.orientechnologies.orient.core.record.ORecord;
import com.orientechnologies.orient.core.record.ORecordInternal;
import com.orientechnologies.orient.core.storage.OStorage;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserGroupable;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.IUserRolable;
import eu.velvevo.commons.user.IUsersBrowser;
import eu.velvevo.commons.user.IUsersRenamable;
import eu.velvevo.commons.user.IUsersSearchByNick;
import eu.velvevo.commons.user.IUsersUpdater;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.collections.IteratorBufferedNextBase;
import eu.velvevo.commons.util.collections.IteratorWrapperBase;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.lib.link.ValueRevLinksMUBsp;
import eu.velvevo.userodb.authmethod.IAuthMethod;
import eu.velvevo.userodb.authmethod.intern.AuthMethodIntern;
import eu.velvevo.userodb.config.UserOdbTypes;
import eu.velvevo.userodb.struct.lib.ValueGroup;
import eu.velvevo.userodb.struct.lib.ValueUser;
import eu.velvevo.userodb.struct.lib.ValueUserGroupAbstract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * UserMgr s'appuyant sur une base de données orient pour stocker les utilisateurs et les groupes.
 * 
 * <p>L'ensemble des utilisateurs est chargé en mémoire, au démarrage. Si un utilisateur est ajouté/modifié/supprimé, cette UserMgr assure 
 * la synchronisation avec la base et dans la mémoire.
 * </p>
 * <p>Les utilisateurs et les groupes sont stockés dans un meme cluster d'enregistrement ("users")
 * </p>
 */
public class UserOdbMgr implements IUserMgr, IUsersUpdater, IUsersSearchByNick, IUsersBrowser, ORecordHook
{
    /**
     * True : Lors de l'ajout d'un utilisateur (en dehors de la phase d'initialisantion), si les groupes passés ne sont pas connus ou pas créé :
     * ils seront créés. False : Idem mais une exception est levée si les groupes ne sont pas déjà créés.
     */
    protected static final String CREATE_GROUP_IF_NONE= "CreateGroupIfNone";

    /**
     * L'univers dans lequel est installé le UserMgr.
     */
    protected IUniverse fUniverse;
    /**
     * La connection à la base de données
     */
    protected IDbDriver fDbDriver;
    /**
     * Auth methods in registration order. getAuthMethod falls back to the first one, and endInit
     * adds an internal method with code "" only when none was registered.
     */
    protected List<IAuthMethod> fAuthMethods= new ArrayList<>();
    /**
     * Each map receives its account under PROP_account here and CREATE_GROUP_IF_NONE in init, so
     * the caller's maps are modified; they are read only by init, so they must be added before it
     * runs.
     */
    protected List<Map<String, Object>> fDefaultUsers; // UNIQUEMENT pour la création de la base.
    /**
     * Applied by init through updateUser with pFromInit true, so these entries may update
     * read-only records and set the read-only and hidden flags that the public update path
     * ignores.
     */
    protected List<Map<String, Object>> fForcedUsers; // appliqués à chaque initialisation
    /**
     * Set only in init from the storage property "anonymousAccount"; setAnonymousUser writes that
     * property but leaves this field as it is.
     */
    protected String fAnonymousUserAccount;

    /**
     * Carte des utilisateurs par nom. Dès que l'on update cette NavigableMap, il faut aussi update les fNickNames !
     */
    protected NavigableMap<String, UsrInMem> fUsers; // utilisateurs et groupes, chargés en mémoire

    /**
     * Carte des nickName (si le nickName correspond déjà au nom de l'utilisateur il n'est pas enregistré)
     */
    protected HashMap<String, UsrInMem> fNickNames;

    /**
     * Visitor classes accepted by addRenameUserVisitor after a runtime subtype check.
     */
    protected List<Class<? extends UsersRenaming.RenameUserVisitor>> fRenameUserVisitor;
    /**
     * L'utilisateur stocké en mémoire
     */
    public static class UsrInMem implements Comparable
    {
        /**
         * Key of this entry in fUsers; compareTo and the flattened group list use it.
         */
        protected String fAccount; // account unique
        /**
         * Identity of the backing record, used by updateUser and deleteUser to load it again.
         */
        protected ORID fRid; // id Orient
        /**
         * Direct parent groups, resolved by initUsr from the group accounts stored in the record;
         * null when the record lists none.
         */
        protected GroupInMem[] fGroups;
        /**
         * Copied from the record by initUsr; updateUser compares the old and new arrays to update
         * fNickNames.
         */
        protected String[] fNickNames;
        /**
         * Applied by overrideRoles after the roles inherited from groups.
         */
        protected String[] fGrantedRoles;
        protected String[] fRefusedRoles;
        /**
         * Opaque data returned by the auth method's updateDatas. It is passed back in on the next
         * update, carried across initUsr and reload, and reset to null when the user's auth method
         * changes.
         */
        protected Object fAuthMethodDatas= null;

        public String getAccount()
        {
            return fAccount;
        }

        public IUser.EUserType getUserType()
        {
            // The type comes from the runtime class, so updateUser replaces the whole object when
            // an account switches between user and group.
            return this instanceof GroupInMem ? IUser.EUserType.group : IUser.EUserType.user;
        }

        public ORID getRid()
        {
            return fRid;
        }

        public void overrideRoles( RolesSet pRoles)
        {
            // Grants are added before refusals are removed, so a role that is both granted and
            // refused at the same level ends up absent.
            if (fGrantedRoles != null) for (String vRole : fGrantedRoles) pRoles.add( vRole);
            if (fRefusedRoles != null) for (String vRole : fRefusedRoles) pRoles.remove( vRole);
        }

        /**
         * @return les roles appliqué par les appartenances à des groupes. Le résultat passé par les fGrantedRoles, fRefusedRoles de cet user n'est PAS pris en compte,
         *         à faire avant d'éventuellement appliquer ces listes locales.
         */
        public RolesSet getInheritedRoles()
        {
            // Each direct group adds its own ancestors' roles first and then its own grants and
            // refusals, so a nearer level overrides a farther one. Example: g1 is in g0, g0 grants
            // X and g1 refuses X; g0 adds X, then g1 removes it, and X is absent.
            RolesSet vRoles= new RolesSet();
            if (fGroups != null) for (UsrInMem vGroup : fGroups) vGroup.addRoles( vRoles); // heu attention et si un groupe a un role refusé et qu'on
            // n'en a pas de pareil dans un autre
            // groupe ?
            return vRoles;
        }

        protected void addRoles( RolesSet pRoles)
        {
            // The recursion is depth-first with ancestors first; a group's own lists are applied
            // last so they win over what its parents set.
            if (fGroups != null) for (UsrInMem vGroup : fGroups) vGroup.addRoles( pRoles);
            overrideRoles( pRoles);
        }

        // on applatit la liste des groups pour ne pas a avoir a faire de parcours récursif.
        public String[] getFlattenedGroups()
        {
            // Example: user u is in g1 and g2, and g1 is in g0. countGroups gives 2 for g1, 1 for
            // g2 and 1 for u, so 4 in all, and writeFlatGroups fills the array with [g0, g1, g2,
            // u].
            String[] vResult= new String[countGroups()];
            writeFlatGroups( vResult, 0);
            return vResult;
        }

        protected int countGroups()
        {
            // A leaf contributes one slot for its own account, matching the single write done by
            // writeFlatGroups.
            if (fGroups == null) return 1;

            int vTotal= 0;
            for (UsrInMem vGroup : fGroups) vTotal+= vGroup.countGroups();
            return vTotal + 1; // groupDuUser + contenu de ses groupes
        }

        protected int writeFlatGroups( String[] pResult, int pOffset)
        {
            // Parents are written before the account itself, so the farthest ancestors come first
            // and this account comes last. A group reached along two paths is written twice, since
            // countGroups counts it once per path.
            if (fGroups != null) for (UsrInMem vGroup : fGroups) pOffset= vGroup.writeFlatGroups( pResult, pOffset);
            pResult[pOffset++ ]= fAccount; // au moins le compte du user...
            return pOffset;
        }

        // les users sont ordonné par account
        @Override
        public int compareTo( Object pObject)
        {
            // Only accounts are compared; an argument that is not a UsrInMem compares as equal
            // (0).
            int vResult= 0;
            if (pObject instanceof UsrInMem) {
                UsrInMem vUser= (UsrInMem)pObject;
                vResult= getAccount().compareTo( vUser.getAccount());
            }
            return vResult;
        }

        public boolean isInGroup( GroupInMem pGroup, boolean pRecursive)
        {
            // Groups are matched by identity, which works because each account has one object in
            // fUsers. The recursive walk climbs parent links and relies on the absence of cycles
            // that updateUser checks for groups.
            if (fGroups != null) for (int i= 0; i < fGroups.length; i++ ) {
                if (fGroups[i] == pGroup) return true;
                if (pRecursive && fGroups[i].isInGroup( pGroup, pRecursive)) return true;
            }
            return false;
        }
    }

    public static class GroupInMem extends UsrInMem
    {
        /**
         * Lève une exception si pGroupToSearch est (récursivement) un groupe parent de ce groupe.
         */
        protected void checkCycle( GroupInMem pGroupToSearch, GroupInMem pFrom)
        {
            // Climbs from this group through its parents. pGroupToSearch being found among them
            // means making it a member of pFrom would close a loop; pFrom serves only in the
            // message.
            if (fGroups != null) for (int i= 0; i < fGroups.length; i++ ) {
                if (fGroups[i] == pGroupToSearch) throw LogMgr.newException( "Le groupe %1$s ne peut appartenir au groupe %2$s car %2$s appartient \u00e0 %1$s (cycle infini).", pGroupToSearch.fAccount, pFrom.fAccount);
                fGroups[i].checkCycle( pGroupToSearch, pFrom);
            }
        }

        protected void appendFlatGroups( Map<String, GroupInMem> pMap)
        {
            // Keyed by account, so a group reached through several paths is kept once; the order
            // of the values follows the HashMap.
            pMap.put( fAccount, this); // ce groupe puis ses groupes parents
            if (fGroups != null) for (GroupInMem vGroup : fGroups) vGroup.appendFlatGroups( pMap);
        }
    }

    public UserOdbMgr()
    {
    }

    public UserOdbMgr( IUniverse pUniverse)
    {
        fUniverse= pUniverse;
    }

    public UserOdbMgr( IUniverse pUniverse, IDbDriver pDbDriver)
    {
        fUniverse= pUniverse;
        fDbDriver= pDbDriver;
    }

    @Override
    public <T> T getAdapted( Class<T> pInterface)
    {
        // The first three interfaces are served by this object itself. A renamer is created anew
        // on each IUsersRenamable request, and any other interface gives null.
        if (pInterface == IUsersUpdater.class) return (T)this;
        if (pInterface == IUsersBrowser.class) return (T)this;
        if (pInterface == IUsersSearchByNick.class) return (T)this;
        if (pInterface == IUsersRenamable.class) return (T)new UsersRenaming( this);
        return null;
    }

    public synchronized void initUserMgr() throws Exception
    {
        // init takes its database from getThreadLocalDatabase, so one is opened for the duration
        // of the call and closed even when init throws.
        fDbDriver.openThreadLocalDatabase();
        try {
            init();
        } finally {
            fDbDriver.closeThreadLocalDatabase();
        }
    }

    public void addDefaultUser( String pAccount, Map<String, Object> pProperties)
    {
        // The list is created lazily; the caller's map is stored as given and gains the account
        // entry.
        if (fDefaultUsers == null) fDefaultUsers= new ArrayList<>();
        pProperties.put( IUser.PROP_account, pAccount); // le compte est aussi stocké dans les propriétés
        fDefaultUsers.add( pProperties);
    }

    public void addForcedUser( String pAccount, Map<String, Object> pProperties)
    {
        if (fForcedUsers == null) fForcedUsers= new ArrayList<>();
        pProperties.put( IUser.PROP_account, pAccount); // le compte est aussi stocké dans les propriétés
        fForcedUsers.add( pProperties);
    }

    /**
     * Order matters: the first method added becomes the fallback for getAuthMethod.
     */
    public void addAuthMethod( IAuthMethod pAuthMethod)
    {
        fAuthMethods.add( pAuthMethod);
    }

    /**
     * Retourne la méthode d'auth qui supporte pCode.
     *
     * @param pCode
     *            le code de la méthode d'auth (le sigle). Null et "" sont synonymes de méthode interne ("").
     * @param pReturnDefaultIfNotFound
     *            retourne la première méthode enregistrée si aucune ne correspond.
     * @return Peut retourner null ou le default si on a demandé d'avoir un retour dans ce cas.
     */
    public IAuthMethod getAuthMethod( String pCode, boolean pReturnDefaultIfNotFound)
    {
        // Codes are compared with equals, so null becomes "" first. Example: with methods "" and
        // "ldap" registered, getAuthMethod("ldap", false) returns the second, and
        // getAuthMethod("x", true) returns the first.
        String vCode= pCode != null ? pCode : "";
        for (IAuthMethod vAuthExe : fAuthMethods) if (vAuthExe.getAuthCode().equals( vCode)) return vAuthExe;
        // On an empty list with the fallback requested, get(0) throws IndexOutOfBoundsException;
        // endInit is what guarantees at least one entry.
        return pReturnDefaultIfNotFound ? fAuthMethods.get( 0) : null;
    }

    @Override
    public synchronized IUser getUser( String pAccount)
    {
        // Lazy load; later calls find fUsers set and skip it.
        if (fUsers == null) init();
        UsrInMem vUser= fUsers.get( pAccount);
        if (vUser == null) return null;
        // The anonymous account gets the UserOdbAnonymous view, and every other account gets
        // UserOdb.
        return fAnonymousUserAccount != null && pAccount.equals( fAnonymousUserAccount) ? new UserOdbAnonymous( this, vUser) : new UserOdb( this, vUser);
    }

    /**
     * Retourne le user désigné comme anonyme
     */
    @Override
    public synchronized IUser getAnonymousUser()
    {
        if (fUsers == null) init();
        // No anonymous account configured means no anonymous user; an account that is configured
        // but missing also returns null.
        if (fAnonymousUserAccount == null) return null;

        UsrInMem vUser= fUsers.get( fAnonymousUserAccount);
        if (vUser == null) return null;
        return new UserOdbAnonymous( this, vUser);
    }

    @Override
    public synchronized IUser getUserByNick( String pNick, boolean pOrByAccount)
    {
        if (fUsers == null) init();

        UsrInMem vUser;
        if (pOrByAccount) {
            // The account map is checked before the nickname map, so an account name wins over a
            // nickname of the same text.
            vUser= fUsers.get( pNick);
            if (vUser == null) vUser= fNickNames.get( pNick);
        } else {
            // Nickname-only lookup; an account name that is not also a nickname is not found.
            vUser= fNickNames.get( pNick);
        }
        if (vUser == null) return null;
        return fAnonymousUserAccount != null && vUser.getAccount().equals( fAnonymousUserAccount) ? new UserOdbAnonymous( this, vUser) : new UserOdb( this, vUser);
    }

    @Override
    public synchronized Iterator<IUser> listAllUsers()
    {
        if (fUsers == null) init();
        // Iterates the live values of fUsers in account order; each element is wrapped as a
        // UserOdb, including the anonymous account, unlike getUser.
        return new IteratorWrapperBase<IUser>( fUsers.values().iterator())
        {
            @Override
            public IUser next()
            {
                return new UserOdb( UserOdbMgr.this, (UsrInMem)fSub.next());
            }
        };
    }

    @Override
    public synchronized int countAllUsers()
    {
        if (fUsers == null) init();
        return fUsers.size();
    }

    @Override
    public synchronized Iterator<IUser> listUsers( final IUser.EUserType pType, String[] pFromGroups, boolean pFromGroupRecursively)
    {
        if (fUsers == null) init();
        return iterateUsers( fUsers, pType, pFromGroups, pFromGroupRecursively);
    }

    @Override
    public synchronized Iterator<IUser> listUsersStartWith( String pFirstChars, final IUser.EUserType pType, String[] pFromGroups, boolean pFromGroupRecursively)
    {
        if (fUsers == null) init();
        if (pFirstChars == null || pFirstChars.length() == 0) {
            return iterateUsers( fUsers, pType, pFromGroups, pFromGroupRecursively);
        }

        // The upper bound is the prefix with its last character incremented. Example: "ab" gives
        // "ac", and subMap["ab", "ac") holds exactly the accounts starting with "ab".
        String vToKey= pFirstChars.substring( 0, pFirstChars.length() - 1) + (char)(pFirstChars.charAt( pFirstChars.length() - 1) + 1);
        return iterateUsers( fUsers.subMap( pFirstChars, vToKey), pType, pFromGroups, pFromGroupRecursively);
    }

    /**
     * @assert this doit être synchronisé au préalable !
     */
    protected Iterator<IUser> iterateUsers( SortedMap<String, UsrInMem> pUsers, final IUser.EUserType pType, String[] pFromGroups, final boolean pFromGroupRecursively)
    {
        // fUsers and the group objects are read without further locking, so the caller must hold
        // the monitor.
        assert Thread.holdsLock( this);

        // Without merging, each requested name maps to its slot; names that are unknown or are not
        // groups leave a null slot.
        final GroupInMem[] vGroups= listGroups( pFromGroups, false);
        // The iterator reads pUsers lazily, after this method returns and the caller's lock may be
        // released.
        final Iterator<UsrInMem> vIt= pUsers.values().iterator();
        return new IteratorBufferedNextBase<IUser>()
        {
            @Override
            public boolean hasNext()
            {
                // hasNext advances vIt until a matching entry and buffers it in fNext, so repeated
                // calls do not skip entries.
                if (fNext != null) return true;
                while (vIt.hasNext()) {
                    UsrInMem vUsr= vIt.next();
                    boolean vOk= true;

                    // A null pType accepts both users and groups.
                    if (pType != null && pType != vUsr.getUserType()) {
                        vOk= false;
                    }
                    if (vOk && vGroups != null) { // si on a aucun group de spécifié je considère que ce user est OK !
                        vOk= false;
                        for (GroupInMem vGroupInMem : vGroups) {
                            // A filter group matches itself as well as its members;
                            // pFromGroupRecursively decides whether members of subgroups count.
                            if (vUsr == vGroupInMem || vUsr.isInGroup( vGroupInMem, pFromGroupRecursively)) {
                                vOk= true;
                                break;
                            }
                        }
                    }

                    if (vOk) {
                        fNext= new UserOdb( UserOdbMgr.this, vUsr);
                        break;
                    }
                }
                // When vIt is exhausted without a match, fNext stays null and iteration ends.
                return fNext != null;
            }
        };
    }

    /**
     * Unlike iterateUsers, a filter group is not counted as a member of itself.
     */
    @Override
    public synchronized int countUsers( final IUser.EUserType pType, String[] pFromGroups, boolean pFromGroupRecursively)
    {
        // Same filtering as iterateUsers, but the loop runs immediately under the lock and only
        // counts.
        if (fUsers == null) init();
        final GroupInMem[] vGroups= listGroups( pFromGroups, false);
        final Iterator<UsrInMem> vIt= fUsers.values().iterator();
        int vResult= 0;

        while (vIt.hasNext()) {
            UsrInMem vUsr= vIt.next();
            boolean vOk= true;
            if (pType != null && pType != vUsr.getUserType()) {
                vOk= false;
            }
            if (vOk && vGroups != null) {
                vOk= false;
                for (GroupInMem vGroupInMem : vGroups) {
                    // Only membership counts here; the filter group itself is never matched.
                    if (vUsr.isInGroup( vGroupInMem, pFromGroupRecursively)) {
                        vOk= true;
                        break;
                    }
                }
            }
            if (vOk) vResult++ ;
        }
        return vResult;
    }

    protected GroupInMem[] listGroups( String[] pFromGroups, boolean pMergeParentGroups)
    {
        // A null result means no group restriction; callers then accept every entry of the right
        // type.
        if (pFromGroups == null || pFromGroups.length == 0) return null;
        if (pMergeParentGroups) {
            // Merged mode returns each named group plus all of its ancestors, with duplicates
            // removed by account; the extra capacity leaves room for the ancestors.
            Map<String, GroupInMem> vListGroups= new HashMap<>( pFromGroups.length + 10);
            for (String vAccount : pFromGroups) {
                UsrInMem vUsr= fUsers.get( vAccount);
                if (vUsr != null && vUsr.getUserType() == IUser.EUserType.group)
                    ((GroupInMem)vUsr).appendFlatGroups( vListGroups);
            }
            return vListGroups.values().toArray( new GroupInMem[vListGroups.size()]);
        } else {
            // Unmerged mode keeps the input order and length, one slot per requested name.
            GroupInMem vGroups[]= new GroupInMem[pFromGroups.length];
            for (int i= 0; i < vGroups.length; i++ ) {
                UsrInMem vUsr= fUsers.get( pFromGroups[i]);
                if (vUsr != null && vUsr.getUserType() == IUser.EUserType.group)
                    vGroups[i]= (GroupInMem)vUsr;
            }
            return vGroups;
        }
    }

    @Override
    public synchronized boolean updateUser( String pAccount, Map<String, Object> pProperties)
    {
        if (fUsers == null) init();
        // The public path passes pFromInit false, so read-only records are refused and the
        // read-only and hidden properties are ignored.
        return updateUser( pAccount, pProperties, false);
    }

    protected boolean updateUser( String pAccount, Map<String, Object> pProperties, boolean pFromInit)
    {
        // Both fUsers and fNickNames are changed below without any other guard.
        assert (Thread.holdsLock( this)); // l'appelant possède le "lock" de cet UserOdbMgr !

        // An account name that is already another entry's nickname is refused before any database
        // work begins.
        UsrInMem vUsr= fNickNames.get( pAccount);
        if (vUsr != null && !vUsr.getAccount().equals( pAccount)) throw LogMgr.wrapMessage( new IUsersUpdater.NickConflictException( pAccount), "Account %s already exist as a nickName for %s.", pAccount, vUsr.getAccount());
        boolean vCreated= false;

        IDatabase vDb= fDbDriver.getThreadLocalDatabase();
        // Read here because nested group creation further down depends on it.
        Boolean vCreateGroupIfNone= (Boolean)pProperties.get( CREATE_GROUP_IF_NONE);
        // All record changes run in one transaction; any Throwable inside the try rolls back and
        // is rethrown wrapped in a TunneledException.
        vDb.begin();
        try {
            vUsr= fUsers.get( pAccount);
            IRecordStruct<IValue<?>> vRecord= null;
            ValueUserGroupAbstract<?> vValue= null;
            String vUserType= (String)pProperties.get( IUser.PROP_userType);

            if (vUsr != null) {
                // Existing entry: the record is loaded by the identity kept in memory rather than
                // searched by account.
                vRecord= (IRecordStruct<IValue<?>>)vDb.load( vUsr.fRid);
                vValue= (ValueUserGroupAbstract<?>)vRecord.getValue();
                // Read-only records can only be changed during init.
                if (!pFromInit && vValue.isReadOnly()) throw new ScException( "User '" + pAccount + "' is readOnly.");

                if (vUserType != null) {
                    // For a user becoming a group, a ValueGroup replaces the value on the same
                    // record, and a fresh GroupInMem replaces the in-memory object, so the
                    // user-specific properties below are skipped.
                    if (vUsr.getUserType() == IUser.EUserType.user && vUserType.equals( IUser.EUserType.group.toString())) {
                        vValue= new ValueGroup( pAccount, vRecord);
                        vUsr= new GroupInMem();
                        vUsr.fAccount= pAccount;
                        vRecord.setValue( vValue);
                    } else
                        if (vUsr.getUserType() == IUser.EUserType.group && !vUserType.equals( IUser.EUserType.group.toString())) {
                            // A group can become a user only while no record links to it as a
                            // member through the REVLINKS_USER_ISMEMBER reverse links.
                            ValueRevLinksMUBsp<?> vRevLinks= (ValueRevLinksMUBsp<?>)vRecord.getRevLinks( UserOdbTypes.REVLINKS_USER_ISMEMBER);
                            if (vRevLinks != null && vRevLinks.hasAtLeastOneRevLink()) {
                                throw LogMgr.wrapMessage( new IUsersUpdater.UserGroupSwitchException(), "'%s' is already a group with members. It can not be switched to a user.", pAccount);
                            }
                            vValue= new ValueUser( pAccount, vRecord);
                            vUsr= new UsrInMem(); // une repasse d'un groupe en utilisateur, c'est un peu plus complexe !
                            vUsr.fAccount= pAccount;
                            vRecord.setValue( vValue);
                        }
                }
            } else {
                // New account: a record is created in the "users" cluster. The type is group only
                // when userType equals the group name, and user otherwise, including when it is
                // absent.
                vCreated= true;
                vRecord= vDb.newRecord( "users");
                if (vUserType != null && vUserType.equals( IUser.EUserType.group.toString())) {
                    vValue= new ValueGroup( pAccount, vRecord);
                    vUsr= new GroupInMem();
                    vUsr.fAccount= pAccount;
                } else {
                    vValue= new ValueUser( pAccount, vRecord);
                    vUsr= new UsrInMem();
                    vUsr.fAccount= pAccount;
                }
                vRecord.setValue( vValue);
            }

            // mise a jour des infos concernant les users et ceux concernant les groupes
            if (vUsr.getUserType() == IUser.EUserType.user) {
                // Each property is applied only when its key is present, so a partial map leaves
                // the other stored fields untouched.
                ValueUser vValueUser= (ValueUser)vValue;
                if (pProperties.containsKey( IUser.PROP_lastName)) {
                    vValueUser.setLastName( pProperties.get( IUser.PROP_lastName).toString());
                }
                if (pProperties.containsKey( IUser.PROP_firstName)) {
                    vValueUser.setFirstName( pProperties.get( IUser.PROP_firstName).toString());
                }
                // Changing the auth code makes the current method delete its data and drops the
                // cached data. The new method, or the first registered one if the code is unknown,
                // then builds fresh data from pProperties.
                if (pProperties.containsKey( "authMethod")) {
                    String vAuthCode= (String)pProperties.get( "authMethod");
                    IAuthMethod vCurrent= getAuthMethod( vValueUser.getAuthMethod(), false);
                    if (vCurrent != null && !vCurrent.getAuthCode().equals( vAuthCode)) {
                        vCurrent.deleteDatas( vValueUser);
                        vUsr.fAuthMethodDatas= null; // les données de l'ancienne méthode ne sont plus valables
                    }
                    IAuthMethod vNewMethod= getAuthMethod( vAuthCode, true);
                    vValueUser.setAuthMethod( vNewMethod.getAuthCode());
                    vUsr.fAuthMethodDatas= vNewMethod.updateDatas( vValueUser, pProperties, vUsr.fAuthMethodDatas);
                } else {
                    // Without an explicit code, the user's current method may still update its
                    // data from pProperties, for example a new secret.
                    IAuthMethod vCurrent= getAuthMethod( vValueUser.getAuthMethod(), false); // si pas de code imposé dans les popriétés, on update
                    // avec collui du user
                    if (vCurrent != null) {
                        vUsr.fAuthMethodDatas= vCurrent.updateDatas( vValueUser, pProperties, vUsr.fAuthMethodDatas);
                    }
                }

                if (pProperties.containsKey( IUser.PROP_email)) {
                    vValueUser.setEmail( pProperties.get( IUser.PROP_email).toString());
                }
                if (pProperties.containsKey( IUser.PROP_isSuperAdmin)) {
                    // Flags go through Options.isTrue, so the stored value is a plain boolean
                    // whatever form the property had.
                    vValueUser.setSuperAdmin( Options.isTrue( pProperties.get( IUser.PROP_isSuperAdmin)));
                }
            } else { // group
                ValueGroup vValueGroup= (ValueGroup)vValue;
                if (pProperties.containsKey( IUser.PROP_groupName))
                    vValueGroup.setName( pProperties.get( IUser.PROP_groupName).toString());
                if (pProperties.containsKey( IUser.PROP_email))
                    vValueGroup.setEmail( pProperties.get( IUser.PROP_email).toString());
            }

            // nickNames, categ, disabledInfos
            if (pProperties.containsKey( IUser.PROP_nickNames)) {
                @SuppressWarnings("unchecked")
                List<String> vList= (List<String>)pProperties.get( IUser.PROP_nickNames);
                // A null or empty list clears every nickname.
                if (vList == null || vList.size() == 0) {
                    vValue.setNickNames( null);
                } else {
                    String[] vNicks= new String[vList.size()];
                    int vNickCount= 0; // peut-être qu'un "alias" passé en paramètreest vide !
                    for (int i= 0; i < vNicks.length; i++ ) {
                        // Entries are trimmed; empty ones and ones equal to the account are
                        // dropped. Example: account "alice" with [" bob ", "", "alice"] keeps only
                        // "bob", and the array is cut down to length 1.
                        String vNick= vList.get( i).trim();
                        if (vNick.length() != 0 && !vNick.equals( pAccount)) {
                            UsrInMem vOther= fUsers.get( vNick);
                            // A nickname may not equal any account, nor another entry's nickname;
                            // reusing this entry's own nickname is allowed.
                            if (vOther != null) throw LogMgr.wrapMessage( new IUsersUpdater.NickConflictException( vNick), "Nick name %s already used.", vNick);
                            vOther= fNickNames.get( vNick); // puis par nickName
                            if (vOther != null && !vOther.getAccount().equals( vUsr.getAccount())) throw LogMgr.wrapMessage( new IUsersUpdater.NickConflictException( vNick), "Nick name %s already used by %s.", vNick, vOther.getAccount());
                            vNicks[vNickCount++ ]= vNick;
                        }
                    }
                    if (vNickCount == 0) {
                        vValue.setNickNames( null); // null est plus petit
                    } else {
                        if (vNickCount < vNicks.length) {
                            vNicks= Arrays.copyOf( vNicks, vNickCount);
                        }
                        vValue.setNickNames( vNicks);
                    }
                }
            }

            if (pProperties.containsKey( IUser.PROP_categ)) {
                vValue.setCateg( Objects.toString( pProperties.get( IUser.PROP_categ), null)); // surtout pas de "null"
            }

            if (pProperties.containsKey( IUser.PROP_isDisabled)) {
                vValue.setDisabled( Options.isTrue( pProperties.get( IUser.PROP_isDisabled)));
            }

            if (pProperties.containsKey( IUser.PROP_disabledEndDt)) {
                // Converted to a long by ObjectConverter, whatever type the property value has.
                vValue.setDisabledEndDt( ObjectConverter.getLong( pProperties.get( IUser.PROP_disabledEndDt)));
            }

            // isAnonymous géré dans init
            if (pFromInit && pProperties.containsKey( IUser.PROP_isReadOnly)) {
                vValue.setReadOnly( Options.isTrue( pProperties.get( IUser.PROP_isReadOnly)));
            }
            if (pFromInit && pProperties.containsKey( IUser.PROP_isHidden)) {
                vValue.setHidden( Options.isTrue( pProperties.get( IUser.PROP_isHidden)));
            }

            // les groups auquels l'utilisateur appartient
            if (pProperties.containsKey( IUserGroupable.PROP_groups)) {
                @SuppressWarnings("unchecked")
                List<String> vList= (List<String>)pProperties.get( IUserGroupable.PROP_groups);
                // The stored list replaces the previous group list completely, in the given order.
                UsrInMem vListUsr[]= new UsrInMem[vList.size()];
                for (int i= 0; i < vListUsr.length; i++ ) {
                    String vGroupAccount= vList.get( i);
                    UsrInMem vGrp= fUsers.get( vGroupAccount);
                    if (vGrp == null) {
                        // Missing groups are created only when CREATE_GROUP_IF_NONE is true, which
                        // init sets for default and forced users; otherwise an unknown group
                        // throws.
                        if (vCreateGroupIfNone != null && vCreateGroupIfNone) {
                            Map<String, Object> vProps= new HashMap<>();
                            vProps.put( IUser.PROP_userType, IUser.EUserType.group.toString());
                            updateUser( vGroupAccount, vProps, pFromInit);
                            // le groupe créé est validé avant de poursuivre
                            vDb.commit();
                            vDb.begin();
                            vGrp= fUsers.get( vGroupAccount);
                        } else throw LogMgr.newException( "Group '%s' is unknown.", vGroupAccount);
                    }
                    // A user account named in a group list is rejected, since only groups can be
                    // parents.
                    if (!(vGrp instanceof GroupInMem)) {
                        throw LogMgr.newException( "'%s' is not a goup but is declared in the '%s' group list", vGroupAccount, pAccount);
                    }
                    vListUsr[i]= vGrp;
                    // vérification de l'absence de cycle entre les groupes
                    if (!vCreated && vUsr instanceof GroupInMem) {
                        if (vGrp == vUsr) throw LogMgr.newException( "Le groupe %1$s ne peut appartenir \u00e0 lui-m\u00eame (cycle infini).", pAccount);
                        ((GroupInMem)vGrp).checkCycle( (GroupInMem)vUsr, (GroupInMem)vGrp); // exception si cycle
                    }
                }
                vValue.setGroups( vListUsr);
            }

            if (pProperties.containsKey( IUserRolable.PROP_grantedRoles)) {
                @SuppressWarnings("unchecked")
                List<String> vList= (List<String>)pProperties.get( IUserRolable.PROP_grantedRoles);
                // Granted and refused roles are each replaced as a whole by the given lists.
                String[] vRoles= vList.toArray( new String[vList.size()]);
                vValue.setGrantedRoles( vRoles);
            }
            if (pProperties.containsKey( IUserRolable.PROP_refusedRoles)) {
                @SuppressWarnings("unchecked")
                List<String> vList= (List<String>)pProperties.get( IUserRolable.PROP_refusedRoles);
                String[] vRoles= vList.toArray( new String[vList.size()]);
                vValue.setRefusedRoles( vRoles);
            }
            // The touch stamp is updated just before the save, so each save refreshes it.
            vValue.getStamp().updateTouchStamp();
            vDb.save( vRecord);

            // Kept before initUsr overwrites fNickNames, for the nickname map update below.
            String[] vOldNickNames= vUsr.fNickNames;
            // initUsr rebuilds the rid, groups, roles and nicknames from the saved value and keeps
            // the cached auth data.
            initUsr( vUsr, vValue, vUsr.fAuthMethodDatas); // on conserve les données d'auth en mémoire
            // put also replaces the previous object when the type switched between user and group.
            fUsers.put( pAccount, vUsr);
            { // mise a jour des nick names
                String[] vNewNickNames= vUsr.fNickNames;
                // Example: old [a, b] and new [b, c]. The copy of the new array becomes [null, c]
                // once b is matched, a is removed from the map, and c is added; b keeps its
                // mapping.
                if (vOldNickNames != null) {
                    if (vNewNickNames != null) {
                        vNewNickNames= vNewNickNames.clone();
                        outerFor: for (String vOldNick : vOldNickNames) {
                            for (int vNewIndex= 0; vNewIndex < vNewNickNames.length; vNewIndex++ ) {
                                if (vOldNick.equals( vNewNickNames[vNewIndex])) {
                                    vNewNickNames[vNewIndex]= null; // déjà connu
                                    continue outerFor;
                                }
                            }
                            fNickNames.remove( vOldNick); // a priori jamais le pAccount...
                        }
                        for (String vNewNick : vNewNickNames) {
                            if (vNewNick != null) {
                                fNickNames.put( vNewNick, vUsr);
                            }
                        }
                    } else {
                        for (String vNick : vOldNickNames) fNickNames.remove( vNick);
                    }
                } else if (vNewNickNames != null) {
                    for (String vNick : vNewNickNames) fNickNames.put( vNick, vUsr);
                }
            }

            // When the thread's current user is the account just changed, its UserOdb view is
            // reset to the new in-memory entry and value.
            IUser vCurrentUser= ThreadUser.getUser();
            if (vCurrentUser != null && vCurrentUser.getAccount().equals( pAccount)) {
                UserOdb vOdbUser= vCurrentUser.getAdapted( UserOdb.class);
                if (vOdbUser != null) vOdbUser.resetAfterChange( vUsr, vValue);
            }
        } catch (Throwable e) {
            vDb.rollback();
            throw TunneledException.wrap( e);
        }
        // The commit runs only when the try completes without a Throwable.
        vDb.commit();

        // True when the account already existed, false when it was created; createUser relies on
        // this.
        return !vCreated;
    }

    @Override
    public synchronized boolean createUser( String pAccount, Map<String, Object> pProperties)
    {
        if (fUsers == null) init();
        // Creation is refused for an existing account or an existing nickname; updateUser returns
        // false for a new record, so the negation yields true.
        UsrInMem vUsr= fUsers.get( pAccount);
        if (vUsr != null) return false;

        vUsr= fNickNames.get( pAccount);
        if (vUsr != null) return false;

        return !updateUser( pAccount, pProperties, false);
    }

    @Override
    public synchronized boolean deleteUser( String pAccount)
    {
        if (fUsers == null) init();
        UsrInMem vUser= fUsers.get( pAccount);

        if (vUser != null) {
            IDatabase vDb= fDbDriver.getThreadLocalDatabase();
            try {
                // The hook is registered only around this delete: onTrigger refreshes the
                // in-memory entry of any record updated during it, and the finally clause always
                // removes it.
                vDb.registerHook( this);
                vDb.begin();
                try {
                    vDb.delete( (ORecordInternal<?>)vDb.load( vUser.fRid));
                } catch (Throwable e) {
                    vDb.rollback();
                    throw TunneledException.wrap( e);
                }
                vDb.commit();
                // The maps change only after a successful commit; a failed delete leaves them as
                // they were.
                fUsers.remove( pAccount);
                if (vUser.fNickNames != null) for (String vNick : vUser.fNickNames) fNickNames.remove( vNick);
            } finally {
                vDb.unregisterHook( this);
            }
        }
        return false;
    }

    public synchronized void setAnonymousUser( String pAccount)
    {
        // Only the storage property is written; init reads it back into fAnonymousUserAccount.
        fDbDriver.getStorage().setProperty( "anonymousAccount", pAccount);
    }

    public synchronized void reload()
    {
        // Both maps are rebuilt from the cluster. Each old entry's cached auth data is carried
        // over by account, while default, forced and anonymous handling are not repeated.
        IDatabase vDb= fDbDriver.getThreadLocalDatabase();
        // fNickNames is rebuilt here.
        NavigableMap<String, UsrInMem> vOldUsers= fUsers;
        fUsers= new TreeMap<>();
        fNickNames= new HashMap<>();
        ORecordIteratorCluster<IRecordStruct<ValueUserGroupAbstract<?>>> vItUsers= vDb.browseCluster( "users");
        // Auth data is taken from the previous entries.
        loadUsers( vItUsers, vOldUsers);
    }

    protected void init()
    {
        assert (Thread.holdsLock( this));
        // Repeated calls return at once while fUsers is set, which makes the lazy calls in every
        // public method cheap.
        if (fUsers != null) return;
        IDatabase vDb= fDbDriver.getThreadLocalDatabase();
        fUsers= new TreeMap<>();
        fNickNames= new HashMap<>();

        boolean vNewDb= false;
        // A negative cluster id means the "users" cluster does not exist yet, which marks a new
        // database.
        if (vDb.getClusterIdByName( "users") < 0) { // nouvelle database
            vDb.addCluster( "users", OStorage.CLUSTER_TYPE.PHYSICAL);
            vNewDb= true;
        } else { // db exitante...
            ORecordIteratorCluster<IRecordStruct<ValueUserGroupAbstract<?>>> vItUsers= vDb.browseCluster( "users");
            loadUsers( vItUsers, null);
        }

        // les utilisateurs par défaut ne sont créés qu'avec une nouvelle base
        if (vNewDb && fDefaultUsers != null) {
            for (Map<String, Object> vProps : fDefaultUsers) {
                vProps.put( CREATE_GROUP_IF_NONE, Boolean.TRUE); // on crée les groupes dont les users ont besoin
                String vAccount= (String)vProps.get( IUser.PROP_account);
                updateUser( vAccount, vProps, true);

                // The property is stored at once and then read back after both loops, so an
                // isAnonymous flag in either list decides fAnonymousUserAccount.
                if (Options.isTrue( vProps.get( IUser.PROP_isAnonymous))) setAnonymousUser( vAccount);
            }
        }

        if (fForcedUsers != null) {
            for (Map<String, Object> vProps : fForcedUsers) {
                vProps.put( CREATE_GROUP_IF_NONE, Boolean.TRUE); // on crée les groupes dont les users ont besoin
                String vAccount= (String)vProps.get( IUser.PROP_account);
                updateUser( vAccount, vProps, true);

                if (Options.isTrue( vProps.get( IUser.PROP_isAnonymous))) setAnonymousUser( vAccount);
            }
        }

        fAnonymousUserAccount= (String)fDbDriver.getStorage().getProperty( "anonymousAccount");
        // An anonymous account named in storage but absent is created as a minimal user from an
        // empty map, with pFromInit true.
        if (fAnonymousUserAccount != null) {
            UsrInMem vUser= fUsers.get( fAnonymousUserAccount);
            if (vUser == null) {
                // on créé un user anonyme minimal
                updateUser( fAnonymousUserAccount, Collections.<String, Object> emptyMap(), true);
            }
        }
    }

    /**
     * Charge en mémoire les utilisateurs et groupes parcourus par pIterator.
     */
    protected void loadUsers( ORecordIteratorCluster<IRecordStruct<ValueUserGroupAbstract<?>>> pIterator, Map<String, UsrInMem> pPreviousUsers)
    {
        // Records may match entries already created as placeholder groups by initUsr; those
        // objects are reused, so existing group references stay valid.
        for (IRecordStruct<ValueUserGroupAbstract<?>> vRecord : pIterator) {
            try {
                ValueUserGroupAbstract<?> vValue= vRecord.getValue();
                UsrInMem vUser= fUsers.get( vValue.getAccount());
                if (vUser == null) {
                    // The struct of the value decides between group and user objects for accounts
                    // not seen before.
                    vUser= (vValue.getStruct() == UserOdbTypes.GROUP) ? new GroupInMem() : new UsrInMem();
                    vUser.fAccount= vValue.getAccount();
                    fUsers.put( vUser.fAccount, vUser);
                }
                UsrInMem vPrevious= pPreviousUsers != null ? pPreviousUsers.get( vUser.fAccount) : null;
                initUsr( vUser, vValue, vPrevious != null ? vPrevious.fAuthMethodDatas : null);
                if (vUser.fNickNames != null) for (String vNick : vUser.fNickNames) fNickNames.put( vNick, vUser);
            } catch (Exception e) {
                // A failing record is logged with its identity and skipped, and loading continues
                // with the next one.
                LogMgr.publishException( e, "Loading user record failed : %s", vRecord.getIdentity());
            }
        }
    }

    /**
     * Met à jour pUser à partir de pValue. Les groupes référencés mais inconnus sont créés en mémoire.
     */
    protected void initUsr( UsrInMem pUser, ValueUserGroupAbstract<?> pValue, Object pAuthMethodDatas)
    {
        // Every field is overwritten on each call, so calling again after a save or update fully
        // refreshes the entry.
        pUser.fRid= pValue.getOwnerRecord().getIdentity();
        pUser.fNickNames= pValue.getNickNames();
        pUser.fGroups= null;
        String[] vGroups= pValue.getGroups();
        if (vGroups != null) {
            pUser.fGroups= new GroupInMem[vGroups.length];
            for (int i= 0; i < vGroups.length; i++ ) {
                UsrInMem vGroup= fUsers.get( vGroups[i]);
                // An unknown group account gets a placeholder entry that loadUsers fills in when
                // the group's own record is read.
                if (vGroup == null) {
                    vGroup= new GroupInMem();
                    vGroup.fAccount= vGroups[i];
                    fUsers.put( vGroup.fAccount, vGroup);
                }
                if (vGroup instanceof GroupInMem) { // une entrée qui n'est pas un groupe reste null
                    pUser.fGroups[i]= (GroupInMem)vGroup;
                }
            }
        }
        pUser.fGrantedRoles= pValue.getGrantedRoles();
        pUser.fRefusedRoles= pValue.getRefusedRoles();
        pUser.fAuthMethodDatas= pAuthMethodDatas;
    }

    public void addRenameUserVisitor( Class<? extends UsersRenaming.RenameUserVisitor> pVisitor)
    {
        // Checked at runtime because an unchecked Class value can still reach this method.
        if (UsersRenaming.RenameUserVisitor.class.isAssignableFrom( pVisitor)) {
            if (fRenameUserVisitor == null) fRenameUserVisitor= new ArrayList<>();
            fRenameUserVisitor.add( pVisitor);
        } else throw new ScException( pVisitor + "do not extends " + UsersRenaming.RenameUserVisitor.class);
    }

    @Override
    public RESULT onTrigger( TYPE pType, ORecord<?> pRecord)
    {
        assert Thread.holdsLock( this);
        // Only after-update events refresh memory; the record itself is never changed by this
        // hook.
        if (pType != TYPE.AFTER_UPDATE) return RESULT.RECORD_NOT_CHANGED;

        if (pRecord instanceof IRecordStruct<?> && (((IRecordStruct<?>)pRecord).getValue() instanceof ValueUserGroupAbstract<?>)) {
            ValueUserGroupAbstract<?> vUserValue= (ValueUserGroupAbstract<?>)((IRecordStruct<?>)pRecord).getValue();
            UsrInMem vUsr= fUsers.get( vUserValue.getAccount());
            // The entry is rebuilt from the updated value while keeping its cached auth data.
            initUsr( vUsr, vUserValue, vUsr.fAuthMethodDatas);
        }
        return RESULT.RECORD_NOT_CHANGED;
    }

    @Override
    public void onUnregister()
    {
    }

    @Override
    public DISTRIBUTED_EXECUTION_MODE getDistributedExecutionMode()
    {
        // Hook execution mode for distributed storage, handed to OrientDB.
        return DISTRIBUTED_EXECUTION_MODE.TARGET_NODE;
    }

    /**
     * Must follow the addAuthMethod calls: the internal method is added only when the list is
     * still empty at this point.
     */
    public synchronized void endInit() throws Exception
    {
        // authMethod interne par défaut
        if (fAuthMethods.size() == 0) fAuthMethods.add( new AuthMethodIntern( ""));

    }
    public synchronized void setDbDriver( IDbDriver pDbDriver)
    {
        // Once the users are loaded, the driver can no longer be replaced.
        if (fUsers != null) throw new ScException( "UserMgr already started.");
        fDbDriver= pDbDriver;
    }
}
