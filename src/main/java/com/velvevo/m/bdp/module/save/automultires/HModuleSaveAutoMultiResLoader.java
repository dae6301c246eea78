/*
 * Builds a HModuleSaveAutoMultiRes from its XML definition. The root element creates the module,
 * and each genItem child then adds an item to it, so the root must come first.
 */
package com.velvevo.m.bdp.module.save.automultires;

import com.velvevo.m.bdp.module.HModuleLoader;
import com.velvevo.m.bdp.module.IHModule;

import eu.velvevo.commons.util.lang.Options;

import org.xml.sax.Attributes;

/**
 * Charge un module de sauvegarde d'items multi-ressources :
 * <pre>
 * &lt;module type="...HModuleSaveAutoMultiResLoader" code="save" createDefaultFile="true" pathResMeta="meta.xml"&gt;
 *   &lt;genItem codeModule="..." uriRes="regexp" errorIfNotExist="..." warningIfNotExist="..."
 *       errorIfLength0="..." warningIfLength0="..." unknownStream="true"/&gt;
 * &lt;/module&gt;
 * </pre>
 */
public class HModuleSaveAutoMultiResLoader extends HModuleLoader {

  /**
   * Null until the root element is read; getLoadedObject returns it as built so far.
   */
  protected HModuleSaveAutoMultiRes fModule;

  @Override
  public IHModule getLoadedObject() {
    return fModule;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if(isRootElt()) {
      fModule = new HModuleSaveAutoMultiRes(fType, pAttributes.getValue(TAG_xxx_ATT_code));
      // True unless Options.isFalse accepts the attribute value.
      fModule.setCreateDefaultFile(!Options.isFalse(pAttributes.getValue("createDefaultFile")));
      // Set only when the attribute is present; otherwise the module keeps its own value.
      if(pAttributes.getIndex("pathResMeta") >= 0)
        fModule.setPathResMeta(pAttributes.getValue("pathResMeta"));
    } else if(pLocalName == "genItem") {
      // Attributes are passed on as raw strings, except unknownStream, which is true only when
      // Options.isTrue accepts it.
      fModule.xAddModuleGenItem(pAttributes.getValue("codeModule"), pAttributes.getValue("uriRes"), pAttributes.getValue("errorIfLength0"), pAttributes.getValue("warningIfLength0"),
          pAttributes.getValue("errorIfNotExist"), pAttributes.getValue("warningIfNotExist"), Options.isTrue(pAttributes.getValue("unknownStream")));
    } else {
      // This loader does not handle any other element.
      return false;
    }
    return true;
  }

}
