/*
 * Copies a DTD text stream to the result while replacing the quoted value of each <!ENTITY key
 * "value"> declaration with its localized text. Bytes given to write are buffered, and sourceEnded
 * re-reads them as characters in fCharSet through parseStream. append runs a character state
 * machine that echoes the input, captures the key and value, and calls xTreatEntity on the closing
 * quote. xTreatEntity decodes the value through the command stack methods in order, builds a
 * Command, visits it, resolves it through the dictionary, encodes it in reverse order and writes
 * it out. Failures go to xTreatFailedCommand. Output goes to fResultAppendable if set, otherwise
 * to fResultOutputStream through a writer created on first use.
 */
package com.velvevo.l10n.scanmeth.dtdentities;

import com.velvevo.l10n.IL10nCommand;
import com.velvevo.l10n.IL10nMethod;
import com.velvevo.l10n.ILocalizer;
import com.velvevo.l10n.core.Command;
import com.velvevo.l10n.core.L10nUtils;
import com.velvevo.l10n.core.ScannerBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

public class DtdEntitiesScanner extends ScannerBase{

	// -----------------------------------------------------------------------------------------------------
	// Attributs
	// -----------------------------------------------------------------------------------------------------

	protected static final int PARSERSTATE_OUT = 0;
	/**
	 * States 0 to PARSERSTATE_OUT_MAX count how many characters of ENTITIES_START_IDENTIFIER have
	 * matched so far, and append uses that count as an index into the array; reaching 8 switches
	 * straight to PARSERSTATE_BEFOREKEY.
	 */
	protected static final int PARSERSTATE_OUT_MAX = 9;
	protected static final int PARSERSTATE_BEFOREKEY = 10;
	protected static final int PARSERSTATE_INKEY = 11;
	protected static final int PARSERSTATE_BEFOREVALUE = 12;
	protected static final int PARSERSTATE_INVALUE = 13;

	/** Les caractères de début d'entité */
	protected static final char[] ENTITIES_START_IDENTIFIER= new char[]{'<','!','E','N','T','I','T','Y'};

	/** Charset du flux  , utf-8 par defaut*/
	protected String fCharSet = "UTF-8";

	/**
	 * Kept across append calls, so a declaration split over several calls resumes where it
	 * stopped.
	 */
	protected int fParserState = PARSERSTATE_OUT;

	protected L10nUtils.TmpBuffer fBufSource = null;
	protected StringBuilder fKeyBuilder = new StringBuilder(128);
	protected StringBuilder fValueBuilder = new StringBuilder(1024);
	/**
	 * Holds whichever quote opened the value, so the other quote kind inside the value is kept as
	 * text, as in "it's".
	 */
	protected char fQuoteValue = '\"';

	// -----------------------------------------------------------------------------------------------------
	// Methodes
	// -----------------------------------------------------------------------------------------------------

	@Override
	public void parseStream(InputStream pStream) throws IOException{
		// Bytes are decoded with fCharSet, so any change to the charset must happen before this
		// call.
		parseStream(new InputStreamReader(pStream, fCharSet));
	}

	/**
	 * Methode utilisee pour push l'octet dans un {@link L10nUtils.TmpBuffer} que l'on traitera ensuite en {@link InputStream}
	 */
	@Override
	public void write(byte pByte) throws IOException{
		if(fBufSource == null) fBufSource = new L10nUtils.TmpBuffer();
		fBufSource.write(pByte);
	}

	/**
	 * Methode utilisee pour push les octets dans un {@link L10nUtils.TmpBuffer} que l'on traitera ensuite en {@link InputStream}
	 */
	@Override
	public void write(byte[] pBytes, int pOffset, int pLength) throws IOException{
		// Only the first write creates the buffer, so whichever write overload runs first decides
		// whether the 16384 argument is used.
		if(fBufSource == null) fBufSource = new L10nUtils.TmpBuffer(16384); // 16k
		fBufSource.write(pBytes, pOffset, pLength);
	}

