package eu.velvevo.commons.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registre des permissions, par code.
 */
public class PermissionMgr {

  /**
   * One registry instance shared by the whole process.
   */
  public static final PermissionMgr GLOBAL = new PermissionMgr();

  protected static class Permission implements IPermission {
    protected final String fCode;
    protected final IPermission fParent;

    protected Permission(String pCode, IPermission pParent) {
      fCode = pCode;
      fParent = pParent;
    }

    @Override
    public String getCode() {
      return fCode;
    }

    @Override
    public IPermission getParent() {
      return fParent;
    }

    @Override
    public String toString() {
      return fCode;
    }
  }

  /**
   * A concurrent map, so getOrCreate can run on several threads without creating two permissions
   * for one code.
   */
  protected Map<String, IPermission> fPermissions = new ConcurrentHashMap<>();

  /**
   * @param pApplyOn le type d'objet sur lequel s'applique la permission (cf. IUser.PERM_APPLY_ON).
   * @return la permission de ce code, créée au premier appel.
   */
  public IPermission getOrCreate(String pCode, IPermission pParent, String pApplyOn) {
    // Only the first call for a code creates the permission. Later calls return that same
    // instance, and their pParent is not applied.
    return fPermissions.computeIfAbsent(pCode, k -> new Permission(pCode, pParent));
  }

}
