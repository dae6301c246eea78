/*
 * Logs commands and command errors to the console as one link in the handler chain; logging never
 * stops a command or an error from reaching the sub-handlers.
 */
package com.velvevo.l10n.handlers;

import com.velvevo.l10n.IL10nCommand;
import com.velvevo.l10n.ILocalizer;

import java.io.IOException;

/**
 * Trace les commandes (sortie standard) et les erreurs des étapes retenues par le filtre (sortie d'erreur), puis passe
 * tout aux sous-handlers.
 */
public class LogHandler extends _ChainHandlerBase {

  /**
   * Off by default, so commands are traced only after setLogCommands(true).
   */
  protected boolean fLogCommands = false;
  protected boolean fLogErrors = true;
  protected int fFilterOnErrorStage = ILocalizer.ALLSTAGES;

  public LogHandler(ILocalizer.ILocalizerHandler pSubLocalizerHandler, ILocalizer.ICommandErrorHandler pSubCommandErrorHandler) {
    super(pSubLocalizerHandler, pSubCommandErrorHandler);
  }

  public void setLogCommands(boolean pLogCommands) {
    fLogCommands = pLogCommands;
  }

  public void setLogErrors(boolean pLogErrors) {
    fLogErrors = pLogErrors;
  }

  public void setFilterOnErrorStage(int pFilterOnErrorStage) {
    fFilterOnErrorStage = pFilterOnErrorStage;
  }

  @Override
  protected void xHandleCommand(IL10nCommand pCommand) throws IOException {
    if (fLogCommands) System.out.println("L10n command in " + pCommand.getLocalizer().getUriSource() + " : " + pCommand);
  }

  @Override
  public void handleCommandError(ILocalizer pLocalizer, StringBuilder pRawCommand, IL10nCommand pCommand, ILocalizer.Stage pStage, Exception pException, Appendable pOut) throws IOException {
    // The stage's bit must be set in the filter; e.g. a filter without methodUpdate's bit keeps
    // those errors out of the log but still passes them on.
    if (fLogErrors && (fFilterOnErrorStage & pStage.getBit()) != 0) {
      // A line of 0 counts as unknown and is left out of the message.
      int vLine = pLocalizer.getScanner().getCurrentLine();
      System.err.println("L10n error (" + pStage + ") in " + pLocalizer.getUriSource() + (vLine > 0 ? " line " + vLine : "") + " : " + pException
          + " : " + (pCommand != null ? pCommand : pRawCommand));
    }
    // Reached whether or not the error was logged.
    super.handleCommandError(pLocalizer, pRawCommand, pCommand, pStage, pException, pOut);
  }
}
