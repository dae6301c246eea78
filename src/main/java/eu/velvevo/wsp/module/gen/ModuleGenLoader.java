/*
 * Builds a ModuleGen from its module element and the agtBag and bsBinding children. The root
 * element creates the module, and the children then add agent-bag definitions to it.
 * fCurrentAppend carries the open append or new bag from its agtBag element to the bsBinding
 * elements that follow. Elements it does not recognise return false.
 */
package eu.velvevo.wsp.module.gen;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.HModuleLoader;
import com.velvevo.m.bdp.module.IHModule;

import org.xml.sax.Attributes;

/**
 * Charge un module de génération :
 * <pre>
 * &lt;module type="...ModuleGenLoader" code="gen_web" title="..." classGenerator="..." publishFiles="/uri"
 *     contextCode="..." sharedGen="true|false" regexpSgn="..."&gt;
 *   &lt;agtBag kind="redirect|append|new" alias="..."&gt;&lt;bsBinding wsp="..." uri="..."/&gt;&lt;/agtBag&gt;
 * &lt;/module&gt;
 * </pre>
 */
public class ModuleGenLoader extends HModuleLoader {

  protected ModuleGen fModule;

  /**
   * Set only while inside an append or new bag, so that a bsBinding can attach to it. A redirect
   * bag clears it, so a bsBinding after a redirect bag is not handled here.
   */
  protected ModuleGen.AgtBagDefAppend fCurrentAppend;

  @Override
  public IHModule getLoadedObject() {
    return fModule;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if(isRootElt()) {
      fModule = new ModuleGen(fType, pAttributes.getValue(TAG_xxx_ATT_code), pAttributes.getValue("regexpSgn"));
      fModule.fGenTitle = pAttributes.getValue("title");
      String vShared = pAttributes.getValue("sharedGen");
      // When sharedGen is absent the module stores null, and isSharedGen then lets the service
      // choose. Otherwise Boolean.valueOf is true only for "true", in any letter case.
      fModule.fSharedGen = vShared != null ? Boolean.valueOf(vShared) : null;
      fModule.xSetClassGenerator(pAttributes.getValue("classGenerator"));
      fModule.xSetPublishFiles(replaceSystemProps(pAttributes.getValue("publishFiles")));
      if(pAttributes.getValue("contextCode") != null)
        fModule.xSetContextCode(pAttributes.getValue("contextCode"));
    } else if(pLocalName == "agtBag") {
      String vKind = pAttributes.getValue("kind");
      String vAlias = pAttributes.getValue("alias");
      // Cleared first so that a binding cannot attach to a previous bag when this one turns out to
      // be a redirect.
      fCurrentAppend = null;
      if("redirect".equals(vKind)) {
        fModule.xAddAgtBagDef(new ModuleGen.AgtBagDefRedirect(vAlias));
      } else {
        // Any kind other than "redirect" or "new", including a missing kind, builds an append bag.
        fCurrentAppend = "new".equals(vKind) ? new ModuleGen.AgtBagDefNew(vAlias) : new ModuleGen.AgtBagDefAppend(vAlias);
        fModule.xAddAgtBagDef(fCurrentAppend);
      }
    } else if(pLocalName == "bsBinding" && fCurrentAppend != null) {
      String vWspCode = pAttributes.getValue("wsp");
      // With a wsp attribute, the workspace is looked up by that code in the repository of this
      // module type's workspace. Without one, the binding points into the type's own workspace.
      IHWorkspace vWsp = vWspCode != null ? fType.getWorkspace().hGetRepository().getWsp(vWspCode, true) : fType.getWorkspace();
      fCurrentAppend.addBsBinding(vWsp, pAttributes.getValue("uri"));
    } else {
      return false;
    }
    return true;
  }

}
