package com.velvevo.l10n;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.List;
import java.util.Map;

/**
 * Common interface for scanners
 * <p>Often a scanner Appendable is wrapped inside. To write.
 */
public interface IL10nScanner extends Appendable {
  
  /*******************************************************************************************************
   *   METHODES PUBLIQUES pour l'initialisation d'une source.                                            *
   *******************************************************************************************************/
  
  /**
   * Init the source without an output.
   *
   * @param pFormat
   * @param pParams
   * @throws Exception
   */
  public void initSource(IL10nFormat pFormat, Map<String,Object> pParams) throws Exception;
  
  /**
   * Init the source writing the result to an OutputStream.
   * 
   * @param pFormat
   * @param pParams
   * @param pOut
   * @throws Exception
   */
  public void initSource(IL10nFormat pFormat, Map<String,Object> pParams, OutputStream pOut) throws Exception;
  
  /**
   * Init the source writing the result to an Appendable.
   * 
   * @param pFormat
   * @param pParams
   * @param pOut
   * @throws Exception
   */
  public void initSource(IL10nFormat pFormat, Map<String,Object> pParams, Appendable pOut) throws Exception;
    
  /*******************************************************************************************************
   *   PUBLIC ACCESSORS for IL10Command LIES                                                             *
   *******************************************************************************************************/

  /**
   * Get stack of methods. 
   * <p>Useful for localization methods but not for scanner.
   * 
   * @return
   */
  public List<IL10nMethod> getCurrentStackMethods();          // Accède à la pile des méthodes courante pour une commande.
  /**
   * Unlike getCurrentStackMethods, which reflects changes made while methods visit the command,
   * this gives the stack the command started with, so a method can compare the two.
   */
  public List<IL10nMethod> getCommandStackMethods();          // Accède à la pile des méthodes de la commande originale
  
  /**
   * Get current command params.
   * <p>Useful for localization methods and also for scanner.
   * 
   * @return
   */
  public Map<String,Object> getCurrentParams();
  
  /*******************************************************************************************************
   *   METHODE PUBLIC ACCESSOR for ERROR MANAGEMENT                                                      *
   *******************************************************************************************************/
  
  public int getCurrentLine();
    
  
  /*******************************************************************************************************
   *   INTERFACE for IScanner  implementors and ILocalizer                                               *
   *******************************************************************************************************/
  
  /**
   * Used by ILocalizer (implementors), not intented to be used by IScanner implementors nor ILocalizer users. 
   */
  public interface IScannerForLocalizer extends IL10nScanner {
    
    /*******************************************************************************************************
     *   METHODES GENERIQUES                                                                               *
     *******************************************************************************************************/
    
    /**
     * Init scanner
     * @param pLocalizer the current localizer.
     */
    public void initScanner(ILocalizer.ILocalizerForScanner pLocalizer);

    
    /*******************************************************************************************************
     *   METHODES INTERMEDIAIRES                                                                           *
     *******************************************************************************************************/
    
    public void write(byte pSegment) throws IOException; 
    /**
     * Writes pLen bytes starting at pOffset; pOffset plus pLen must not exceed the array length.
     */
    public void write(byte[] pSegment, int pOffset, int pLen) throws IOException;
    /**
     * Char counterpart of the byte write, with the same rule that the offset plus the length stays
     * within the array.
     */
    public void write(char[] pSegment, int pOffset, int pLen) throws IOException;
     
    /*******************************************************************************************************
     *   INTERFACE DEDIE A L'UTILISATION COMME UN WRITER                                                   *
     *******************************************************************************************************/

    /** 
     * Analyse un InputStream et dispatche chaque token reconnu à l'analyseur spécifique associé au filtre donné en initialisation.
     */
    void parseStream(InputStream pFile) throws IOException;
    
    /** 
     * Analyse un Reader et dispatche chaque token reconnu à l'analyseur spécifique associé au filtre donné en initialisation.
     */
    void parseStream(Reader pTokeniser) throws IOException;
  
    /**
     * Appelé par le filtre sur fin de lecture de la source.
     */
    public void sourceEnded() throws IOException;
    
  }
  

}
