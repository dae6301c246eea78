/*
 * Builds an AuthMethodBasic from its XML fragment as the SAX start-element events arrive. The root
 * element creates the method from its code attribute, so it must come before any child element.
 * authPolicy sets the attempt limit and the lock duration, and every other element goes to the
 * method's provider.
 */
package eu.velvevo.userodb.authmethod.basic;

import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IObjectLoader;
import eu.velvevo.userodb.authmethod.IAuthMethod;

import java.util.concurrent.TimeUnit;

import org.xml.sax.Attributes;

/**
 * &lt;authMethod type="...AuthMethodBasicLoader" code="..."&gt;, avec &lt;authPolicy maxAttempts=""
 * offFor="minutes"/&gt; et l'élément du serveur distant (&lt;remoteServer url=""/&gt;, voir
 * RemoteUserBasicAuthProvider).
 */
public class AuthMethodBasicLoader extends FragmentSaxHandlerBase implements IObjectLoader<IAuthMethod> {

  protected AuthMethodBasic fAuthMethod = null;

  @Override
  public AuthMethodBasic getLoadedObject() {
    return fAuthMethod;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if(isRootElt()) {
      fAuthMethod = new AuthMethodBasic(pAttributes.getValue("code"));
    } else if(pLocalName == "authPolicy") {
      fAuthMethod.setMaxAttempts(ObjectConverter.getInt(replaceSystemProps(pAttributes.getValue("maxAttempts"))));
      // offFor is read as a number of minutes and stored in milliseconds, so offFor="10" becomes
      // 600000.
      fAuthMethod.setDisablingDelay(TimeUnit.MINUTES.toMillis(ObjectConverter.getLong(replaceSystemProps(pAttributes.getValue("offFor")))));
    } else {
      // The provider's return value becomes this handler's, so the provider decides whether an
      // unknown element counts as understood.
      return fAuthMethod.getProvider().initFromXml(pUri, pLocalName, pQName, pAttributes);
    }
    return true;
  }

}
