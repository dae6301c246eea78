/*
 * Scales and optionally rotates an image with ImageMagick convert, or, when outType is DIMS,
 * writes properties derived from the computed size instead of an image. transform wraps the source
 * through ImgSrcBase.createImgSrc and computes the target size from sizeRules with
 * ImgUtil.getSizeFromRules. DIMS passes that size and outRules to ImgUtil.getPropsFromRules; other
 * types make sure the source is on disk, copying its stream to a temporary file deleted
 * afterwards, and run convert. A failing convert run is reported as TransformContentException, and
 * an IOException during the run as a warning. getMimeType and getFileExtension follow outType.
 */
package eu.velvevo.transform.img;

import com.velvevo.src.fs.mini.FsMiniFactory;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.src.transform.TfmBase;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.src.transform.TransformContentException;
import eu.velvevo.transform.util.ProcessPipeStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.Future;

public class TfmImgScale extends TfmBase {
  public static final String PARAM_OUTPUT_TYPE   = "outType";
  public static final String OUTTYPE_AUTO        = "AUTO";
  public static final String OUTTYPE_PNG         = "PNG";
  public static final String OUTTYPE_GIF         = "GIF";
  public static final String OUTTYPE_JPEG        = "JPEG";
  /**
   * Produces no image: the result receives text built from outRules, served as text/plain with
   * ".txt".
   */
  public static final String OUTTYPE_DIMS        = "DIMS";

  public static final String PARAM_SIZERULES       = "sizeRules";
  public static final String PARAM_OUTPUT_RULES    = "outRules";

  @Override
  public void transform(Object pSrc, Object pRes, TfmParams pParams) throws Exception {
    IImgSrc vSrc = ImgSrcBase.createImgSrc(pSrc);
    try {
      String vRules = pParams.getParamValue(PARAM_SIZERULES);
      // The size is computed in every mode because DIMS output is built from it too.
      ImgUtil.ResultSize vNewSize = ImgUtil.getSizeFromRules(vSrc, vRules);
      String vOutType = getOutType(pParams);
      if (vOutType.equals(OUTTYPE_DIMS)) {
        xPropsTransform(vSrc, vNewSize, pRes, pParams);
      } else {
        File vSrcFile = vSrc.getFile();
        // The temporary copy is deleted in the inner finally whether convert succeeds or not; a
        // backing file is passed straight to convert and left untouched.
        if (vSrcFile == null) {
          vSrcFile = File.createTempFile("convert", "");
          try {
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
            xConvertTransform(vSrcFile, vNewSize, pRes, vOutType, pParams);
          } finally {
            vSrcFile.delete();
          }
        } else {
          xConvertTransform(vSrcFile, vNewSize, pRes, vOutType, pParams);
        }
      }
    } catch (Exception e) {
      throw LogMgr.addMessage(e, "Scaling image failed.");
    } finally {
      if (vSrc != null) {
        vSrc.close();
      }
    }
  }

  protected void xPropsTransform(IImgSrc pSrc, ImgUtil.ResultSize pNewSize, Object pRes, TfmParams pParams) throws Exception {
    String vRules = pParams.getParamValue(TfmImgScale.PARAM_OUTPUT_RULES);
    ImgUtil.getPropsFromRules(pSrc, pNewSize, vRules, pRes);

  }

