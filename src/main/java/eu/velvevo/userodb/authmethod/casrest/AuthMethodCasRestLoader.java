/*
 * Builds an AuthMethodCasRest from an XML fragment. The root element creates it from its code
 * attribute, authPolicy sets the attempt limit and disabling delay, and every other element is
 * handed to the provider's initFromXml.
 */
package eu.velvevo.userodb.authmethod.casrest;

import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IObjectLoader;
import eu.velvevo.userodb.authmethod.IAuthMethod;

import org.xml.sax.Attributes;

public class AuthMethodCasRestLoader extends FragmentSaxHandlerBase implements IObjectLoader<IAuthMethod> {

  protected AuthMethodCasRest fAuthMethod = null;
  
  @Override
  public AuthMethodCasRest getLoadedObject() {
    return fAuthMethod;
  }
  
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if(isRootElt()) {
      fAuthMethod = new AuthMethodCasRest(pAttributes.getValue("code"));
    } else if (pLocalName== "authPolicy"){
      fAuthMethod.setMaxAttempts(ObjectConverter.getInt(pAttributes.getValue("maxAttempts")));
      // offFor is in minutes; for example 5 becomes 5*60*1000 = 300000 ms.
      fAuthMethod.setDisablingDelay(ObjectConverter.getLong(pAttributes.getValue("offFor"))*60*1000);
    } else {
      return fAuthMethod.getProvider().initFromXml(pUri, pLocalName, pQName, pAttributes);
    }
    return true;
  }
}