	/** Automate : recopie le flux et isole la cle et la valeur de chaque declaration <!ENTITY cle "valeur"> */
	@Override
	public Appendable append(char pC) throws IOException{
		if(fParserState <= PARSERSTATE_OUT_MAX){
			// Example: after "<!EN" the state is 4, and a following 'T' matches index 4 and moves
			// it to 5; any other character resets the count to 0.
			if(pC == ENTITIES_START_IDENTIFIER[fParserState]){
				fParserState++;
				if(fParserState == ENTITIES_START_IDENTIFIER.length)
					fParserState = PARSERSTATE_BEFOREKEY;
			}else{
				fParserState = PARSERSTATE_OUT;
			}
			xAppendResult(pC);
		}else if(fParserState == PARSERSTATE_BEFOREKEY){
			// Whitespace before the key is skipped, and a '%' marks a parameter entity, which
			// drops back to PARSERSTATE_OUT without capturing anything.
			switch(pC){
				case '\t':
				case '\n':
				case '\f':
				case '\r':
				case ' ':
					break;
				case '%':
					fParserState = PARSERSTATE_OUT;
					break;
				default:
					fKeyBuilder.setLength(0);
					fKeyBuilder.append(pC);
					fParserState = PARSERSTATE_INKEY;
					break;
			}
			xAppendResult(pC);
		}else if(fParserState == PARSERSTATE_INKEY){
			switch(pC){
				case '\t':
				case '\n':
				case '\f':
				case '\r':
				case ' ':
					// The first whitespace ends the key, so the key never contains blanks.
					fParserState = PARSERSTATE_BEFOREVALUE;
					break;
				default:
					fKeyBuilder.append(pC);
					break;
			}
			xAppendResult(pC);
		}else if(fParserState == PARSERSTATE_BEFOREVALUE){
			// Characters other than a quote, such as a keyword before a literal, are echoed and
			// the state waits for a quote; the opening quote itself is echoed just below.
			switch(pC){
				case '\"':
				case '\'':
					fValueBuilder.setLength(0);
					fQuoteValue = pC;
					fParserState = PARSERSTATE_INVALUE;
					break;
			}
			xAppendResult(pC);
		}else if(fParserState == PARSERSTATE_INVALUE){
			// Value characters are not echoed; only the text that xTreatEntity writes stands in
			// for them, followed by the closing quote.
			if(pC == fQuoteValue){
				xTreatEntity();
				xAppendResult(pC);
				fParserState = PARSERSTATE_OUT;
			}else{
				fValueBuilder.append(pC);
			}
		}
		return this;
	}

	@Override
	public void sourceEnded() throws IOException{
		try{
			// The finally block runs super.sourceEnded and resets the buffer even when parsing
			// throws, so buffered bytes are never parsed twice.
			if(fBufSource != null && fBufSource.getSize() > 0){
				parseStream(new InputStreamReader(fBufSource.getInputStream(), fCharSet));
			}
		}finally{
			super.sourceEnded();
			if(fBufSource != null)
				try{
					fBufSource.reset();
				}catch(Exception e){
					e.printStackTrace();
				}
		}
	}

	protected void xTreatEntity() throws IOException{
		List<IL10nMethod> vMethods = getCommandStackMethods();
		StringBuilder vValue = this.fValueBuilder;
		IL10nCommand vCommand = null;
		int vCountMethods = vMethods.size();
		// vStage is advanced before each step, so the failure handler learns which step threw.
		ILocalizer.Stage vStage =ILocalizer.Stage.decoding;
		try{
			for(int i=0;i<vCountMethods;i++)
				vValue = vMethods.get(i).decodeText(vValue, fCharSet);
			vStage = ILocalizer.Stage.parsing;
			vCommand = new Command(fLocalizer);
			vCommand.putParam("key", this.fKeyBuilder.toString());
			vCommand.setNaturalText(vValue.toString());
			vStage = ILocalizer.Stage.visiting;
			for(int i=0;i<vCountMethods;i++)
				vCommand = vMethods.get(i).visitCommand(vCommand);
			if(fLocalizer.getLocalizerHandler() != null){
				vStage = ILocalizer.Stage.localizerHandler;
				fLocalizer.getLocalizerHandler().handleCommand(vCommand);
			}
			// The dictionary is consulted only when there is natural text and an output target
			// exists.
			if(vCommand.getNaturalText() != null && (fResultAppendable != null || fResultOutputStream != null)){
				vStage = ILocalizer.Stage.dictionaryResolving;
				CharSequence vRes = fLocalizer.getDictionary() != null ? fLocalizer.getDictionary().getLocalizedText(vCommand) : null;
				if(vRes == null){
					vStage = ILocalizer.Stage.dictionaryNoEntry;
					// This exception is caught by the catch below, so a missing entry reaches
					// xTreatFailedCommand at the dictionaryNoEntry stage.
					throw EXCEPTION_NOENTRYDICTIONARY;
				}
				// The exact-class test means only a plain StringBuilder is reused, and any other
				// CharSequence is copied.
				StringBuilder vResult = vRes.getClass() == StringBuilder.class ? (StringBuilder)vRes : new StringBuilder(vRes);
				vStage = ILocalizer.Stage.encoding;
				for(int i=vCountMethods-1;i>=0;i--)
					vResult = vMethods.get(i).encodeResult(vResult, fCharSet);
				// on considere fCharSet comme charset de sortie
				vStage = ILocalizer.Stage.serializing;
				xAppendResult(vResult, 0, vResult.length());
			}
		}catch(Exception e){
			// vCommand is still null here if decoding failed, before the command was built.
			xTreatFailedCommand(vCommand, vStage, e);
		}
	}

