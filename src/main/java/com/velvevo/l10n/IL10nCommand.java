package com.velvevo.l10n;

import java.util.Map;

/**
 * Represents a command detected during the parse of an i18n source
 * <p>
 * A instance of command is only valid during the 2 visiting stages.
 * <ol>
 * <li>visiting   when is visted by all input localization method exept {encode} and {serialize} methods
 * <li>encoding   when is visited by localization method {encode}
 * </ol>
 * During these 2 phases the scanner can call {@link ILocalizer#getScanner()} to access parameters (properties) of i18n source. 
 */
public interface IL10nCommand {
  
  /*******************************************************************************************************
   *   CONSTANTES REGLES NOMS DES COMMANDES ET NOMS DES PARAMETRES                                       *
   *******************************************************************************************************/
  
  /** 
   * Recommended param holding the i18n key. For instance Properties localization key are stored in this param.
   * <p>
   * Recommended default value <code>null</code>. Valued for instance with a property key
   */
  public static final String PARAM_KEY = "key";
  
  /** 
   * Recommended param holding an URI for the command. For instance XLIFF localization file real URI  or external resource URI
   * <p>
   * recommended default value <code>null</code>
   */
  public static final String PARAM_URI = "uri";
  /** 
   * Param holding a syntax for the command
   * <p>
   * recommended default value <code>null</code>
   */
  public static final String PARAM_SYNTAX = "syntax";
  /** 
   * Recommended param holding a note for the command
   * <p>
   * Recommended default value <code>null</code>
   */
  public static final String PARAM_NOTE = "note";
  /** 
   * Recommended param holding the type for the command
   * <p>Possible values are : <code>fix</code>; <code>MessageFormat</code>; <code>Formatter</code>
   * <p>
   * Recommended default value <code>fix</code>
   */
  public static final String PARAM_TYPE = "type";
  //Possible values for param 'type'
  public static final String TYPE_FIX = "fix";                     // Pour une commande de type à texte fixe sans argument
  /**
   * With TYPE_MESSAGEFORMAT the natural text is a pattern whose arguments come from the varN
   * params; this interface itself does not apply the pattern.
   */
  public static final String TYPE_MESSAGEFORMAT = "MessageFormat"; // Pour une commande de type MessageFormat
  /**
   * With TYPE_FORMATTER the natural text is a format string; only the value differs from
   * TYPE_MESSAGEFORMAT, the handling belongs to the methods that read PARAM_TYPE.
   */
  public static final String TYPE_FORMATTER = "Formatter";         // Pour une commande de type Formatter
  
  /**
   * Ten argument slots, var0 to var9, are declared; a command needing more arguments has no named
   * constant for them.
   */
  public static final String PARAM_VAR0 = "var0";
  /**
   * Names follow "var" plus the index, so a slot name can be built as "var" + i for i from 0 to 9
   * and matches these constants.
   */
  public static final String PARAM_VAR1 = "var1";
  public static final String PARAM_VAR2 = "var2";
  public static final String PARAM_VAR3 = "var3";
  public static final String PARAM_VAR4 = "var4";
  public static final String PARAM_VAR5 = "var5";
  public static final String PARAM_VAR6 = "var6";
  public static final String PARAM_VAR7 = "var7";
  public static final String PARAM_VAR8 = "var8";
  /**
   * var9 is the last declared slot; callers looping over the slots should stop at index 9.
   */
  public static final String PARAM_VAR9 = "var9";
  
  /*******************************************************************************************************
   *   METHODES GENERIQUES                                                                               *
   *******************************************************************************************************/
   
  /**
   * Get i18n natural text
   * <p>Allows a IL10nMethod to read the current command values in source
   * 
   * @return
   */
  public String getNaturalText();
  
  /**
   * Get command current params
   * <p>Allows a IL10nMethod to read the current command params in source
   * 
   * @return
   */
  public Map<String,Object> getCommandParams();
  
  /**
   * Get possible param
   * <p>Allows a IL10nMethod to read the current command params in source
   * 
   * @return
   */
  public Object getParam(String pName);
  
  /*******************************************************************************************************
   *   METHODS FOR IL10NMETHOD IMPLEMENTORS ONLY                                                         *
   *******************************************************************************************************/
  
  /**
   * Get command acess to its localizer
   * <p>Allows a IL10n Method to access things available in localizer, such as, parameters, etc.
   * 
   * <p>Not intended to be used by method callers.
   * 
   * @return
   */
  public ILocalizer getLocalizer();
  
  /**
   * Override next natural text
   * <p>Generally used in {encode} method to override the current natural text with a fixed text given by dictionary
   * 
   * @param pFullText
   */
  public void setNaturalText(String pFullText);
  
  /**
   * Set a param for the command
   * <p>
   * Allows a IL10nMethod to associate a param on command to share some information to other IL10nMethods
   * @param pName
   * @param pValue
   */
  public void putParam(String pName, Object pValue); 
  
}
