package eu.velvevo.transform.ffmpeg;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.src.transform.TfmBase;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.src.transform.TransformContentException;

import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * This transform allows to handle the output of the FFMpeg commande line in several pass to produce one JPEG file for each output file<br/>
 * <br/>
 * The parameters for this transformation are : <br/>
 * <ul><li>options (STRING) : FFMpeg command line options, separed by space. This implemented version doesn't support
 *  all FFMpeg options ; especially double quote. The $src variable will be replaced by the src file path. The $dst variable will be 
 *  replaced by the res file path.</li>
 *  <li>offsets (STRING) : list separed by space of offset position in the source video file ($offset variable) to produce one output file per position</li>
 *  </ul>
 *
 */
public class TfmFFmpeg2imgs extends TfmBase {
  
  public static final String PARAM_offsets = "offsets";
  public static final String PARAM_options = "options";
  public static final String OPTIONVAR_SRC = "$src";
  public static final String OPTIONVAR_DST = "$dst";
  public static final String OPTIONVAR_OFFSET = "$offset";
  public static final String OPTIONVAR_IDX = "$idx";

  public void transform(Object pSrc, Object pRes, TfmParams pParams) throws TransformContentException, Exception {
    File vSrcFile = null;
    ISrcNode vSrcNode = null;
    if (pSrc instanceof ISrcNode) {
      vSrcNode = (ISrcNode) pSrc;
      ISrcContent vSrcContent = vSrcNode;
      int vStatus = vSrcNode.getContentStatus();
      // With status 2 the file used is the content found under the node's content name, not the
      // node itself.
      if (vStatus == 2) {
        vSrcContent = SrcFeaturePaths.findContentByPath(vSrcNode, vSrcNode.getContentName(), false);
      }
      String vContentPath = SrcFeatureAlternateUrl.getFilePath(vSrcContent);
      if (vContentPath == null) {
        throw LogMgr.newException("Echec lors de la transformation : pas de fichier source");
      }
      vSrcFile = new File(vContentPath);
    } else {
      vSrcFile = (File) pSrc;
    }
    File vDstFile = (File) pRes;

    // Options are split on whitespace only, so a path or value containing spaces cannot be passed
    // as one argument.
    StringTokenizer vTk = new StringTokenizer(pParams.getParamValue(PARAM_options));
    ArrayList<String> vOptions = new ArrayList<String>();
    // Find the offset and idx index (if exists) to avoid to parse several times the options
    int vOffsetOption = -1;
    int vIndexOption = -1;
    int vIndexOptionOffset = -1;
    String vIndexOptionValue = null;
    while (vTk.hasMoreElements()) {
      String vOp = vTk.nextToken();
      if (vOp.length() > 0) {
        if (vOp.equals(OPTIONVAR_SRC)) {
          vOptions.add(vSrcFile.getCanonicalPath());
        } else if (vOp.equals(OPTIONVAR_OFFSET)) {
          // Reserves a slot that each pass overwrites with the current offset. $src and $offset
          // match only as whole tokens, while $dst is replaced inside a token, first occurrence
          // only.
          vOffsetOption = vOptions.size();
          vOptions.add("");
        } else {
          int vOut= vOp.indexOf(OPTIONVAR_DST);
          if (vOut >= 0)
            vOp = vOp.substring(0, vOut) + vDstFile.getCanonicalPath() + vOp.substring(vOut+OPTIONVAR_DST.length());
          // $dst is replaced before $idx is searched, so the recorded offset points into the
          // substituted token. Only the first token holding $idx, and only its first occurrence,
          // changes on each pass.
          if (vIndexOptionOffset == -1) {
            vIndexOptionOffset = vOp.indexOf(OPTIONVAR_IDX);
            if (vIndexOptionOffset >= 0) {
              vIndexOption = vOptions.size();
              vIndexOptionValue = vOp;
            }
          }
          vOptions.add(vOp);
        }
      }
    }
    // Without $offset every pass would run the same command, so the options are rejected.
    if (vOffsetOption < 0)
      throw new ScException(OPTIONVAR_OFFSET+" variable is missing in : "+pParams.getParamValue(PARAM_options));
    // An empty offsets value runs ffmpeg zero times and produces no output.
    vTk = new StringTokenizer(pParams.getParamValue(PARAM_offsets));
    int vIdx = 0;
    while (vTk.hasMoreElements()) {
      vIdx++;
      String vOffset = vTk.nextToken();
      vOptions.set(vOffsetOption, vOffset);
      if (vIndexOption >= 0) {
        // $idx is replaced by the 1-based position of the offset in the list. With offsets "2 5 9"
        // and the token "/out/img$idx.jpeg", the second ffmpeg call gets "/out/img2.jpeg".
        String vPath = vIndexOptionValue.substring(0, vIndexOptionOffset)+vIdx+vIndexOptionValue.substring(vIndexOptionOffset+OPTIONVAR_IDX.length());
        vOptions.set(vIndexOption, new File(vPath).getCanonicalPath());
      }
      // The same option list is reused for every call, with only the $offset slot and the $idx
      // slot changing. ffmpeg runs once per offset, in list order.
      FFmpeg.callFfmpeg(vOptions, true);
    }
  }
  
  public String getMimeType(TfmParams pParams) throws Exception {
    return "image/jpeg";

  }

  public String getFileExtension(TfmParams pParams) throws Exception {
    return ".jpeg";
  }

  @SuppressWarnings("unchecked")
  public boolean isSrcAllowed(Class pClassSrc, TfmParams pParams) {
    return ISrcContent.class.isAssignableFrom(pClassSrc) || File.class.isAssignableFrom(pClassSrc);
  }
  
  public boolean isResAllowed(Class pClassRes, TfmParams pParams) {
    return File.class.isAssignableFrom(pClassRes);
  }

}
