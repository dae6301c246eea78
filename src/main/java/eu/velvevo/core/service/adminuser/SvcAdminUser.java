package eu.velvevo.core.service.adminuser;

import eu.velvevo.commons.user.IUserGroupable;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.UserProps;
import eu.velvevo.commons.user.UserUtils;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.collector.IDatasCollector;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;

import java.util.Arrays;

/**
 * Administration des users du gestionnaire de l'univers (voir {@link SvcAdminUserDialog}).
 */
public class SvcAdminUser extends SvcBase {

  /** Propriétés rendues par défaut pour le user courant : celles d'un user et tous ses groupes. */
  public static final String[] USERPROPS_CURRENTUSER = append(UserUtils.USERPROPS_DEFAULT, IUserGroupable.PROP_flattenedGroups);

  public IUserMgr getUserMgr() {
    return getUniverse().getUserMgr();
  }

  /**
   * @param pFields les propriétés demandées, séparées par des virgules ou des blancs (null : celles
   *          par défaut).
   */
  public IDatasCollector buildDatasCollectorCurrentUser(String pFields) {
    // Same as Display, plus the user's flattened groups.
    return buildDatasCollector(pFields, USERPROPS_CURRENTUSER);
  }

  public IDatasCollector buildDatasCollectorDisplay(String pFields) {
    return buildDatasCollector(pFields, UserUtils.USERPROPS_DEFAULT);
  }

  protected IDatasCollector buildDatasCollector(String pFields, String[] pDefaultFields) {
    // Without a list from pFields the defaults are used. Otherwise each key is replaced by what
    // declareUserPropKey returns, in the caller's order.
    String[] vKeys = ObjectConverter.getStringList(pFields);
    if(vKeys == null)
      return UserProps.newUserPropsCollector(pDefaultFields);
    for(int i = 0; i < vKeys.length; i++)
      vKeys[i] = UserProps.declareUserPropKey(vKeys[i]);
    return UserProps.newUserPropsCollector(vKeys);
  }

  @Override
  public ISvcDialog newDialog() {
    return new SvcAdminUserDialog(this);
  }

  protected static String[] append(String[] pKeys, String pKey) {
    // copyOf leaves pKeys untouched; for example {"a","b"} plus "c" gives {"a","b","c"}.
    String[] vResult = Arrays.copyOf(pKeys, pKeys.length + 1);
    vResult[pKeys.length] = pKey;
    return vResult;
  }

}
