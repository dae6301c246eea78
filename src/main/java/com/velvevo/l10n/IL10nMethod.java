package com.velvevo.l10n;

import java.io.IOException;

/**
 * Represents an i18n service method. Can decode, visit commands and fullText.
 * <p>
 * Code format is used for instance on {@link IL10nFormat#getStartMethod()}
 * <p>
 * It must be stateless, ie all state information must be stored on command.
 */
public interface IL10nMethod {
  
  /**
   * @return an arbitrary non-empty string that identify this method.
   */
  public String getCode();
  
  /**
   * Decode a natural text in order to obtain a NaturalTextIntermediate format. <br>
   * The implementation must always write a NaturalTextIntermediate value becoming initial value of command natural text.<br>
   * <p>
   * This method is called each time the stack of command is changed.
   * 
   * @param pNaturalText the natural text resolved for the command when the call of this method began
   * @param pDetails details for the decoding
   */
  public StringBuilder decodeText(StringBuilder pNaturalText, String pDetails) throws IOException;
  
  /**
   * Implements this method to process a command when visiting or encoding step.
   * <p>
   * Each corresponding method can :
   * <ul>
   * <li>work on command naturalText params and stack of methods by calling {@link IL10nScanner#getCurrentParams()} and {@link IL10nScanner#getCommandStackMethods()}.
   * <li>change the current stack of current command
   * <li>adapt the next command(s)
   * </ul>
   * <p>
   * This method is called each time that a command is visited.
   * 
   * @param pCmd the command I want to process
   * @return the pCmd with values that can be changed by process 
   */
  public IL10nCommand visitCommand(IL10nCommand pCmd) throws IOException;
  
  /**
   * Implements this method to encode a text when encode step.
   * 
   * @param pNaturalText the natural text resolved for the command when the call of this method began
   * @param pDetails details for the encoding
   * @return the encoded text
   */
  public StringBuilder encodeResult(StringBuilder pNaturalText, String pDetails) throws IOException;
  
}
