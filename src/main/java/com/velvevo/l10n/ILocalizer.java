package com.velvevo.l10n;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Map;

/**
 * Represents the filter-locator.
 */
public interface ILocalizer {
  
  /**
   * Stage filter with no bit set: with it, no stage is selected, so
   * setThrowExceptionOnError(NOSTAGES) throws for no stage.
   */
  static int NOSTAGES = 0x000;
  /**
   * 0x3FF sets the ten low bits, 1 through 512, one for each Stage value; a new Stage with bit
   * 1024 would fall outside this mask unless it is widened.
   */
  static int ALLSTAGES = 0x3FF;
  /**
   * 0x3FF & ~64 gives 0x3BF, every stage except dictionaryNoEntry, so a missing dictionary entry
   * is the only stage left out of the filter.
   */
  static int ALL_EXCEPT_DIC_NOENTRY_STAGES = ALLSTAGES & ~Stage.dictionaryNoEntry.getBit();

  
  /*******************************************************************************************************
  *   CENTRAL CONFIG                                                                                     *
  ********************************************************************************************************/
  
  /**
   * Sets a Dictionary.
   */
  public void setDictionary(IL10nDictionary pDictionary);
  /**
   * Returns the dictionary last set by setDictionary.
   */
  public IL10nDictionary getDictionary();
  
  /**
   * Sets a external ILocalizerHandler that receives IL10nCommand.
   */
  public void setLocalizerHandler(ILocalizerHandler pLocalizerHandler);
  /**
   * Returns the handler last set by setLocalizerHandler.
   */
  public ILocalizerHandler getLocalizerHandler();

  /**
   * Configures exception generation whenever an IL10n command fail on certain stages of the localization process.
   * 
   * @param pThThrowExceptionOnErrorStageFilter a combination of ALLSTAGES (or NOSTAGES) and Stage.xxx flags indicating for which stages an exception must be thrown.
   */
  public void setThrowExceptionOnError(int pThThrowExceptionOnErrorStageFilter);
  /**
   * Returns the bit mask of Stage bits last given to setThrowExceptionOnError; test a stage with
   * (mask & stage.getBit()) != 0.
   */
  public int getThrowExceptionOnError();
  
  /**
   * Sets the handler called when a command fails.
   */
  public void setCommandErrorHandler(ICommandErrorHandler pExceptionHandler);
  /**
   * Returns the handler last set by setCommandErrorHandler.
   */
  public ICommandErrorHandler getCommandErrorHandler();
  
  
  /*******************************************************************************************************
   *   DYNAMIC CONFIG & DATA                                                                             *
   *******************************************************************************************************/
  
  public Map<String,Object> getProperties();
  /**
   * Stores a value in the map returned by getProperties, where scanners and methods can read it
   * during the visiting and encoding stages.
   */
  public void setProperty(String pName, Object pVal);
   
  /*******************************************************************************************************
   *   INIT SOURCE                                                                                       *
   *******************************************************************************************************/
  
  /**
   * Init the source of this localizer.
   * 
   * @return this localizer
   */
  public ILocalizer initSource(String pUriSource, IL10nFormat pFormat, Map<String,Object> pParams) throws Exception;
  
  /**
   * Init the source of this localizer.
   *
   * @param pUriSource the source URI
   * @param pFormat he source format
   * @param pParams
   * @param pOut the output stream on which to write the result.
   * @return this localizer
   */
  public ILocalizer initSource(String pUriSource, IL10nFormat pFormat, Map<String,Object> pParams, OutputStream pOut) throws Exception;
  
  /**
   * Init the source of this localizer.
   *
   * @param pUriSource the source URI
   * @param pFormat he source format
   * @param pParams
   * @param pOut the writer on which to write the result.
   * @return this localizer
   */
  public ILocalizer initSource(String pUriSource, IL10nFormat pFormat, Map<String,Object> pParams, Appendable pOut) throws Exception;
  
  /**
   * Crée un clone de cette instance ILocalizer.
   * 
   * @return
   */
  public ILocalizer cloneLocalizer();
  
