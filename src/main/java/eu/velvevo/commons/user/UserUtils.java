package eu.velvevo.commons.user;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.util.collector.IDatasCollector;
import eu.velvevo.commons.util.lang.ScException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class UserUtils {


  /**
   * Les propriétés de base d'un user
   */
  public static String[] USERPROPS_DEFAULT = { IUser.PROP_account, IUser.PROP_userType, IUser.PROP_nickNames, IUser.PROP_lastName, IUser.PROP_firstName, IUser.PROP_groupName, IUser.PROP_categ, IUser.PROP_email, "authMethod", IUser.PROP_isAnonymous,
      IUser.PROP_isSuperAdmin, IUser.PROP_isDeleted, IUser.PROP_isHidden, IUser.PROP_isReadOnly, IUser.PROP_isDisabled, IUser.PROP_pwdDt, IUserGroupable.PROP_groups, IUserRolable.PROP_grantedRoles, IUserRolable.PROP_refusedRoles,
      IUserRolable.PROP_inheritedRoles };

  /**
   * Propriétés utile pour la mise à jour d'un user.
   */
  public static String[] USERPROPS_UPDATABLE = { IUser.PROP_userType, IUser.PROP_isDisabled, IUser.PROP_nickNames, IUser.PROP_lastName, IUser.PROP_firstName, IUser.PROP_groupName, IUser.PROP_email, "authMethod", IUser.PROP_password,
      IUserGroupable.PROP_groups, IUserRolable.PROP_grantedRoles, IUserRolable.PROP_refusedRoles, };


  /**
   * Permet d'obtenir le user d'après sa nickOrAccount, peu importe son type (user, group)
   * 
   * @param pNickOrAccount la nickOrAccount du user à rechercher.
   * @param pUserMgr le gestionnaire de user.
   * @return le user .
   */
  public static IUser getUserByNickOrAccount(String pNickOrAccount, IUserMgr pUserMgr) {
    // A null nick or account gives null without consulting the manager.
    if (pNickOrAccount == null) return null;
    // A manager that offers nick search is asked by nick first; otherwise the value is used only
    // as an account.
    IUsersSearchByNick vSearchUser = pUserMgr.getAdapted(IUsersSearchByNick.class);
    if (vSearchUser != null) return vSearchUser.getUserByNick(pNickOrAccount, true);
    return pUserMgr.getUser(pNickOrAccount);
  }
  
  /**
   * Obtenir la valeur d'une propriéte pour un user donné.
   * 
   * @param pKey cle de la propriété
   * @param pUser le user.
   * @return la valeur de la propriété.
   */
  public static Object getProperty(String pKey, IUser pUser) {
    if (pUser == null) return null;
    // The collector is built for this single key, so the first data key after startIterate is that
    // key.
    IDatasCollector vCollector = UserProps.newUserPropsCollector(pKey);
    // The adapters may be null; role and group keys then stay unfilled and the result is null.
    fillUserPropsDefault(vCollector, pUser, pUser.getAdapted(IUserRolable.class), pUser.getAdapted(IUserGroupable.class));
    vCollector.startIterate();
    return vCollector.getData(vCollector.nextDataKey());    
  }
  
  /**
   * Permet d'obtenir le timestamp de validation d'un utilisateur
   */
  public static Long getAuthStamp(IUser pUser) {
    // The authentication stamp wins; the password date is the fallback, and null comes back when
    // neither is set. A stored value that is not a Long throws ClassCastException.
    Long vStamp = (Long) pUser.getExtendedProperty(IUser.PROP_authStamp);
    if (vStamp != null) return vStamp;
    return  (Long) pUser.getExtendedProperty(IUser.PROP_pwdDt);
  
  }
  
  

  /**
   * Retourne le nom complet à afficher pour un utilisateur ou un groupe.<br>
   * Les variables sont remplacées par les valeurs du user.
   * <ul>
   * <li>Un groupe ==> $groupName
   * <li>Un user ==> $firstName + ' ' + $lastName, ou $lastName si pas de firstName, ou $account si pas de lastName.<br>
   * 
   * @return le nom complet à afficher.
   */
  public static String getUserFullName(IUser pUser) {
    String vFullName;
    // Any type other than group is named like a user.
    if (pUser.getUserType() == IUser.EUserType.group) {
      vFullName = pUser.getGroupName();
    } else {
      vFullName = pUser.getFirstName();
      // A first name with a null last name stays alone, e.g. "Ana"; "Ana" and "Diaz" give "Ana
      // Diaz".
      if (vFullName != null && vFullName.length() > 0) {
        if (pUser.getLastName() != null) {
          vFullName = vFullName + ' ' + pUser.getLastName();
        }
      } else {
        vFullName = pUser.getLastName();
      }
    }
    // An empty or null result falls back to the account, e.g. for a user with no names, or a group
    // with no group name.
    return vFullName != null && vFullName.length() > 0 ? vFullName : pUser.getAccount();
  }

  /**
   * Permet d'obtenir la liste de tous les names d'un user. Si le user et de type group une recherche sur les membres de ces groupes est réalisée.
   * 
   * @param pSetToFill le hashSet à compléter ou null.
   * @param pUser le user (de type group ou user).
   * @param pMgr les users manager.
   * @return la liste des names du user.
   */
  public static Set<String> getUserFullNames(Set<String> pSetToFill, IUser pUser, IUserMgr pMgr) {
    if (pSetToFill == null) pSetToFill = new HashSet<String>();
    if (pUser != null) {
      // The group's own name is added as well as its members' names; the set drops duplicates.
      pSetToFill.add(getUserFullName(pUser));
      if (pUser.getUserType() == IUser.EUserType.group) {
        // With no manager, or no browser adapter, only the given user's own name is added.
        IUsersBrowser vBrowser = pMgr != null ? pMgr.getAdapted(IUsersBrowser.class) : null;
        if (vBrowser != null) {
          Iterator<IUser> vIt = vBrowser.listUsers(null, new String[] { pUser.getAccount() }, true);
          while (vIt.hasNext()) {
            pSetToFill.add(UserUtils.getUserFullName(vIt.next()));
          }
        }
      }
    }
    return pSetToFill;
  }

  /**
   * Permet d'obtenir la liste de tous les mails d'un user. Si le user et de type group une recherche sur les membres de ces groupes est réalisée.<br>
   * Les user désactivés et supprimés sont écartés de la liste.
   * 
   * @param pSetToFill le hashSet à compléter ou null.
   * @param pUser le user (de type group ou user).
   * @param pMgr les users manager.
   * @return la liste des mails du user.
   */
  public static Set<String> getMails(Set<String> pSetToFill, IUser pUser, IUserMgr pMgr) {
    if (pSetToFill == null) pSetToFill = new HashSet<String>();
    if (pUser != null) {
      String vEmail = pUser.getEmail();
      // The group's own address is kept even if the group is disabled or deleted; only members are
      // filtered.
      if (vEmail != null && vEmail.length() > 0) pSetToFill.add(vEmail);
      if (pUser.getUserType() == IUser.EUserType.group) {
        IUsersBrowser vBrowser = pMgr != null ? pMgr.getAdapted(IUsersBrowser.class) : null;
        if (vBrowser != null) {
          Iterator<IUser> vIt = vBrowser.listUsers(null, new String[] { pUser.getAccount() }, true);
          while (vIt.hasNext()) {
            IUser vUser = vIt.next();
            if (vUser.isDisabled() || vUser.isDeleted()) continue;
            vEmail = vUser.getEmail();
            if (vEmail != null && vEmail.length() > 0) pSetToFill.add(vEmail);
          }
        }
      }
    }
    return pSetToFill;
  }

  /**
   * Remplit les propriétés d'un user par défaut.<br>
   * Utilisé par l'implémentation par défaut de IUser.fillUserProps().<br>
   * Peut être appelée par une nouvelle implémentation de IUser.fillUserProps().
   * 
   * @param pUser : le user courant
   * @param pUserRolable : le user rôle courant
   * @param pUserGroupable : le user groupe courant
   * @param pCollector : le collector
   */
  public static void fillUserPropsDefault(IDatasCollector pCollector, IUser pUser, IUserRolable pUserRolable,
      IUserGroupable pUserGroupable) {

    // Only requested keys not yet filled are visited, so values the caller set beforehand are
    // kept.
    pCollector.startIterate();
    String vPropKey;

    // Keys are compared by identity with the constants, so a key equal in text but a different
    // String instance falls through to getExtendedProperty.
    while ((vPropKey = pCollector.nextUnfilledDataKey()) != null) {/* LOOP propDefaults */
      if (vPropKey == IUser.PROP_account) {
        pCollector.setData(IUser.PROP_account, pUser.getAccount());
      } else if (vPropKey == IUser.PROP_userType) {
        pCollector.setData(IUser.PROP_userType, pUser.getUserType());
      } else if (vPropKey == IUser.PROP_nickNames) {
        pCollector.setData(IUser.PROP_nickNames, pUser.getNickNames());
      } else if (vPropKey == IUser.PROP_nickOrAccount) {
        pCollector.setData(IUser.PROP_nickOrAccount, pUser.getNickOrAccount());
      } else if (vPropKey == IUser.PROP_lastName) {
        pCollector.setData(IUser.PROP_lastName, pUser.getLastName());
      } else if (vPropKey == IUser.PROP_firstName) {
        pCollector.setData(IUser.PROP_firstName, pUser.getFirstName());
      } else if (vPropKey == IUser.PROP_groupName) {
        pCollector.setData(IUser.PROP_groupName, pUser.getGroupName());
      } else if (vPropKey == IUser.PROP_categ) {
        pCollector.setData(IUser.PROP_categ, pUser.getCateg());
      } else if (vPropKey == IUser.PROP_email) {
        pCollector.setData(IUser.PROP_email, pUser.getEmail());
      } else if (vPropKey == IUser.PROP_isAnonymous) {
        // Flags are stored as TRUE or null, never FALSE, so a false flag looks the same as an
        // absent one.
        pCollector.setData(IUser.PROP_isAnonymous, pUser.isAnonymous() ? Boolean.TRUE : null);
      } else if (vPropKey == IUser.PROP_isSuperAdmin) {
        pCollector.setData(IUser.PROP_isSuperAdmin, pUser.isSuperAdmin() ? Boolean.TRUE : null);
      } else if (vPropKey == IUser.PROP_isDisabled) {
        pCollector.setData(IUser.PROP_isDisabled, pUser.isDisabled() ? Boolean.TRUE : null);
      } else if (vPropKey == IUser.PROP_isDeleted) {
        pCollector.setData(IUser.PROP_isDeleted, pUser.isDeleted() ? Boolean.TRUE : null);
      } else if (vPropKey == IUser.PROP_isHidden) {
        pCollector.setData(IUser.PROP_isHidden, pUser.isHidden() ? Boolean.TRUE : null);
      } else if (vPropKey == IUser.PROP_isReadOnly) {
        pCollector.setData(IUser.PROP_isReadOnly, pUser.isReadOnly() ? Boolean.TRUE : null);
      } else if (vPropKey == IUserRolable.PROP_grantedRoles) {
        if (pUserRolable != null) {
          Collection<String> vRoles = pUserRolable.getGrantedRoles();
          // An empty collection becomes null, so it is treated as absent.
          pCollector.setData(IUserRolable.PROP_grantedRoles, vRoles.isEmpty() ? null : vRoles);
        }
      } else if (vPropKey == IUserRolable.PROP_refusedRoles) {
        if (pUserRolable != null) {
          Collection<String> vRoles = pUserRolable.getRefusedRoles();
          pCollector.setData(IUserRolable.PROP_refusedRoles, vRoles.isEmpty() ? null : vRoles);
        }
      } else if (vPropKey == IUserRolable.PROP_inheritedRoles) {
        if (pUserRolable != null) {
          Collection<String> vRoles = pUserRolable.getInheritedRoles();
          pCollector.setData(IUserRolable.PROP_inheritedRoles, vRoles.isEmpty() ? null : vRoles);
        }
      } else if (vPropKey == IUserGroupable.PROP_groups) {
        if (pUserGroupable != null) {
          List<String> vGroups = pUserGroupable.getGroups();
          pCollector.setData(IUserGroupable.PROP_groups, vGroups.isEmpty() ? null : vGroups);
        }
      } else if (vPropKey == IUserGroupable.PROP_flattenedGroups) {
        if (pUserGroupable != null) {
          // Unlike the other collections, this one is stored even when empty.
          pCollector.setData(IUserGroupable.PROP_flattenedGroups, pUserGroupable.getFlattenedGroups());
        }
      } else {
        // Any key not handled above is read from the user's extended properties.
        pCollector.setData(vPropKey, pUser.getExtendedProperty(vPropKey));
      }
    } /* LOOP propDefaults */
  }

  /**
   * Permet d'écrire les propriétés de base d'un user dans un json.
   * 
   * @param pUser le user.
   * @param pSerializer le serializer.
   * @throws Exception si un problème survient pendant la serialization.
   */
  public static void writeBasePropertiesToJson(IUser pUser, IJsonSerializer pSerializer, Object... pOptions) throws Exception {
    String vAccount = pUser.getAccount();
    // The account is always written; the optional fields below are written only when set or true.
    pSerializer.key(IUser.PROP_account).valString(vAccount);

    List<String> vNickNames = pUser.getNickNames();
    if (vNickNames != null && !vNickNames.isEmpty()) {
      pSerializer.key(IUser.PROP_nickNames).startArray();
      for (String vNickName : vNickNames) {
        pSerializer.valString(vNickName);
      }
      pSerializer.endArray();
    }

    // For an unknown type, the account and type are already written when the exception is thrown.
    pSerializer.key(IUser.PROP_userType).valString(pUser.getUserType());
    switch (pUser.getUserType()) {
    case group:
      pSerializer.key(IUser.PROP_groupName).valString(pUser.getGroupName());
      break;
    case user:
      if (pUser.getLastName() != null) {
        pSerializer.key(IUser.PROP_lastName).valString(pUser.getLastName());
      }
      if (pUser.getFirstName() != null) {
        pSerializer.key(IUser.PROP_firstName).valString(pUser.getFirstName());
      }
      if (pUser.isSuperAdmin()) {
        pSerializer.key(IUser.PROP_isSuperAdmin).valBoolean(true);
      }
      if (pUser.isAnonymous()) {
        pSerializer.key(IUser.PROP_isAnonymous).valBoolean(true);
      }
      break;
    default:
      throw new ScException("Type unknown.");
    }
    if (pUser.getCateg() != null) {
      pSerializer.key(IUser.PROP_categ).valString(pUser.getCateg());
    }
    if (pUser.getEmail() != null) {
      pSerializer.key(IUser.PROP_email).valString(pUser.getEmail());
    }

    if (pUser.isDisabled()) {
      pSerializer.key(IUser.PROP_isDisabled).valBoolean(true);
    }
    if (pUser.isDeleted()) {
      pSerializer.key(IUser.PROP_isDeleted).valBoolean(true);
    }

    if (pUser.isHidden()) {
      pSerializer.key(IUser.PROP_isHidden).valBoolean(true);
    }

    if (pUser.isReadOnly()) {
      pSerializer.key(IUser.PROP_isReadOnly).valBoolean(true);
    }
    
  }

  public static void fillUserProps(IUser pUser, IJsonSerializer pJsonWriter, IDatasCollector pCollector) {
    // The user fills the collector first, so its own fillUserProps decides which values exist.
    pUser.fillUserProps(pCollector);
    pJsonWriter.startObject();
    pCollector.startIterate();
    for (String vKey = pCollector.nextDataKey(); vKey != null; vKey = pCollector.nextDataKey()) {
      Object vValue = pCollector.getData(vKey);
      // Null values are skipped, so false flags and empty role or group lists never reach the JSON
      // object.
      if (vValue != null) {
        pJsonWriter.key(vKey).val(vValue);
      }
    }
    pJsonWriter.endObject();
  }

}
