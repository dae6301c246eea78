package eu.velvevo.transform.codeparser;

import java.net.URI;

/**
 * Découpe un code source en jetons stylés, ligne par ligne.
 */
public interface ICodeParser {

  /**
   * @param pMime le type mime du code (choisit la syntaxe).
   * @param pOptions options du parseur (peut être null).
   * @param pMode mode de syntaxe explicite (peut être null).
   * @param pMaxLines nombre maximal de lignes rendues, -1 pour toutes.
   */
  void parseCode(String pCode, ICodeHandler pHandler, String pMime, String pOptions, URI pMode, long pMaxLines) throws Exception;

}
