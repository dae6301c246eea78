package com.velvevo.src.feature.roles;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IObjectLoader;

import org.xml.sax.Attributes;

/**
 * Le hook de rôles par défaut : il laisse les rôles tels qu'ils sont calculés.
 */
public class SimpleRolesHook implements IUserRolesHook {

  /**
   * Crée le hook sur l'élément qui le déclare.
   */
  public static class Loader extends FragmentSaxHandlerBase implements IObjectLoader<IUserRolesHook> {

    protected SimpleRolesHook fHook;

    @Override
    public IUserRolesHook getLoadedObject() {
      return fHook;
    }

    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      // A hook is created only for the root element; until then, getLoadedObject returns null.
      if(isRootElt())
        fHook = new SimpleRolesHook();
      return isRootElt();
    }

  }

}
