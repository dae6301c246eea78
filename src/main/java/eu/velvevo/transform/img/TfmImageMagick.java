/*
 * Runs a command line taken from the "command" parameter as one or more external ImageMagick
 * processes that read a source image and write a result file. transform builds the destination
 * argument from the output type, then calls xParseCommand repeatedly on one shared tokenizer; each
 * call consumes tokens up to the next standalone '|' and yields the argument array of one command,
 * which is run to completion before the next. $src, $dst and $tmp... arguments are replaced
 * through a map shared by all commands of one call, so a later command can read a $tmp file an
 * earlier one wrote. Deletion of every file in that map is attempted at the end. getMimeType and
 * getFileExtension follow the same outType parameter.
 */
package eu.velvevo.transform.img;

import com.velvevo.src.fs.mini.FsMiniFactory;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.src.transform.TfmBase;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.transform.util.ProcessPipeStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.Future;

public class TfmImageMagick extends TfmBase {
  public static final String PARAM_COMMAND       = "command";
  
  /** Substitué uniquement si l'argument est exactement cette expression. */
  public static final String COMMAND_SRC         = "$src";
  
  /** Substitué uniquement si l'argument est exactement cette expression. */
  public static final String COMMAND_DST         = "$dst";
  
  /** Permet de créer un ou plusieurs fichiers temporaires
   * Si suffixé d'un numéro pour créer plusieurs fichiers, ex: $tmp1 $tmp2 ...   
   * */
  public static final String COMMAND_TMP         = "$tmp";
  
  /**
   * When absent or empty it is read as AUTO; any other value is used verbatim as a format prefix
   * on the destination path.
   */
  public static final String PARAM_OUTPUT_TYPE   = "outType";
  public static final String OUTTYPE_PNG         = "PNG";
  public static final String OUTTYPE_GIF         = "GIF";
  public static final String OUTTYPE_JPEG        = "JPEG";
  public static final String OUTTYPE_AUTO        = "AUTO";
  
  
  @Override
  public void transform(Object pSrc, Object pRes, TfmParams pParams) throws Exception {
    // Maps placeholder text such as "$tmp1" or "$src" to the temporary file created for it during
    // this call; filled by xReplaceVars and xGetPathSrc, emptied of files in the finally block.
    Map<String, File> vMap = new HashMap<String, File>();
    // Declared outside the try so the catch can list the arguments of the command that was running
    // when the failure occurred.
    String[] vArgs = null;
    try {
      String vOutType = getOutType(pParams);
      String vArgDestFile;
      // With AUTO the bare canonical path is passed and the format is left to ImageMagick;
      // otherwise, for example, outType PNG and result /out/a give "PNG:/out/a".
      if(vOutType.equals(OUTTYPE_AUTO)) vArgDestFile = ((File)pRes).getCanonicalPath(); 
      else vArgDestFile = vOutType + ':' + ((File)pRes).getCanonicalPath();
      
      String vCommand = pParams.getParamValue(PARAM_COMMAND);
      
      // Delimiters are returned as tokens so the parser sees each quote and space; '|' is not a
      // delimiter, so it only separates commands when it stands alone between spaces, and "a|b"
      // stays one word.
      StringTokenizer vTok = new StringTokenizer(vCommand, "\"' ", true);
      while(vTok.hasMoreTokens()) {
        // Commands run one after another, not connected by pipes; the loop ends when a call has
        // consumed the last token.
        vArgs = xParseCommand(vCommand, pSrc, vArgDestFile, vTok, vMap);
  
        Process vProcess = Runtime.getRuntime().exec(vArgs, null, null);
        // Both output streams are drained concurrently while waitFor blocks, so the child cannot
        // stall on a full pipe buffer.
        Future<StringBuilder> vPipeErr = ProcessPipeStream.pipeStream(vProcess.getErrorStream(), new StringBuilder());
        Future<StringBuilder> vPipeIn  = ProcessPipeStream.pipeStream(vProcess.getInputStream(),  new StringBuilder());
        vProcess.waitFor();
        StringBuilder vErr = vPipeErr.get();
        StringBuilder vIn  = vPipeIn.get();
        // Any text on stderr counts as failure even when the exit code is 0.
        if(vProcess.exitValue()!=0 || vErr.length()>0) {
          throw LogMgr.newException("ImageMagick process failed : " + vProcess.exitValue() + '\n' + vErr + "\n\n" + vIn);
        }
      }
    } catch(Exception e) {
      // vArgs holds the last parsed command, so the message shows the failing stage's arguments
      // one per line.
      if(vArgs != null) {
        StringBuilder vDebug = new StringBuilder(256);
        vDebug.append("ImageMagick transform failed ").append(pParams);
        vDebug.append("\nCommand : \n");
        for(int i=0; i< vArgs.length; i++) vDebug.append(vArgs[i]).append('\n');
        throw LogMgr.addMessage(e, vDebug.toString());
      } else {
        throw LogMgr.addMessage(e, "ImageMagick transform failed "+pParams);
      }
    } finally {
      // Covers $tmp files and a copied source; a backing file of the source is never in the map
      // and stays. Delete failures are ignored.
      for(Iterator<File> vIt = vMap.values().iterator(); vIt.hasNext();) {
        try { vIt.next().delete(); } catch (Exception e) { };
      }
    }
  }


