/*
 * Aspect giving byte and character streams on a source's content, in overwrite and append
 * variants, plus removal of the source. It is obtained through getAspect with TYPE. Byte streams
 * take a buffering flag and character streams an encoding name.
 */
package com.velvevo.src.feature.streams;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * Lecture et écriture du contenu.
 */
public interface IStreamsAspect {

  ISrcAspectDef<IStreamsAspect> TYPE = new SrcAspectDef<>(IStreamsAspect.class);

  InputStream newInputStream(boolean pEnsureBuffered) throws Exception;

  OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception;

  OutputStream newOutputStreamAppend(boolean pEnsureBuffered) throws Exception;

  Reader newReader(String pEncoding) throws Exception;

  Writer newWriter(String pEncoding) throws Exception;

  Writer newWriterAppend(String pEncoding) throws Exception;

  boolean removeSrc() throws Exception;

}
