/*
 * Builds a UserOdbMgr from an XML configuration through SAX callbacks. The root element reuses the
 * manager to override when it is a UserOdbMgr, or else creates a new one. If the root names a
 * database driver service, initialization is deferred to a "beforeStartServices" listener, which
 * sets the driver, calls initUserMgr and then reloads the manager on each "odb.compress" event.
 * The defaultUser and forcedUser child elements turn their attributes into property maps,
 * authMethod hands parsing to a sub-loader, and usersRenaming registers a visitor class. endInit
 * runs when the root element closes.
 */
package eu.velvevo.userodb;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserGroupable;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.IUserRolable;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.commons.util.xml.IObjectLoader;
import eu.velvevo.core.universe.IUnivEventListener;
import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.core.universe.UserMgrLoaderBase;
import eu.velvevo.orient.service.odbdriver.ISvcDbDriver;
import eu.velvevo.userodb.authmethod.IAuthMethod;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

public class UserOdbMgrLoader extends UserMgrLoaderBase {

  /**
   * Splits list attributes on runs of whitespace: "admin  editor" gives [admin, editor]. A limit
   * of 0 drops trailing empty strings.
   */
  protected Pattern sSplitList = Pattern.compile("\\s+"); 
  protected UserOdbMgr fCurrentUserMgr = null;
  
