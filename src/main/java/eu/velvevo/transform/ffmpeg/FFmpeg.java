/*
 * Runs the ffmpeg executable as a child process and turns the text it prints on its error stream
 * into a MediaInfo. exec wraps callFfmpeg with a shared semaphore that limits how many runs
 * overlap. callFfmpeg builds the command from the executable path plus the given options, drains
 * stderr while the process runs and returns that text. getInfo calls callFfmpeg with only an input
 * file. parseInfo then walks the captured lines in a fixed order: the input header, optional
 * metadata, the duration line, then each stream with its optional metadata. The executable path,
 * the permit count and the compiled patterns are static state shared by all callers.
 */
package eu.velvevo.transform.ffmpeg;

import eu.velvevo.commons.initapp.SystemPropsParser;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.transform.util.ProcessPipeStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpeg {

	/**
	 * Permit count for the semaphore below; it starts at 1, so by default exec runs ffmpeg one at
	 * a time.
	 */
	protected static int sMaxConcurrentExecutions = 1;
	protected static volatile Semaphore sExecutionsPermits = new Semaphore(sMaxConcurrentExecutions);

	/**
	 * Replaces the semaphore with a fresh one of pMax permits rather than resizing it; runs
	 * already inside exec hold and release permits of the old semaphore, so for a while more than
	 * pMax runs can overlap.
	 */
	public static void setMaxConcurrentExecutions(int pMax) {
		sMaxConcurrentExecutions = pMax;
		sExecutionsPermits = new Semaphore(pMax);
	}

	public static int getMaxConcurrentExecutions() {
		return sMaxConcurrentExecutions;
	}


	protected static String sExePath = "ffmpeg";

	/**
	 * Définit le chemin de l'exécutable ffmpeg. Par défaut "ffmpeg" (valeur dans le PATH).
	 */
	public static void setExePath(String pPath) {
		// Passes the path through SystemPropsParser.replaceProps before storing it; the stored
		// value becomes the first argument of every later command line.
		sExePath = SystemPropsParser.replaceProps(pPath);
	}


	/**
	 * Group 1 is the comma-separated format list and group 2 the quoted file name, e.g. "Input #0,
	 * matroska,webm, from 'a.mkv':" gives "matroska,webm" and "a.mkv".
	 */
	protected static Pattern sInputPattern = Pattern
			.compile("^Input #0, (\\w+(?:,\\w+)*), from '(.+)':$");
	protected static Pattern sMetadataPattern = Pattern.compile("^\\s+Metadata:$");
	/**
	 * Matches only a line indented by exactly two spaces; groups 1 to 3 are hours, minutes and
	 * fractional seconds, and group 4 is the comma-separated rest of the line, where the bitrate
	 * is looked up.
	 */
	protected static Pattern sDurationPattern = Pattern
			.compile("^\\s{2}Duration: (\\d\\d):(\\d\\d):(\\d\\d\\.\\d+), (.+)$");
	protected static Pattern sStreamPattern = Pattern
			.compile("^\\s+Stream #.+?: (Audio|Video|Data): (\\w+)(?: .+?)?, (.+?)( \\(default\\))?$");
	/**
	 * Accepts both "bitrate: 1234 kb/s" from the duration line and "1234 kb/s" from a stream line.
	 */
	protected static Pattern sBitRatePattern = Pattern.compile("^(?:bitrate: )?(\\d+(?:.\\d+)?) kb/s$");
	protected static Pattern sDimensionPattern = Pattern.compile("^(\\d+)x(\\d+)(?: .*)?$");
	protected static Pattern sFrameRatePattern = Pattern.compile("^(\\d+(?:\\.\\d+)?) fps$");
	protected static Pattern sSamplingRatePattern = Pattern.compile("^(\\d+) Hz$");
	/**
	 * Accepts mono, stereo or a layout such as 5.1, optionally followed by (side) or (back), and
	 * captures only the part before the parenthesis.
	 */
	protected static Pattern sChannelsPattern = Pattern.compile("^(mono|stereo|\\d\\.\\d)(?:\\((?:side|back)\\))?$");


	/**
	 * Blocks until a permit is free, then runs ffmpeg; the finally block gives the permit back
	 * even when callFfmpeg throws.
	 */
	public static StringBuilder exec(ArrayList<String> pOptions, boolean pFailOnExitValue) throws Exception {
		Semaphore vExecutionsPermits = sExecutionsPermits; // sExecutionsPermits peut être changé à chaud (avec la fonction static setMaxConcurrentExecutions),
		                                                   // je le passe dans une variable qui sera conservée dans le corps de la méthode
		vExecutionsPermits.acquire();
		try {
			return callFfmpeg(pOptions, pFailOnExitValue);
		} finally {
			vExecutionsPermits.release();
		}
	}

	/**
	 * Returns the whole stderr text of the run. With pFailOnExitValue false, a non-zero exit code
	 * is ignored and the text is still returned. Any failure, including one at process start, is
	 * rethrown with the command line and, if already read, the stderr text attached.
	 */
	public static StringBuilder callFfmpeg(ArrayList<String> pOptions, boolean pFailOnExitValue)
			throws Exception {
		ArrayList<String> vArgs = new ArrayList<>();
		vArgs.add(sExePath);
		vArgs.addAll(pOptions);
		Process vProcess = null;
		StringBuilder vErr = null;
		try {
			vProcess = new ProcessBuilder(vArgs).start();
			Future<StringBuilder> vPipeErr = ProcessPipeStream.pipeStream(vProcess.getErrorStream(), new StringBuilder()); // Lit le stream pendant l'exécution du process, sinon le buffer peut se remplir et bloquer le process
			vProcess.waitFor();
			vErr = vPipeErr.get();
			// The empty IOException only routes control to the catch block below, which adds the
			// command and vErr.
			if (vProcess.exitValue() != 0 && pFailOnExitValue) {
				// Inutile d'ajouter le message d'erreur, il est déjà dans vErr
				throw new IOException();
			}
			return vErr;
		} catch (Exception e) {
			StringBuilder vMessage = new StringBuilder("FFmpeg processing failed:\n");
			for (String vArg : vArgs) {
				// Arguments containing spaces are quoted so each one stays recognisable in the
				// logged command.
				if (vArg.contains(" ")) {
					vArg = "\"" + vArg + "\"";
				}
				vMessage.append(vArg);
				vMessage.append(" ");
			}
			// vErr is still null when the failure happened before stderr was fully read, e.g. when
			// the executable could not be started.
			if (vErr != null) {
				vMessage.append("\n");
				vMessage.append(vErr);
			}
			throw LogMgr.addMessage(e, vMessage.toString());
		}
	}

	/**
	 * With no output file, ffmpeg ends with a non-zero code but still prints the input description
	 * on stderr, so failing on the exit value is turned off.
	 */
	public static MediaInfo getInfo(File pMediaFile) throws Exception {
		ArrayList<String> vOptions = new ArrayList<>();
		vOptions.add("-i");
		vOptions.add(pMediaFile.getCanonicalPath());
		StringBuilder vOutput = callFfmpeg(vOptions, false);
		MediaInfo vMediaInfo = parseInfo(new BufferedReader(new StringReader(vOutput.toString())));
		// null means no "Input #0" line was found, e.g. for a file ffmpeg could not open; the full
		// output goes into the exception.
		if (vMediaInfo == null) {
			throw LogMgr.newException("Read properties from media failed:\n" + vOutput);
		}
		return vMediaInfo;
	}

	/**
	 * Reads the output strictly top to bottom and relies on ffmpeg's layout; any mismatch surfaces
	 * as an exception carrying the line being parsed.
	 */
	protected static MediaInfo parseInfo(BufferedReader pOutputReader) throws Exception {
		String vLine = null;
		try {
			// Ignorer les lignes jusqu'à arriver aux infos de l'input
			vLine = pOutputReader.readLine();
			while (vLine != null && !vLine.startsWith("Input #0")) {
				vLine = pOutputReader.readLine();
			}
			if (vLine == null) {
				return null;
			}

			// Format de l'input
			MediaInfo vMediaInfo = new MediaInfo();
			Matcher vMatcher = sInputPattern.matcher(vLine);
			// The boolean result is not checked; group() throws if the header does not fit the
			// pattern, and the catch below reports that line.
			vMatcher.matches();
			vMediaInfo.fFormat = vMatcher.group(1);
			vMediaInfo.fFile = vMatcher.group(2);

			// Métadonnées de l'input
			vLine = pOutputReader.readLine();
			vMatcher = sMetadataPattern.matcher(vLine);
			// File-level metadata lines are indented by four spaces; the first shorter line ends
			// the block and stays in vLine for the duration search.
			if (vMatcher.matches()) {
				Map<String, String> vMetadatas = new HashMap<>();
				vLine = pOutputReader.readLine();
				while (vLine.startsWith("    ")) {
					// Splits at the first colon only, so values that themselves contain colons
					// stay whole.
					String[] vMetadata = vLine.split(":", 2);
					vMetadatas.put(vMetadata[0].trim(), vMetadata[1].trim());
					vLine = pOutputReader.readLine();
				}
				vMediaInfo.fMetadatas = vMetadatas;
			}

			// Durée et bitrate de l'input
			vMatcher = sDurationPattern.matcher(vLine);
			// Skips any lines between the metadata block and the duration line.
			while (!vMatcher.matches()) {
				vLine = pOutputReader.readLine();
				vMatcher = sDurationPattern.matcher(vLine);
			}
			vMatcher.matches();
			// Example: 01:02:03.50 gives 1*3600 + 2*60 + 3.5 = 3723.5 seconds.
			vMediaInfo.fDuration = Integer.valueOf(vMatcher.group(1)) * 3600 + Integer.valueOf(vMatcher.group(2)) * 60
					+ Float.valueOf(vMatcher.group(3));
			String[] vDurationDetails = vMatcher.group(4).split(", ");
			for (String vDurationDetail : vDurationDetails) {
				// fBitRate stays -1 when no detail item matches.
				if ((vMatcher = sBitRatePattern.matcher(vDurationDetail)) != null && vMatcher.matches()) {
					vMediaInfo.fBitRate = Float.valueOf(vMatcher.group(1));
				}
			}

			// Streams de l'input
			vLine = pOutputReader.readLine();
			vMatcher = sStreamPattern.matcher(vLine);
			// Skips lines until the first stream line; the loop below then consumes consecutive
			// streams and stops at the first line that is neither a stream nor its metadata.
			while (!vMatcher.matches()) {
				vLine = pOutputReader.readLine();
				vMatcher = sStreamPattern.matcher(vLine);
			}
			while (vMatcher.matches()) {
				String vStreamType = vMatcher.group(1);
				String vStreamCodec = vMatcher.group(2);
				// Example: "yuv420p, 1920x1080 [SAR 1:1 DAR 16:9], 25 fps" yields width 1920,
				// height 1080 and 25 fps; items matching no pattern are ignored.
				String[] vStreamDetails = vMatcher.group(3).split(", ");

				// The stream pattern only admits Audio, Video and Data, so one of the branches
				// below assigns this.
				MediaInfo.StreamInfo vStreamInfo = null;
				if (vStreamType.equals("Video")) {
					MediaInfo.VideoInfo vVideoInfo = new MediaInfo.VideoInfo();
					vVideoInfo.fCodec = vStreamCodec;
					for (String vStreamDetail : vStreamDetails) {
						if ((vMatcher = sDimensionPattern.matcher(vStreamDetail)) != null && vMatcher.matches()) {
							vVideoInfo.fWidth = Integer.valueOf(vMatcher.group(1));
							vVideoInfo.fHeight = Integer.valueOf(vMatcher.group(2));
						} else if ((vMatcher = sBitRatePattern.matcher(vStreamDetail)) != null
								&& vMatcher.matches()) {
							vVideoInfo.fBitRate = Float.valueOf(vMatcher.group(1));
						} else if ((vMatcher = sFrameRatePattern.matcher(vStreamDetail)) != null
								&& vMatcher.matches()) {
							vVideoInfo.fFrameRate = Float.valueOf(vMatcher.group(1));
						}
					}
					vStreamInfo = vVideoInfo;
				} else if (vStreamType.equals("Audio")) {
					MediaInfo.AudioInfo vAudioInfo = new MediaInfo.AudioInfo();
					vAudioInfo.fCodec = vStreamCodec;
					for (String vStreamDetail : vStreamDetails) {
						if ((vMatcher = sBitRatePattern.matcher(vStreamDetail)) != null && vMatcher.matches()) {
							vAudioInfo.fBitRate = Float.valueOf(vMatcher.group(1));
						} else if ((vMatcher = sSamplingRatePattern.matcher(vStreamDetail)) != null
								&& vMatcher.matches()) {
							vAudioInfo.fSamplingRate = Integer.valueOf(vMatcher.group(1));
						} else if ((vMatcher = sChannelsPattern.matcher(vStreamDetail)) != null
								&& vMatcher.matches()) {
							vAudioInfo.fChannels = vMatcher.group(1);
						}
					}
					vStreamInfo = vAudioInfo;
				} else if (vStreamType.equals("Data")) {
					vStreamInfo = new MediaInfo.DataInfo();
				}

				// Stream metadata is indented by six spaces, two more than file metadata, and is
				// attached to the stream just built.
				vLine = pOutputReader.readLine();
				vMatcher = sMetadataPattern.matcher(vLine);
				if (vMatcher.matches()) {
					Map<String, String> vMetadatas = new HashMap<>();
					vLine = pOutputReader.readLine();
					while (vLine.startsWith("      ")) {
						String[] vMetadata = vLine.split(":", 2);
						vMetadatas.put(vMetadata[0].trim(), vMetadata[1].trim());
						vLine = pOutputReader.readLine();
					}
					vStreamInfo.fMetadatas = vMetadatas;
				}
				vMediaInfo.fStreamInfos.add(vStreamInfo);

				// Re-tests the line that ended the metadata block, or that followed the stream
				// line, so the loop continues only while streams follow.
				vMatcher = sStreamPattern.matcher(vLine);
			}

			// Corrige les format ambigus (webm versus matroska)
			if (vMediaInfo.fFormat.equals("matroska,webm")) {
				MediaInfo.VideoInfo vFirstVideoInfo = vMediaInfo.getFirstVideoInfo();
				// A first video stream in vp8 means webm; any other codec, or no video stream at
				// all, is labelled matroska.
				if (vFirstVideoInfo != null && vFirstVideoInfo.fCodec.equals("vp8")) {
					vMediaInfo.fFormat = "webm";
				} else {
					vMediaInfo.fFormat = "matroska";
				}
				// Avec une liste d'extensions : gif,h264,hevc,m4v,matroska,mjpeg,mjpg,mkv,mov,mp4,mpg,mpeg,webm,flv,avi,bmp,jpg,m2ts,mpegts
				// ffmpeg donne par exemple matroska,webm
			} else if (vMediaInfo.fFormat.equals("mov,mp4,m4a,3gp,3g2,mj2")) {
				vMediaInfo.fFormat = "mp4";
			}
			return vMediaInfo;

		} catch (Exception e) {
			throw LogMgr.addMessage(e, "Echec à l'extraction des propriétés : " + vLine);
		}
	}


	/**
	 * Thread that copies a process's stderr into fBuffer line by line, ending each line with \n.
	 * fBuffer is only created in run, so getReader and toString need the thread to have started
	 * and give the whole output only once it has finished.
	 */
	static class FFmpegOutput extends Thread {

		protected Process fProcess;
		protected StringBuilder fBuffer;

		public FFmpegOutput(Process pProcess) {
			fProcess = pProcess;
		}

		public BufferedReader getReader() {
			return new BufferedReader(new StringReader(fBuffer.toString()));
		}

		@Override
		public String toString() {
			return fBuffer.toString();
		}

		@Override
		public void run() {
			try {
				// On lit la sortie d'erreurs (car apparemment les infos s'y trouvent)
				InputStream vStream = fProcess.getErrorStream();
				BufferedReader vReader = new BufferedReader(new InputStreamReader(vStream));
				fBuffer = new StringBuilder();
				String vLine;
				while ((vLine = vReader.readLine()) != null) {
					fBuffer.append(vLine);
					fBuffer.append('\n');
				}
			} catch (IOException e) {
				// The exception is handed to LogMgr.addMessage and not rethrown; the buffer keeps
				// the lines read before it.
				LogMgr.addMessage(e, "Echec à la lecture de la sortie de FFmpeg.");
			}
		}

	}

}