  protected void xConvertTransform(File pSrcFile, ImgUtil.ResultSize pNewSize, Object pRes, String pOutputType, TfmParams pParams) throws Exception {
    File vResFile = (File) pRes;
    ArrayList vCmds = new ArrayList(8);
    vCmds.add(ImageMagick.getCommand("convert"));
    vCmds.add(pSrcFile.getCanonicalPath());
    // Scaling is skipped for a scale of exactly 1 or not positive. For example, computed width
    // 199.6 and height 100.2 give "-scale 200x100!", where "!" makes ImageMagick use that exact
    // size instead of keeping the aspect ratio.
    if (pNewSize.getScale() > 0.0f && pNewSize.getScale() != 1.0) {
      vCmds.add("-scale");
      vCmds.add((Math.round(pNewSize.getWidth())) + "x" + (Math.round(pNewSize.getHeight())) + "!");
    }
    // Rotation follows the scale, so the width and height above are those before the quarter turn.
    if (pNewSize.isWithRotate()) {
      vCmds.add("-rotate");
      vCmds.add("-90");
    }
    // AUTO passes the bare path and leaves the format to ImageMagick; any other type becomes a
    // prefix such as "GIF:/out/a".
    if (pOutputType.equals(OUTTYPE_AUTO)) {
      vCmds.add(vResFile.getCanonicalPath());
    } else {
      vCmds.add(pOutputType + ":" + vResFile.getCanonicalPath());
    }

    try {
      String[] vCommands = (String[]) vCmds.toArray(new String[vCmds.size()]);

      Process vProcess = Runtime.getRuntime().exec(vCommands, null, null);
      // Both streams are drained concurrently so the child cannot block on a full pipe while
      // waitFor runs.
      Future<StringBuilder> vPipeErr = ProcessPipeStream.pipeStream(vProcess.getErrorStream(), new StringBuilder());
      Future<StringBuilder> vPipeIn = ProcessPipeStream.pipeStream(vProcess.getInputStream(), new StringBuilder());
      vProcess.waitFor();
      StringBuilder vErr = vPipeErr.get();
      StringBuilder vIn = vPipeIn.get();
      // Output on stderr counts as failure even with exit code 0.
      if (vProcess.exitValue() != 0 || vErr.length() > 0) {
        throw new TransformContentException("ImageMagick process failed : " + vProcess.exitValue() + "\n" + vErr + "\n\n" + vIn);
      }
    } catch (IOException e) {
      // exec throws IOException when the program cannot be started, hence the "not found" warning.
      throw LogMgr.addMessage(e, "ImageMagick not found.", ILogMsg.LogType.Warning);
    } catch (TransformContentException e) {
      // Rethrown unchanged so the generic catch below does not wrap it a second time.
      throw e;
    } catch (Exception e) {
      // Any other failure, such as an interrupt while waiting or an error from the stream readers,
      // is wrapped in a TransformContentException and logged as a warning.
      throw (Exception) LogMgr.addMessage(new TransformContentException().initCause(e), "ImageMagick convert failed.", ILogMsg.LogType.Warning);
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
    if (vFormat.equals(OUTTYPE_JPEG)) {
      return "image/jpeg";
    } else if (vFormat.equals(OUTTYPE_PNG)) {
      return "image/png";
    } else if (vFormat.equals(OUTTYPE_GIF)) {
      return "image/gif";
    } else if (vFormat.equals(OUTTYPE_DIMS)) {
      return "text/plain";
    }
    return "image";
  }

  @Override
  public String getFileExtension(TfmParams pParams) throws Exception {
    String vFormat = getOutType(pParams);
    if (vFormat.equals(OUTTYPE_JPEG)) {
      return ".jpg";
    } else if (vFormat.equals(OUTTYPE_PNG)) {
      return ".png";
    } else if (vFormat.equals(OUTTYPE_GIF)) {
      return ".gif";
    } else if (vFormat.equals(OUTTYPE_DIMS)) {
      return ".txt";
    }
    return "";
  }

  protected String getOutType(TfmParams pParams) {
    String vFormat = pParams.getParamValue(PARAM_OUTPUT_TYPE);
    if (vFormat == null || vFormat.length() == 0) vFormat = OUTTYPE_AUTO;
    return vFormat;
  }

  public static void main(String[] pArgs) {
    try {
      LogMgr.subscribeAsString(System.out, false);
      TfmImgScale vTrsf = new TfmImgScale();
      ImageMagick.setImBinFolderPath("../Lib_Java/imagemagick/WINNT_x86/im");

      // Manual run in DIMS mode: computes a size from sample rules and writes the properties named
      // in the outRules pattern to a text file.
      String vPar = "transform=imgScale&outType=DIMS&sizeRules=Dim(minDpi'96' maxDpi'96' ScSCS(fontPt'10') Bounds(unit'mm' maxW'10' Rotate() ))&outRules=Str(pattern'wpx:$wpx, wmm:$wmm, hpx:$hpx, dpi:$dpi, rot:$rot(yes,no), scs:$scs, lcs:$lcs')";
      TfmParams vParams = TfmParams.newTfmParamsByQueryString(vPar, "UTF-8");

      vTrsf.transform(FsMiniFactory.newNodeFromPath("C:\\splash.png", true), new File("C:\\testResult.txt"), vParams);
    } catch(Exception e) {
      e.printStackTrace();
    }
  }
}
