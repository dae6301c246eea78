package com.velvevo.m.co.donnee;

import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.dialog.IDialog;

import java.io.Writer;

/**
 * Stand-in for the model engine: a data computed by an agent in a dialog.
 */
public interface IWDonnee {

  /**
   * Computes the data of pAgent in pDialog.
   */
  void hInit(IAgent pAgent, IDialog pDialog, Object pParam) throws Exception;

  void writeValue(Writer pWriter) throws Exception;

}
