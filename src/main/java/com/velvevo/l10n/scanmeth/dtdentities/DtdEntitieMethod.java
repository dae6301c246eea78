/*
 * Pass-through method registered under the code "dtdEntities": decodeText, visitCommand and
 * encodeResult each return their argument unchanged, so it can sit in a scanner's method stack
 * without altering any entity value or command.
 */
package com.velvevo.l10n.scanmeth.dtdentities;

import com.velvevo.l10n.IL10nCommand;
import com.velvevo.l10n.IL10nMethod;

import java.io.IOException;

public class DtdEntitieMethod implements IL10nMethod{

	protected String fCode = "dtdEntities";

	@Override
	public String getCode(){
		return fCode;
	}

	@Override
	public StringBuilder decodeText(StringBuilder pText, String pInputCharset) throws IOException{
		return pText;
	}

	@Override
	public IL10nCommand visitCommand(IL10nCommand pCommand) throws IOException{
		return pCommand;
	}

	@Override
	public StringBuilder encodeResult(StringBuilder pText, String pOutputCharset) throws IOException{
		return pText;
	}

}
