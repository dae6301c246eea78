package com.velvevo.l10n.scanmeth.inline;

import com.velvevo.l10n.IL10nCommand;
import com.velvevo.l10n.IL10nMethod;
import com.velvevo.l10n.ILocalizer;

import java.io.IOException;

public interface IL10nMethodInline extends IL10nMethod{

	/**
	 * The same marker opens and closes an inline command unless a method overrides it.
	 */
	public static final char[] START_IDENTIFIER = new char[]{ (char)0xfffc };
	/**
	 * These three bytes are the UTF-8 encoding of U+FFFC, so byte and char scanning recognize the
	 * same marker.
	 */
	public static final byte[] START_IDENTIFIER_BYTES = new byte[]{ (byte)0xefL, (byte)0xbfL, (byte)0xbcL };
	public static final char[] END_IDENTIFIER = START_IDENTIFIER;
	public static final byte[] END_IDENTIFIER_BYTES = START_IDENTIFIER_BYTES;
	public static final char METHOD_IDENTIFIER = '@';
	/** Un point obligatoire apres le code sources des fonctions */
	public static final char METHOD_SEPARATOR = '.';
	public static final char DIRECTIVES_IDENTIFIER = '?';
	/** Delimiteur de début de texte naturel (peu servir si des directives sont presentes) */
	public static final char TEXT_IDENTIFIER = ';';
	/** Caractere IDENTIFIER_NO_OVERIDE permettant de ne pas surcharger les identifiants */
	public static final char IDENTIFIER_NO_OVERIDE = 0;
	
	/** Propriete dans le Localizer.setProperty contenant le monitor de l'etape active */
	public static final String LOCALIZER_PROPERTY_STEP = "step";

	/** Separateur d'une directive step */
	public static final char METHOD_STEP_SEPARATOR = ':';
	

	/**
	 * Each overide method can return a replacement for its default constant.
	 */
	public char[] overideStartIdentifier();

	public byte[] overideStartIdentifierBytes();

	public char[] overideEndIdentifier();

	public byte[] overideEndIdentifierBytes();

	public char overideMethodIdentifier();

	public String overideCharset();

	/**
	 * Parses the text between the markers into a command in place of the default parser.
	 */
	public IL10nCommand overideParseCommand(StringBuilder pText,ILocalizer pLocalizer) throws IOException;

}
