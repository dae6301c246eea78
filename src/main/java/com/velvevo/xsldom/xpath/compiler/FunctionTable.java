package com.velvevo.xsldom.xpath.compiler;

import org.apache.xpath.functions.Function;

/**
 * Table des fonctions XPath partagée : les fonctions installées (par la classe de l'instance
 * donnée) s'ajoutent à celles de XPath dans toutes les expressions compilées avec SHARED.
 */
public class FunctionTable extends org.apache.xpath.compiler.FunctionTable {

  public static final FunctionTable SHARED = new FunctionTable();

  /**
   * @return l'identifiant de la fonction dans la table.
   */
  public static int installFunction(String pName, Function pFunction) {
    synchronized(SHARED) {
      // Only the class is registered, not pFunction itself. The lock serializes concurrent
      // installs on SHARED.
      return SHARED.installFunction(pName, pFunction.getClass());
    }
  }

}
