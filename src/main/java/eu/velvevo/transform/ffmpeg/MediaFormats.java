package eu.velvevo.transform.ffmpeg;

import java.util.Map;

/**
 * Type mime d'un format de conteneur ffmpeg.
 */
public class MediaFormats {

  /** Formats dont le sous-type mime diffère du nom ffmpeg. */
  protected static final Map<String, String> SUBTYPES = Map.of("matroska", "x-matroska", "flv", "x-flv", "avi", "x-msvideo", "mpegts", "mp2t", "mp3", "mpeg", "wav", "wav", "asf", "x-ms-asf");

  /**
   * @param pNoVideo true si le média n'a pas de flux vidéo : le type est alors audio/...
   */
  public static String getMimeType(String pFormat, boolean pNoVideo) {
    // mp3 and wav are always audio, even when the caller says the media has video.
    if(pFormat.equals("mp3") || pFormat.equals("wav"))
      pNoVideo = true;
    // For example "matroska" with video gives "video/x-matroska", and an unmapped "mp4" gives
    // "video/mp4".
    return (pNoVideo ? "audio/" : "video/") + SUBTYPES.getOrDefault(pFormat, pFormat);
  }

}
