package com.velvevo.m.builder.gen;

import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.universe.UniverseSubLoaderBase;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.xml.sax.Attributes;

/**
 * Réglages du générateur de modèles, lus d'un élément de la configuration de l'univers : chaque
 * attribut (hors type) donne le réglage statique de même nom (testPathApp : sTestPathApp). Les
 * chemins des univers de test (pathInitTest*) relatifs partent du dossier de cette configuration.
 *
 * <pre>
 * &lt;modelGenerator type="com.velvevo.m.builder.gen.HModelGeneratorLoader" testPathApp="..." testNameApp="..."
 *     testPathAppIni="..." pathInitTestFs="universe.testFs.xml"/&gt;
 * </pre>
 */
public class HModelGeneratorLoader extends UniverseSubLoaderBase {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Only the root element carries settings. Nested elements are not read here.
    if(!isRootElt())
      return false;
    for(int i = 0; i < pAttributes.getLength(); i++) {
      String vName = pAttributes.getLocalName(i);
      if(vName.equals(TAG_xxx_ATT_type))
        continue;
      // The attribute name maps to a public field of HModelGenerator: "testPathApp" becomes
      // "sTestPathApp". An unknown name makes getField throw.
      Field vField = HModelGenerator.class.getField("s" + Character.toUpperCase(vName.charAt(0)) + vName.substring(1));
      // Only static String fields are accepted, so the set(null, ...) below always targets a
      // static String.
      if(vField.getType() != String.class || !Modifier.isStatic(vField.getModifiers()))
        throw LogMgr.newException("'%s' is not a setting of the model generator.", vName);
      // System properties are replaced before the absolute-path test. A property that expands to
      // an absolute path is therefore kept as is.
      String vValue = replaceSystemProps(pAttributes.getValue(i));
      if(vName.startsWith("pathInitTest") && !new File(vValue).isAbsolute())
        vValue = new File(new File(SrcFeatureAlternateUrl.getFilePath(getCurrentSrcNode())).getParentFile(), vValue).getPath();
      vField.set(null, vValue);
    }
    return true;
  }

}
