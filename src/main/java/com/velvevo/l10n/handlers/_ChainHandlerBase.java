/*
 * Commands and errors follow separate chains, so the two sub-handlers may differ. A null
 * sub-handler ends its chain at this link.
 */
package com.velvevo.l10n.handlers;

import com.velvevo.l10n.IL10nCommand;
import com.velvevo.l10n.ILocalizer;

import java.io.IOException;

/**
 * Maillon d'une chaîne de handlers : traite la commande (xHandleCommand) puis la passe au sous-handler ; les erreurs
 * passent au sous-handler d'erreurs.
 */
public abstract class _ChainHandlerBase implements ILocalizer.ILocalizerHandler, ILocalizer.ICommandErrorHandler {

  protected ILocalizer.ILocalizerHandler fSubLocalizerHandler = null;
  /**
   * This class sets it only in the constructor and has no setter for it.
   */
  protected ILocalizer.ICommandErrorHandler fSubCommandErrorHandler = null;

  /**
   * Leaves both sub-handlers null; only the command chain can be extended later, through
   * setSubLocalizerHandler.
   */
  public _ChainHandlerBase() {
  }

  public _ChainHandlerBase(ILocalizer.ILocalizerHandler pSubLocalizerHandler, ILocalizer.ICommandErrorHandler pSubCommandErrorHandler) {
    fSubLocalizerHandler = pSubLocalizerHandler;
    fSubCommandErrorHandler = pSubCommandErrorHandler;
  }

  public void setSubLocalizerHandler(ILocalizer.ILocalizerHandler pSubLocalizerHandler) {
    fSubLocalizerHandler = pSubLocalizerHandler;
  }

  @Override
  public void handleCommand(IL10nCommand pCommand) throws IOException {
    // This link runs before the sub-handler, so an exception here keeps the command from the rest
    // of the chain.
    xHandleCommand(pCommand);
    if (fSubLocalizerHandler != null) fSubLocalizerHandler.handleCommand(pCommand);
  }

  @Override
  public void handleCommandError(ILocalizer pLocalizer, StringBuilder pRawCommand, IL10nCommand pCommand, ILocalizer.Stage pStage, Exception pException, Appendable pOut) throws IOException {
    // Forwards the error untouched; an override calls super to keep the chain going, as LogHandler
    // does.
    if (fSubCommandErrorHandler != null) fSubCommandErrorHandler.handleCommandError(pLocalizer, pRawCommand, pCommand, pStage, pException, pOut);
  }

  protected abstract void xHandleCommand(IL10nCommand pCommand) throws IOException;
}
