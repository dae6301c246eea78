/*
 * Builds an AuthMethodLdap from its XML fragment, one SAX start element at a time. The root
 * element creates the method, and every later branch configures that instance, so the root must
 * come first. Child elements set the lockout policy, the JNDI environment, the cache timings, how
 * a user's DN is found (a fixed pattern or a search) and the rewrites applied to account names.
 * Any other element returns false, which leaves it to the base handler as not understood.
 */
package eu.velvevo.userodb.authmethod.ldap;

import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IObjectLoader;
import eu.velvevo.userodb.authmethod.IAuthMethod;

import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

/**
 * Charge une méthode LDAP :
 *
 * <pre>
 * &lt;authMethod type="eu.velvevo.userodb.authmethod.ldap.AuthMethodLdapLoader" code="ldap"&gt;
 *   &lt;authPolicy maxAttempts="5" offFor="10"/&gt;                          (minutes)
 *   &lt;envContext key="java.naming.provider.url" value="ldap://..."/&gt;   (clés JNDI)
 *   &lt;cache refreshInterval="21600000" userSessionTimeout="120000"/&gt;  (ms)
 *   &lt;dnPattern pattern="uid={0},ou=people,dc=example,dc=org"/&gt;
 *     ou &lt;search pattern="(uid={0})" baseName="ou=people,..." scope="subtree" checkAuth="true"/&gt;
 *   &lt;transformAccount regex="@.*$" replaceBy=""/&gt;
 * &lt;/authMethod&gt;
 * </pre>
 */
public class AuthMethodLdapLoader extends FragmentSaxHandlerBase implements IObjectLoader<IAuthMethod> {

  protected AuthMethodLdap fAuthMethod = null;

  @Override
  public AuthMethodLdap getLoadedObject() {
    return fAuthMethod;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if(isRootElt()) {
      fAuthMethod = new AuthMethodLdap(pAttributes.getValue("code"));
    } else if(pLocalName == "authPolicy") {
      fAuthMethod.setMaxAttempts(ObjectConverter.getInt(replaceSystemProps(pAttributes.getValue("maxAttempts"))));
      // offFor is given in minutes and stored in milliseconds, so offFor="10" becomes 600000.
      fAuthMethod.setDisablingDelay(TimeUnit.MINUTES.toMillis(ObjectConverter.getLong(replaceSystemProps(pAttributes.getValue("offFor")))));
    } else if(pLocalName == "envContext") {
      // Only the value goes through replaceSystemProps; the JNDI key is used exactly as written.
      fAuthMethod.setEnvContext(pAttributes.getValue("key"), replaceSystemProps(pAttributes.getValue("value")));
    } else if(pLocalName == "cache") {
      // Both cache attributes are optional, and an absent one leaves the method's current value
      // untouched. When present, the values are read as milliseconds with no unit conversion.
      String vRefresh = pAttributes.getValue("refreshInterval");
      if(vRefresh != null)
        fAuthMethod.setRefreshInterval(ObjectConverter.getLong(replaceSystemProps(vRefresh)));
      String vTimeout = pAttributes.getValue("userSessionTimeout");
      if(vTimeout != null)
        fAuthMethod.setUserSessionTimeout(ObjectConverter.getLong(replaceSystemProps(vTimeout)));
    } else if(pLocalName == "dnPattern") {
      fAuthMethod.setDnPattern(replaceSystemProps(pAttributes.getValue("pattern")));
    } else if(pLocalName == "search") {
      fAuthMethod.setSearchPattern(replaceSystemProps(pAttributes.getValue("pattern")));
      String vBase = pAttributes.getValue("baseName");
      if(vBase != null)
        fAuthMethod.setSearchBaseNamePattern(replaceSystemProps(vBase));
      // The scope is passed on raw, without system-property replacement, and may be null when the
      // attribute is missing.
      fAuthMethod.setSearchScope(pAttributes.getValue("scope"));
      String vCheckAuth = pAttributes.getValue("checkAuth");
      // Boolean.parseBoolean gives true only for "true" in any letter case, so checkAuth="yes"
      // turns the check off.
      if(vCheckAuth != null)
        fAuthMethod.setSearchCheckAuth(Boolean.parseBoolean(vCheckAuth));
    } else if(pLocalName == "transformAccount") {
      // Each transformAccount element adds one compiled rewrite. The regex and replaceBy are not
      // passed through replaceSystemProps, and a missing regex makes Pattern.compile fail.
      fAuthMethod.addTransformAccount(Pattern.compile(pAttributes.getValue("regex")), pAttributes.getValue("replaceBy"));
    } else {
      // Unknown elements are reported as not handled instead of raising an error.
      return false;
    }
    return true;
  }

}
