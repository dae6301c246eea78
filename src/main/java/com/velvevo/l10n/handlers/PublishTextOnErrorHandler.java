package com.velvevo.l10n.handlers;

import com.velvevo.l10n.IL10nCommand;
import com.velvevo.l10n.ILocalizer;

import java.io.IOException;

/**
 * Publie à la place d'une commande en erreur son texte naturel (à défaut son texte brut), puis passe l'erreur au
 * sous-handler. Une erreur sur la liste des méthodes ne publie rien : la commande est ensuite traitée.
 */
public class PublishTextOnErrorHandler implements ILocalizer.ICommandErrorHandler {

  protected ILocalizer.ICommandErrorHandler fSubCommandErrorHandler;

  public PublishTextOnErrorHandler(ILocalizer.ICommandErrorHandler pSubCommandErrorHandler) {
    fSubCommandErrorHandler = pSubCommandErrorHandler;
  }

  @Override
  public void handleCommandError(ILocalizer pLocalizer, StringBuilder pRawCommand, IL10nCommand pCommand, ILocalizer.Stage pStage, Exception pException, Appendable pOut) throws IOException {
    // With a parsed command, only its natural text is used; if that is null, nothing is published.
    if (pCommand != null) {
      if (pCommand.getNaturalText() != null) pOut.append(pCommand.getNaturalText());
    } else if (pRawCommand != null && pStage != ILocalizer.Stage.methodUpdate) {
      pOut.append(pRawCommand);
    }
    // The sub-handler writes to the same pOut, after the published text.
    if (fSubCommandErrorHandler != null) fSubCommandErrorHandler.handleCommandError(pLocalizer, pRawCommand, pCommand, pStage, pException, pOut);
  }
}
