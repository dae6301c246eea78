/*
 * Builds a roles-hook module from the root element of its XML description. The module already
 * registered under the root's code attribute is reused when it is a ModuleRolesHook; otherwise a
 * new one is created. The same element is then passed to a hook loader, and the object that loader
 * produces becomes the module's hook.
 */
package eu.velvevo.wsp.module.roleshook;

import com.velvevo.m.bdp.module.HModuleLoader;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.src.feature.roles.IUserRolesHook;
import com.velvevo.src.feature.roles.SimpleRolesHook;

import eu.velvevo.commons.util.xml.IObjectLoader;

import org.xml.sax.Attributes;

public class ModuleRolesHookLoader extends HModuleLoader {

  protected ModuleRolesHook fModule;

  @Override
  public IHModule getLoadedObject() {
    return fModule;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {

      String vCodeModule = pAttributes.getValue("code");
      IHModule vModule = fType.getModule(vCodeModule);
      if (vModule instanceof ModuleRolesHook) {
        fModule = (ModuleRolesHook) vModule;
      } else {
        fModule = new ModuleRolesHook(fType, vCodeModule);
      }

      String vHookType = pAttributes.getValue("hookType");
      // Without a hookType attribute, the SimpleRolesHook loader is used. With one, the named
      // class is instantiated by reflection and must implement IObjectLoader, or the cast throws.
      @SuppressWarnings({ "unchecked", "rawtypes" })
      IObjectLoader<IUserRolesHook> vLoader = (vHookType != null) ? (IObjectLoader) Class.forName(vHookType).newInstance()
          : new SimpleRolesHook.Loader();
      vLoader.setContext(fContext);
      vLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
      fModule.fHook = vLoader.getLoadedObject();

    }
    return true;
  }

}