  @Override
  public boolean isSrcAllowed(Class pClassSrc, TfmParams pParams) {
    return ImgSrcBase.isSrcAllowed(pClassSrc, pParams);
  }

  @Override
  public boolean isResAllowed(Class pClassRes, TfmParams pParams) {
    return File.class.isAssignableFrom(pClassRes);
  }


  @Override
  public String getMimeType(TfmParams pParams) throws Exception {
    String vFormat = getOutType(pParams);
    if(vFormat.equals(OUTTYPE_JPEG)) {
      return "image/jpeg";
    } else if(vFormat.equals(OUTTYPE_PNG)) {
      return "image/png";
    } else if(vFormat.equals(OUTTYPE_GIF)) {
      return "image/gif";
    }
    return "image";
  }

  @Override
  public String getFileExtension(TfmParams pParams) throws Exception {
    String vType = getOutType(pParams);
    if(vType.equals(OUTTYPE_JPEG)) {
      return ".jpg";
    } else if(vType.equals(OUTTYPE_PNG)) {
      return ".png";
    } else if(vType.equals(OUTTYPE_GIF)) {
      return ".gif";
    }
    return "";
  }
  
  protected String getOutType(TfmParams pParams) {
    String vFormat = pParams.getParamValue(PARAM_OUTPUT_TYPE);
    if(vFormat == null || vFormat.length()==0) vFormat = OUTTYPE_AUTO;
    return vFormat;
  }
  
  /** Parse la commande afin d'extraire les arguments et de substituer les variables de substitutions.
   * S'arrête au premier '|' : les commandes suivantes sont lues par les appels suivants.
   */
  protected String[] xParseCommand(String pCommand, Object pSrc, String pPathDest, StringTokenizer pTok, Map<String, File> pTmpFiles) throws Exception {
    // On parse la ligne de commande en arguments : 
    // s'il y a des " ou des ' dedans pour encadrer un argument avec des espaces, on les retire
    // Pas de gestion des doubles "" ou ''.
    boolean vLastTokenHasBeenQuoted = false;
    int ST_NORMAL=0;
    final int ST_INQUOTE=1;
    final int ST_INDBLQUOTE=2;
    int vStatus = ST_NORMAL;
    ArrayList<String> vListArgs = new ArrayList<String>();
    StringBuilder vBuf = new StringBuilder();
    // In a quote state every token, spaces and the other quote character included, is copied
    // verbatim until the matching quote; there is no escaping, so a quote character cannot appear
    // inside a same-quoted argument.
    tokenParse: while(pTok.hasMoreTokens()) {
      String vNextTok = pTok.nextToken();
      switch (vStatus) {
        case ST_INQUOTE: 
          if("'".equals(vNextTok)) {
            vLastTokenHasBeenQuoted = true;
            vStatus = ST_NORMAL;
          } else {
            vBuf.append(vNextTok);
          }
          break;
        case ST_INDBLQUOTE: 
          if("\"".equals(vNextTok)) {
            vLastTokenHasBeenQuoted = true;
            vStatus = ST_NORMAL;
          } else {
            vBuf.append(vNextTok);
          }
          break;
        default:
          // Multi-character tokens are plain words; a single character may be a delimiter, '|', or
          // a one-letter word.
          if(vNextTok.length()==1) {
            char vChar = vNextTok.charAt(0);
            if(vChar == '\'') {
              vStatus = ST_INQUOTE;
            } else if(vChar == '"') {
              vStatus = ST_INDBLQUOTE;
            } else if(vChar == ' ') {
              // Runs of spaces produce nothing because an empty buffer is skipped, but an empty
              // quoted pair still yields an argument: convert '' x gives ["convert", "", "x"].
              if(vLastTokenHasBeenQuoted || vBuf.length()!=0) {
                vListArgs.add(vBuf.toString());
                vBuf.setLength(0);
              }
            } else if(vChar == '|') {
              // The remaining tokens stay in pTok for the next call, which parses the next
              // command.
              break tokenParse;
            } else {
              vBuf.append(vChar);
            }
          } else {
            vBuf.append(vNextTok);
          }
          // The flag survives only to the very next token, so 'a'b yields the single argument "ab"
          // and -draw 'rectangle 5,5,114,145' yields "-draw" then "rectangle 5,5,114,145".
          vLastTokenHasBeenQuoted = false;
          break;
      }
    }
    // Flushes the argument pending at a '|' or at the end of the tokens.
    if(vLastTokenHasBeenQuoted || vBuf.length()!=0) vListArgs.add(vBuf.toString());
    
    if(vStatus == ST_INQUOTE || vStatus == ST_INDBLQUOTE) {
      throw new Exception("Unbalanced quotes in " + pCommand);
    }
    // The first argument is the program name, resolved through ImageMagick.getCommand; a command
    // with no arguments at all makes get(0) throw IndexOutOfBoundsException, which transform
    // reports with its usual message.
    vListArgs.set(0, ImageMagick.getCommand(vListArgs.get(0)));
    
    xReplaceVars(vListArgs, pSrc, pPathDest, pTmpFiles);

    return vListArgs.toArray(new String[vListArgs.size()]);
  }
  
  
  protected void xReplaceVars(ArrayList<String> pListArgs, Object pSrc, String pPathDest, Map<String, File> pTmpFiles) throws Exception, IOException {
    // Index 0 is skipped so the program name is never substituted, and only whole arguments match:
    // "x$src" is left as is.
    for(int i=1; i<pListArgs.size(); i++) {
      String vArg = pListArgs.get(i);
      if(vArg.equals(COMMAND_SRC)) {
        pListArgs.set(i, xGetPathSrc(pSrc, pTmpFiles));
      } else if(vArg.equals(COMMAND_DST)) {
        pListArgs.set(i, pPathDest);
      } else if(vArg.startsWith(COMMAND_TMP)) {
        File vTmp = pTmpFiles.get(vArg);
        if(vTmp != null) {
          pListArgs.set(i, vTmp.getAbsolutePath());
        } else {
          vTmp = File.createTempFile("imagick", ".miff");
          pTmpFiles.put(vArg, vTmp);
          pListArgs.set(i, vTmp.getAbsolutePath());
        }
      }
    }
  }
  