  @Override
  public IUserMgr getLoadedObject() {
    return fCurrentUserMgr;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception{
    // Chargement de l'element root
    if(isRootElt() ) {
      // On reprend l'usermgr a surcharger ou on en cree un nouveau, et on y charge tout (le processus de chargment l'activera)
      IUserMgr vUserMgr = fUserMgrToOverride;
      // Anything that is not a UserOdbMgr, null included, is replaced by a new manager.
      if(vUserMgr == null || !(vUserMgr instanceof UserOdbMgr)) {
        fCurrentUserMgr = new UserOdbMgr(fUniverse);
      } else {
        fCurrentUserMgr = (UserOdbMgr) vUserMgr;
      }
      // On prepare sont activation : On recherche le service qui gere la base de donnée
      String vDriverCode = pAttributes.getValue("svcDbDriver");
      // Without the svcDbDriver attribute no listener is registered, so this loader neither sets a
      // driver nor calls initUserMgr.
      if(vDriverCode != null) {
        // Copied into a local variable so that the anonymous listener captures this manager
        // instead of reading the field later.
        UserOdbMgr vUserOdbMgr = fCurrentUserMgr;
        fUniverse.addUniverseEventListener("beforeStartServices", new IUnivEventListener() {
          
          @Override
          public void onUniverseEvent(String pCodeEvent, Object pFrom, IUniverse pUniverse, Object... pOptions) {
            // The driver must be set before initUserMgr, and the compress listener is added only
            // after initialization returns without an exception. Checked exceptions are wrapped
            // because the listener method cannot throw them.
            try {
              // On configure l'usermgrOrient avec le driver de la base de donnée
              vUserOdbMgr.setDbDriver(((ISvcDbDriver)pUniverse.getService(vDriverCode)).getDbDriver());
              // On initialise l'usermgr
              vUserOdbMgr.initUserMgr();
              // Et on ecoute l'evenement de compression, pour rafraichir les données
              fUniverse.addUniverseEventListener("odb.compress", new IUnivEventListener() {
                @Override
                public void onUniverseEvent(String pCodeEvt, Object pEvtFrom, IUniverse pUniv, Object... pEvtOptions) {
                  // Each "odb.compress" event reloads the manager's data from the database.
                  vUserOdbMgr.reload();
                }
              });
            } catch(Exception e) {
              throw TunneledException.wrap(e);
            }
          }
        });
      }
    } else {
      // Un element defaultUser / forcedUser
      if(pLocalName == "defaultUser" || pLocalName == "forcedUser") {
        // Only attributes that are present are stored, so an absent attribute leaves its key out
        // of the map entirely.
        String vAccount = pAttributes.getValue("account");
        Map<String, Object> vProps = new HashMap<String,Object>();
        addString(IUser.PROP_userType, vProps, pAttributes);
        addString(IUser.PROP_lastName, vProps, pAttributes);
        addString(IUser.PROP_firstName, vProps, pAttributes);
        addString(IUser.PROP_categ, vProps, pAttributes);
        addString(IUser.PROP_email, vProps, pAttributes);
        addString("authMethod", vProps, pAttributes);
        addString(IUser.PROP_password, vProps, pAttributes);
        addString(IUser.PROP_groupName, vProps, pAttributes);
        addBoolean(IUser.PROP_isHidden, vProps, pAttributes);
        addBoolean(IUser.PROP_isReadOnly, vProps, pAttributes);
        addBoolean(IUser.PROP_isAnonymous, vProps, pAttributes);
        addBoolean(IUser.PROP_isSuperAdmin, vProps, pAttributes);
        addList(IUserGroupable.PROP_groups, vProps, pAttributes);
        addList(IUserRolable.PROP_grantedRoles, vProps, pAttributes);
        addList(IUserRolable.PROP_refusedRoles, vProps, pAttributes);
        // Les autres attributs sont dans une seule et unique entree string (de maniere a etre independant des UserMgr)
        String vOtherProps = pAttributes.getValue("otherProps");
        // The otherProps JSON is merged last, so its keys override attributes with the same name.
        // The JSON is cast to a map and must therefore parse to an object.
        if(vOtherProps != null && vOtherProps.length() > 0) {
          vProps.putAll((Map<String, Object>) new JsonParser().parseValue(vOtherProps));
        }
        if(pLocalName == "defaultUser") {
          fCurrentUserMgr.addDefaultUser(vAccount, vProps);
        } else {
          fCurrentUserMgr.addForcedUser(vAccount, vProps);
        }
      // Un element authMethod
      } else if(pLocalName == "authMethod") {
        String vType = pAttributes.getValue("type");
        // The type attribute names a loader class created through its no-argument constructor.
        // That loader takes over SAX events for this element, and its getLoadedObject result at
        // this point is added to the manager.
        Class vClass = Class.forName(vType);
        @SuppressWarnings("unchecked")
        IObjectLoader<IAuthMethod> vSubLoader = (IObjectLoader<IAuthMethod>)vClass.newInstance();
        vSubLoader.setContext(fContext);
        vSubLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
        fCurrentUserMgr.addAuthMethod(vSubLoader.getLoadedObject());
      // une class qui va transformer les valeurs lors d'un changement de login
      } else if(pLocalName == "usersRenaming") {
        String vClass = pAttributes.getValue("visitorClass");
        if(vClass != null) {
          try {
            // A class that cannot be loaded is rethrown through LogMgr with the class name added
            // to the message.
            fCurrentUserMgr.addRenameUserVisitor((Class)Class.forName(vClass));
          } catch (Exception e) {
            throw LogMgr.addMessage(e, "Wrong ValueVisitor class : " + vClass);
          }
        }
      } else {
        // Unrecognized child elements return false to the base loader; handled ones return true.
        return false;
      }
    }
    return true;
  }
  
  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception{
    if(isRootElt() ) {
      // Closing the root element completes setup through endInit, after every child element has
      // been added.
      fCurrentUserMgr.endInit();
    }
  }

  protected void addString(String pKey, Map<String, Object> pProps, Attributes pAttributes) {
    String vValue = pAttributes.getValue(pKey);
    if(vValue != null) {
      pProps.put(pKey, vValue);
    }
  }
  
  protected void addList(String pKey, Map<String, Object> pProps, Attributes pAttributes) {
    String vValue = pAttributes.getValue(pKey);
    // An empty attribute is skipped like a missing one, so no empty list is stored.
    if(vValue != null && vValue.length() > 0) {
      pProps.put(pKey, Arrays.asList(sSplitList.split(vValue, 0)));
    }
  }

  protected void addBoolean(String pKey, Map<String, Object> pProps, Attributes pAttributes) {
    String vValue = pAttributes.getValue(pKey);
    if(vValue != null) {
      // Any value other than a case-insensitive "true" becomes false, so "yes" is stored as false.
      pProps.put(pKey, Boolean.parseBoolean(vValue));
    }
  }
}
