package com.velvevo.src.aspect;

/**
 * Identifie un aspect (une facette optionnelle) d'une source ; T est le type de l'aspect renvoyé
 * par ISrcContent.getAspect. Les définitions sont comparées par identité.
 */
public interface ISrcAspectDef<T> {

  /**
   * Two definitions with the same class stay distinct, because lookups are by identity.
   */
  Class<T> getAspectClass();

}
