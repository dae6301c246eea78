/*
 * An aspect through which a content writes its fields into a given collector; getAspect with TYPE
 * returns it, or null when the content lacks it.
 */
package com.velvevo.src.feature.fields;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import eu.velvevo.commons.util.collector.IDatasCollector;

/**
 * Fournit des champs (métadonnées) du contenu.
 */
public interface IFieldsProviderAspect {

  ISrcAspectDef<IFieldsProviderAspect> TYPE = new SrcAspectDef<>(IFieldsProviderAspect.class);

  void fillFields(IDatasCollector pFieldsToCollect) throws Exception;

}
