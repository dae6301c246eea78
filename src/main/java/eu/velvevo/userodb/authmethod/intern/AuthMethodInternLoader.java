/*
 * Builds an AuthMethodIntern from an XML fragment. The root element must come first, since it
 * creates the method and optionally sets the hashing rules. authPolicy, pwdLapsing and
 * pwdHistoStore then configure it, and any other element returns false.
 */
package eu.velvevo.userodb.authmethod.intern;

import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IObjectLoader;
import eu.velvevo.userodb.authmethod.IAuthMethod;

import java.util.concurrent.TimeUnit;

import org.xml.sax.Attributes;

public class AuthMethodInternLoader extends FragmentSaxHandlerBase implements IObjectLoader<IAuthMethod> {

  protected AuthMethodIntern fAuthMethod = null;
  
  @Override
  public AuthMethodIntern getLoadedObject() {
    return fAuthMethod;
  }
  
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if(isRootElt()) {
      fAuthMethod = new AuthMethodIntern(pAttributes.getValue("code"));
      String vEncrypt = pAttributes.getValue("encryptPasswordSalt");
      if(vEncrypt != null) {
        fAuthMethod.setEncryptPasswordSalt(vEncrypt);
      }        
    } else if (pLocalName== "authPolicy"){
      // Numeric attributes pass through replaceSystemProps before conversion; offFor is in minutes
      // and is turned into milliseconds.
      fAuthMethod.setMaxAttempts(ObjectConverter.getInt(replaceSystemProps(pAttributes.getValue("maxAttempts"))));
      fAuthMethod.setDisablingDelay(TimeUnit.MINUTES.toMillis(ObjectConverter.getLong(replaceSystemProps(pAttributes.getValue("offFor")))));     
    } else if(pLocalName== "pwdLapsing"){
      
      // Both delays are added: 1 day and 30 minutes give 86400000 + 1800000 = 88200000 ms.
      fAuthMethod.setPwdLapsingDelay(
        TimeUnit.DAYS.toMillis(ObjectConverter.getLong(replaceSystemProps(pAttributes.getValue("delayInDays"))))
        +TimeUnit.MINUTES.toMillis(ObjectConverter.getLong(replaceSystemProps(pAttributes.getValue("delayInMinutes"))))
      );     
      // Unlike the numeric attributes, the pattern is not passed through replaceSystemProps.
      fAuthMethod.setPwdLapsingExcludeCateg(ObjectConverter.getPattern(pAttributes.getValue("excludeUserCategPattern")));
    } else if(pLocalName == "pwdHistoStore"){
      fAuthMethod.setMaxPwdHistoEntries(ObjectConverter.getInt(replaceSystemProps(pAttributes.getValue("maxEntries"))));
    } else {
      return false;
    }
    return vResult;
  }
}