  /**
   * Return the source URI
   */
  public String getUriSource();
  
  /**
   * Return the source Format
   */
  public IL10nFormat getFormatSource();

  /*******************************************************************************************************
   *   PARSE STREAM                                                                                      *
   *******************************************************************************************************/
  
  /** 
   * Propagates an InputStream for parsing.
   * @throws IOException if an I/O error occurs
   */
  void parseStream(InputStream pFile) throws IOException;
  
  /** 
   * Propagates a Reader for parsing.
   * @throws IOException if an I/O error occurs
   */
  void parseStream(Reader pTokeniser) throws IOException;
  
  /*******************************************************************************************************
   *   MISC                                                                                              *
   *******************************************************************************************************/
  
  /**
   * Return a Writer to the filter
   * 
   * @return
   * @throws IOException
   */
  public Writer wrapLocalizerAsWriter() throws IOException;
  /**
   * Same target as wrapLocalizerAsWriter, offered as an Appendable for callers that only append
   * text.
   */
  public Appendable wrapLocalizerAsAppendable() throws IOException;
  /**
   * Byte-oriented entry into the same filter, for sources read as raw bytes rather than chars.
   */
  public OutputStream wrapLocalizerAsOutputStream() throws IOException;
  
  /**
   * Return the IL10Scanner of this localizer.
   * 
   * @return
   */
  public IL10nScanner getScanner();
  
  /**
   * Put the localizer in final state. Should be called by external user at the end.
   */
  public void sourceEnded() throws IOException;

  /*******************************************************************************************************
   *   CLASSE INTERFACE <b>ENUM</b> STAGE                                                                *
   *******************************************************************************************************/
  
  enum Stage {
    /**
     * Each stage holds a distinct power of two, so stages can be combined with | into one int
     * filter and tested with &.
     */
    methodUpdate(1), 
    decoding(2), 
    parsing(4), 
    visiting(8), 
    localizerHandler(16), 
    dictionaryResolving(32), 
    dictionaryNoEntry(64), 
    encoding(128), 
    serializing(256), 
    /**
     * endSource holds the highest bit, 512; the ALLSTAGES mask of 0x3FF covers it and every lower
     * stage.
     */
    endSource(512);
    
    /**
     * The bit is fixed by the constructor and read through getBit; it is not meant to be
     * reassigned even though the field is protected.
     */
    protected int fBit;
    private Stage(int pBit) {
      fBit = pBit;
    } 
    
    /**
     * Use this value, not ordinal(), when building masks: decoding has ordinal 1 but bit 2.
     */
    public int getBit() {
      return fBit;
    }
  }
  
  
  /*******************************************************************************************************
   *   CLASSE INTERFACE ICommandErrorHandler                                                             *
   *******************************************************************************************************/
  
  public interface ICommandErrorHandler {
    
    /**
     * Handle an exception.
     * <p>Generally called when a method throw an exception during one of localisation stage.
     * 
     * @param pLocalizer
     * @param pNaturalText
     * @param pCmd
     * @param pStage
     * @param pException
     * @param pOut
     * @throws IOException
     */
    public void handleCommandError(ILocalizer pLocalizer,StringBuilder pNaturalText, IL10nCommand pCmd, Stage pStage, Exception pException, Appendable pOut) throws IOException;
    
  }
  
  /*******************************************************************************************************
   *   CLASSE INTERFACE ILocalizerHandler                                                                *
   *******************************************************************************************************/
  
  public interface ILocalizerHandler {
    /**
     * Called with each command that reaches the localizerHandler stage; an IOException thrown here
     * ends the processing of that command.
     */
    public void handleCommand(IL10nCommand pCmd) throws IOException;
  }
  
  /*******************************************************************************************************
   *   CLASSE INTERFACE ILocalizerForScanner                                                             *
   *******************************************************************************************************/
  
  /**
   * Interface for a localizer used by a corresponding scanner.
   */
  public interface ILocalizerForScanner extends ILocalizer {
    
  }
}
