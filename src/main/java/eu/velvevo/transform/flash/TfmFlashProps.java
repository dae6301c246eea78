/*
 * Reads the start of a Flash image source, lets FlashHeader build an SWF or FLV header from it,
 * and writes that header's properties as one empty XML element in UTF-8. transform wraps the
 * source with ImgSrcBase.createImgSrc and fills a 4096-byte buffer. It hands that buffer, together
 * with the still-open stream, to FlashHeader.buildHeader and then maps the header's getters to
 * attributes. Any other header type yields a formatUnknown element. isSrcAllowed leaves the source
 * check to ImgSrcBase, while isResAllowed accepts only File, OutputStream or Writer results.
 */
package eu.velvevo.transform.flash;

import com.velvevo.s.fw.utils.HCharSeqUtil;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.syntax.xml.XmlWriterAppendable;
import eu.velvevo.src.transform.TfmBase;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.transform.flash.parser.FlashHeader;
import eu.velvevo.transform.flash.parser.FlvHeader;
import eu.velvevo.transform.flash.parser.SwfHeader;
import eu.velvevo.transform.img.IImgSrc;
import eu.velvevo.transform.img.ImgSrcBase;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;

public class TfmFlashProps extends TfmBase {
  
  /* (non-Javadoc)
   * @see eu.velvevo.src.transform.TfmBase#transform(java.lang.Object, java.lang.Object, eu.velvevo.src.transform.TfmParams)
   */
  public void transform(Object pSrc, Object pRes, TfmParams pParams) throws Exception {
    IXmlWriter vXmlWriter = null;
    IImgSrc vImgSrc = ImgSrcBase.createImgSrc(pSrc);
    try{
      // A single read may return fewer bytes than asked, so the loop keeps reading into the rest
      // of the buffer until it holds 4096 bytes or the stream ends. For example, reads of 1000
      // then 3096 bytes stop with vRead at 4096. When the stream is shorter, the unfilled tail of
      // the buffer stays zero.
      byte[] vData = new byte[4096]; 
      InputStream vStream = vImgSrc.getInputStream();
      for(int vRead = vStream.read(vData); vRead != -1 && vRead<vData.length;){
        int vRead2 = vStream.read(vData, vRead, vData.length - vRead);
        if(vRead2 == -1) break;
        vRead += vRead2;
      }
      // The stream is handed over too, positioned just after the bytes already copied into the
      // buffer.
      FlashHeader vHeader = FlashHeader.buildHeader(vData, vStream);
      
      // Output streams and files are wrapped in a UTF-8 writer to match the encoding declared in
      // the XML header; a Writer result is used as given.
      Writer vResult = null;
      if(pRes instanceof OutputStream){
        vResult = new OutputStreamWriter((OutputStream) pRes, "UTF-8");
      }else if(pRes instanceof File){
        vResult = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream((File) pRes)), "UTF-8");
      }else if(pRes instanceof Writer){
        vResult = (Writer) pRes;
      }
      vXmlWriter = new XmlWriterAppendable(vResult);
      vXmlWriter.writeHeaderXml("utf-8");
      if(vHeader instanceof SwfHeader){
        SwfHeader vSwfHeader = (SwfHeader) vHeader;
        vXmlWriter.writeStartTag("swfHeader");
        vXmlWriter.writeAttribute("signature", vSwfHeader.getSignature());
        vXmlWriter.writeAttribute("version", HCharSeqUtil.hGetIntToString(vSwfHeader.getVersion()));
        vXmlWriter.writeAttribute("frameRate", String.valueOf(vSwfHeader.getFrameRate()));
        vXmlWriter.writeAttribute("numberOfFrames", String.valueOf(vSwfHeader.getNumberOfFrames()));
        vXmlWriter.writeAttribute("x1", HCharSeqUtil.hGetIntToString(vSwfHeader.getMinX()));
        vXmlWriter.writeAttribute("y1", HCharSeqUtil.hGetIntToString(vSwfHeader.getMinY()));
        vXmlWriter.writeAttribute("x2", HCharSeqUtil.hGetIntToString(vSwfHeader.getMaxX()));
        vXmlWriter.writeAttribute("y2", HCharSeqUtil.hGetIntToString(vSwfHeader.getMaxY()));
        vXmlWriter.writeEndEmptyTag();
      }else if(vHeader instanceof FlvHeader){
        FlvHeader vFlvHeader = (FlvHeader) vHeader;
        vXmlWriter.writeStartTag("flvHeader");
        vXmlWriter.writeAttribute("version", HCharSeqUtil.hGetIntToString(vFlvHeader.getVersion()));
        vXmlWriter.writeAttribute("hasAudio", String.valueOf(vFlvHeader.getHasAudio()));
        vXmlWriter.writeAttribute("hasVideo", String.valueOf(vFlvHeader.getHasVideo()));
        vXmlWriter.writeAttribute("duration", String.valueOf(vFlvHeader.getDuration()));
        vXmlWriter.writeAttribute("audioCodec", vFlvHeader.getAudioCodec());
        vXmlWriter.writeAttribute("audioSampleRate", String.valueOf(vFlvHeader.getAudioSampleRate()));
        vXmlWriter.writeAttribute("audioSampleSize", String.valueOf(vFlvHeader.getAudioSampleSize()));
        vXmlWriter.writeAttribute("audioType", vFlvHeader.getAudioType());
        vXmlWriter.writeAttribute("videoCodec", vFlvHeader.getVideoCodec());
        vXmlWriter.writeAttribute("frameType", vFlvHeader.getFrameType());
        vXmlWriter.writeAttribute("width", HCharSeqUtil.hGetIntToString(vFlvHeader.getWidth()));
        vXmlWriter.writeAttribute("height", HCharSeqUtil.hGetIntToString(vFlvHeader.getHeight()));
        vXmlWriter.writeEndEmptyTag();
      }else{
        vXmlWriter.writeEmptyTag("formatUnknown");
      }
    }catch(Exception e){
      // Any failure, including one from the writer, is rethrown as the exception LogMgr.addMessage
      // returns, carrying a message about the property extraction.
      throw LogMgr.addMessage(e, "Echec à l'extraction des propriétés d'une image.");
    }finally{
      // Closing the XML writer is attempted only if it was created, and a failure there is
      // published instead of thrown. That way it cannot replace an exception already propagating,
      // and the image source is still closed afterwards.
      try{
        if(vXmlWriter != null){vXmlWriter.close();}
      }catch(Exception e){
        LogMgr.publishException(e);
      }
      vImgSrc.close();
    }
  }

  public boolean isSrcAllowed(@SuppressWarnings("unchecked") Class pClassSrc, TfmParams pParams) {
    return ImgSrcBase.isSrcAllowed(pClassSrc, pParams);
  }
  
  public boolean isResAllowed(@SuppressWarnings("unchecked") Class pClassRes, TfmParams pParams) {
    return File.class.isAssignableFrom(pClassRes) || OutputStream.class.isAssignableFrom(pClassRes) || Writer.class.isAssignableFrom(pClassRes);
  }

  public String getMimeType(TfmParams pParams) throws Exception {
    return "text/xml";
  }

  public String getFileExtension(TfmParams pParams) throws Exception {
    return ".xml";
  }
  
  
  /**
   * Manual check: runs the transform on a local SWF file with swf2props parameters and prints the
   * resulting XML to standard output.
   */
  public static void main(String[] args) {
    try {
      TfmFlashProps vTr = new TfmFlashProps();
      StringWriter vRes = new StringWriter();
      vTr.transform(new File("C:\\test2.swf"), vRes, TfmParams.newTfmParamsOfType("swf2props"));
      System.out.println(vRes.toString());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
