package eu.velvevo.wsp.module.roleshook;

import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.src.feature.roles.IUserRolesHook;

import eu.velvevo.wsp.objecttype.IObjectType;

/**
 * Stand-in for the workspace engine: the module of a type that holds its roles hook.
 */
public class ModuleRolesHook implements IHModule {

  protected final IObjectType.IObjectTypeInternal fType;
  protected final String fCodeModule;
  protected IUserRolesHook fHook;

  public ModuleRolesHook(IObjectType.IObjectTypeInternal pType, String pCodeModule) {
    fType = pType;
    fCodeModule = pCodeModule;
  }

  @Override
  public String hGetCodeModule() {
    return fCodeModule;
  }

  public IUserRolesHook getHook() {
    return fHook;
  }

}