  protected String xGetPathSrc(Object pSrc, Map<String, File> pTmpFiles) throws Exception {
    // The source is made available on disk at most once per transform call, however many commands
    // use $src.
    File vSrcFile = pTmpFiles.get(COMMAND_SRC);
    if (vSrcFile != null) { 
      return vSrcFile.getAbsolutePath();
    }
    IImgSrc vSrc = ImgSrcBase.createImgSrc(pSrc);
    try {
      // A source with a backing file is used in place and not registered; otherwise its stream is
      // copied to a temporary file.
      vSrcFile = vSrc.getFile();
      if (vSrcFile == null) {
        vSrcFile = File.createTempFile("imagickSrc", "");
        // Registered before the copy so the file is deleted even if the copy fails.
        pTmpFiles.put("$src", vSrcFile);
        InputStream vSrcStream = vSrc.getInputStream();
        try {
          OutputStream vOut = new FileOutputStream(vSrcFile);
          try {
            StreamUtils.write(vSrcStream, vOut);
          } finally {
            vOut.close();
          }
        } finally {
          vSrcStream.close();
        }
      }
      return vSrcFile.getAbsolutePath();
    } finally {
      vSrc.close();
    }
  }
  
  /**
   * Manual run: sets the ImageMagick folder, asks for PNG output and draws a rectangle and a text
   * annotation on a sample image.
   */
  public static void main(String[] pArgs) {
    try {
      LogMgr.subscribeAsString(System.out, false);
      TfmImageMagick vTrsf = new TfmImageMagick();
      System.out.println("CurrentPath : "+new File(".").getCanonicalPath());
      ImageMagick.setImBinFolderPath("../Lib_Java/imagemagick/WINNT_x86/im");
      
      String vPar = "transform=imageMagick&outType=PNG";
      TfmParams vParams = TfmParams.newTfmParamsByQueryString(vPar, "UTF-8");
      
      vParams.putParam(PARAM_COMMAND, "convert $src -fill '#0008' -draw 'rectangle 5,5,114,145' -fill white -annotate +10+20 'Faerie Dragon' $dst");
      vTrsf.transform(FsMiniFactory.newNodeFromPath("C:\\splash.png", true), new File("C:\\testResult.png"), vParams);
    } catch (Exception e) {
      LogMgr.publishException(e);
    }
  }
}