	protected void xTreatFailedCommand(IL10nCommand pCommand, ILocalizer.Stage pStage,  Exception pExc) throws IOException{
		ILocalizer.ICommandErrorHandler vErrorHandler = fLocalizer.getCommandErrorHandler();
		if(vErrorHandler != null){
			// The handler receives the raw value and fills vBuf; non-empty content is encoded
			// through the methods in reverse order and written in place of the value.
			StringBuilder vBuf = new StringBuilder(fValueBuilder.length()+100);
			vErrorHandler.handleCommandError(fLocalizer, fValueBuilder, pCommand, pStage, pExc, vBuf);
			if(vBuf.length() > 0){
				try{
					List<IL10nMethod> vMethods = getCommandStackMethods();
					for(int i=vMethods.size()-1;i>=0;i--)
						vBuf = vMethods.get(i).encodeResult(vBuf, "ISO-8859-1");
				}catch(Exception e){
					e.printStackTrace();					
				}
				xAppendResult(vBuf, 0, vBuf.length());
			}
		}
		// The exception is rethrown only when the bit for the failing stage is set in the
		// localizer's mask; an IOException propagates as it is, and anything else becomes a new
		// IOException.
		if((fLocalizer.getThrowExceptionOnError() & pStage.getBit()) != 0){
			IOException vExc;
			if(pExc != null && pExc instanceof IOException)
				vExc = (IOException)pExc;
			else 
				vExc = new IOException("command failed...");
			throw vExc;			
		}
	}

	// ----------------------------------------------
	// Sous methodes et constantes
	// ----------------------------------------------

	protected void xAppendResult(char pCh) throws IOException{
		if(fResultAppendable != null)fResultAppendable.append(pCh);
		else if(fResultOutputStream != null)xGetOrCreateInternalWriter().write(pCh);
	}

	protected void xAppendResult(CharSequence pChars, int pStart, int pEnd) throws IOException{
		if(fResultAppendable != null)fResultAppendable.append(pChars, pStart, pEnd);
		else if(fResultOutputStream != null)xGetOrCreateInternalWriter().append(pChars, pStart, pEnd);
	}

	/**
	 * pEnd is exclusive, so the Writer path writes pEnd - pStart characters.
	 */
	protected void xAppendResult(char[] pChars, int pStart, int pEnd) throws IOException{
		if(fResultAppendable != null){
			if(fResultAppendable instanceof Writer){
				((Writer)fResultAppendable).write(pChars, pStart, pEnd - pStart);
			}else{
				for(int i=pStart;i<pEnd;i++)fResultAppendable.append(pChars[i]);
			}
		}else if(fResultOutputStream != null)xGetOrCreateInternalWriter().write(pChars, pStart, pEnd - pStart);
	}

	protected Writer xGetOrCreateInternalWriter() throws IOException{
		// The writer is created once, using fCharSet, and reused for every later write to
		// fResultOutputStream.
		if(fInternalWriter == null)fInternalWriter = new OutputStreamWriter(fResultOutputStream,fCharSet);
		return fInternalWriter;
	}
}
