/*
 * Loads the user-administration service from its root element, reusing the service already
 * declared under the code attribute or declaring a new SvcAdminUser; nested elements go to the
 * base loader.
 */
package eu.velvevo.core.service.adminuser;

import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

/**
 * Charge le service d'administration des users : &lt;service
 * type="eu.velvevo.core.service.adminuser.SvcAdminUserLoader" code="adminUser"/&gt;.
 */
public class SvcAdminUserLoader extends SvcLoaderBase {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if(!isRootElt())
      return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    String vCode = pAttributes.getValue(TAG_xxx_ATT_code);
    xLoadService(vCode, SvcAdminUser.class, SvcAdminUser::new);
    return true;
  }

}
