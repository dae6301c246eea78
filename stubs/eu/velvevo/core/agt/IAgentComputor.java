package eu.velvevo.core.agt;

import com.velvevo.m.co.donnee.IWDonnee;

import eu.velvevo.core.dialog.IDialog;

/**
 * Stand-in for the agent engine: an agent that computes a value in a dialog.
 */
public interface IAgentComputor extends IAgent {

  String computeAsString(IDialog pDialog, Object pParam) throws Exception;

  IWDonnee computeAsData(IDialog pDialog, Object pParam) throws Exception;

}
