package eu.velvevo.transform.codeparser;

/**
 * Reçoit le code découpé en lignes et en jetons.
 */
public interface ICodeHandler {

  /**
   * For each line, startLine comes first, then that line's tokens, then endLine.
   */
  void startLine();

  /**
   * @param pStyle les styles du jeton (mots séparés par des espaces, ex. "keyword"), ou null.
   */
  void token(String pText, String pStyle);

  void endLine();

}
