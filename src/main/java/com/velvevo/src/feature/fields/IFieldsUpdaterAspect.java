package com.velvevo.src.feature.fields;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Mise à jour des champs (métadonnées) du contenu, entre startUpdateFields et endUpdateFields qui
 * les enregistre.
 */
public interface IFieldsUpdaterAspect {

  ISrcAspectDef<IFieldsUpdaterAspect> TYPE = new SrcAspectDef<>(IFieldsUpdaterAspect.class);

  /**
   * Must come before any updateField call.
   */
  void startUpdateFields() throws Exception;

  /**
   * @param pValue null retire le champ.
   */
  void updateField(String pDataKey, Object pValue) throws Exception;

  /**
   * Ends the update begun by startUpdateFields; the changes are recorded here.
   */
  void endUpdateFields() throws Exception;

}
