/*
 * Holds the description of one media file as parsed from ffmpeg output: the file and format, the
 * duration in seconds, the overall bitrate, optional metadata and an ordered list of streams.
 * Streams are video, audio or data entries that share a metadata map; video and audio entries also
 * carry a codec and a bitrate. Each level can write itself as a DOM element or through an
 * IJsonSerializer, and toString uses the JSON form. -1 marks an unknown bitrate or frame rate, and
 * the DOM writers skip such attributes.
 */
package eu.velvevo.transform.ffmpeg;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;

import java.util.ArrayList;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MediaInfo {


	protected String fFile;
	protected String fFormat;
	protected float fDuration;
	/**
	 * -1 means no bitrate was found; both writers leave the attribute out in that case.
	 */
	protected float fBitRate = -1;
	/**
	 * null when the output had no metadata block; then no metadatas child or key is written.
	 */
	protected Map<String, String> fMetadatas = null;
	/**
	 * Kept in the order ffmpeg listed the streams, which getFirstVideoInfo and getFirstAudioInfo
	 * depend on.
	 */
	protected ArrayList<StreamInfo> fStreamInfos = new ArrayList<>();

	/**
	 * Package-private constructors: FFmpeg.parseInfo uses this one and fills the fields directly.
	 */
	MediaInfo() {}

	MediaInfo(String pFile, String pFormat, float pDuration, float pBitRate, Map<String, String> pMetadatas,
			ArrayList<StreamInfo> pStreamInfos) {
		fFile = pFile;
		fFormat = pFormat;
		fDuration = pDuration;
		fBitRate = pBitRate;
		fMetadatas = pMetadatas;
		// The list reference is stored as given, so later changes by the caller show up here.
		fStreamInfos = pStreamInfos;
	}

	public String getFile() {
		return fFile;
	}

	public String getFormat() {
		return fFormat;
	}

	/**
	 * The second argument is true when no video stream exists, letting MediaFormats choose the
	 * type by format and by whether video is present.
	 */
	public String getMimeType() {
		return MediaFormats.getMimeType(fFormat, getFirstVideoInfo() == null);
	}

	public float getDuration() {
		return fDuration;
	}

	public float getBitRate() {
		return fBitRate;
	}

	public Map<String, String> getMetadatas() {
		return fMetadatas;
	}

	public ArrayList<StreamInfo> getStreamInfos() {
		return fStreamInfos;
	}

	/**
	 * Returns the first video stream in list order, or null for media with only audio or data
	 * streams.
	 */
	public VideoInfo getFirstVideoInfo() {
		for (StreamInfo vStreamInfo : fStreamInfos) {
			if (vStreamInfo instanceof VideoInfo) {
				return (VideoInfo) vStreamInfo;
			}
		}
		return null;
	}

	public AudioInfo getFirstAudioInfo() {
		for (StreamInfo vStreamInfo : fStreamInfos) {
			if (vStreamInfo instanceof AudioInfo) {
				return (AudioInfo) vStreamInfo;
			}
		}
		return null;
	}

	/**
	 * Writes file, format, MIME type and duration as attributes, then appends a metadatas child if
	 * present and one child per stream in list order.
	 */
	public Element toDomElement(Document pDocument) {
		Element vMediaElement = pDocument.createElement("media");
		vMediaElement.setAttribute("file", fFile);
		vMediaElement.setAttribute("format", fFormat);
		vMediaElement.setAttribute("mimeType", getMimeType());
		vMediaElement.setAttribute("duration", Float.toString(fDuration));
		if (fBitRate != -1) {
			vMediaElement.setAttribute("bitRate", Float.toString(fBitRate));
		}
		if (fMetadatas != null) {
			vMediaElement.appendChild(metadatasToDomElement(fMetadatas, pDocument));
		}
		for (StreamInfo vStreamInfo : fStreamInfos) {
			vMediaElement.appendChild(vStreamInfo.toDomElement(pDocument));
		}
		return vMediaElement;
	}

	/**
	 * Each metadata key becomes an attribute name, so a key that is not a valid XML name makes
	 * setAttribute throw a DOMException.
	 */
	protected static Element metadatasToDomElement(Map<String, String> pMetadatas, Document pDocument) {
		Element vMetaElement = pDocument.createElement("metadatas");
		for (String vMetaKey : pMetadatas.keySet()) {
			vMetaElement.setAttribute(vMetaKey, pMetadatas.get(vMetaKey));
		}
		return vMetaElement;
	}

	/**
	 * Writes one JSON object; the streams array is always present and is empty when no stream was
	 * found.
	 */
	public void toJson(IJsonSerializer pSerializer) throws Exception {
		pSerializer.startObject();
		pSerializer.key("file");
		pSerializer.valString(fFile);
		pSerializer.key("format");
		pSerializer.valString(fFormat);
		pSerializer.key("mimeType");
		pSerializer.valString(getMimeType());
		pSerializer.key("duration");
		pSerializer.valNumber(fDuration);
		if (fBitRate != -1) {
			pSerializer.key("bitRate");
			pSerializer.valNumber(fBitRate);
		}
		if (fMetadatas != null) {
			metadatasToJson(fMetadatas, pSerializer);
		}
		pSerializer.key("streams");
		pSerializer.startArray();
		for (StreamInfo vStreamInfo : fStreamInfos) {
			vStreamInfo.toJson(pSerializer);
		}
		pSerializer.endArray();
		pSerializer.endObject();
	}

	protected static void metadatasToJson(Map<String, String> pMetadatas, IJsonSerializer pSerializer)
			throws Exception {
		pSerializer.key("metadatas");
		pSerializer.startObject();
		for (String vMetaKey : pMetadatas.keySet()) {
			pSerializer.key(vMetaKey);
			pSerializer.valString(pMetadatas.get(vMetaKey));
		}
		pSerializer.endObject();
	}

	@Override
	public String toString() {
		StringBuilder vStringBuilder = new StringBuilder();
		try {
			toJson(new JsonSerializer(vStringBuilder));
		} catch (Exception e) {
			return e.getMessage();
		}
		return vStringBuilder.toString();
	}

	public static abstract class StreamInfo {
		protected Map<String, String> fMetadatas = null;

		public Map<String, String> getMetadatas() {
			return fMetadatas;
		}

		public void setMetadatas(Map<String, String> pMetadatas) {
			fMetadatas = pMetadatas;
		}

		public abstract Element toDomElement(Document pDocument);

		public abstract void toJson(IJsonSerializer pSerializer) throws Exception;

		@Override
		public String toString() {
			StringBuilder vStringBuilder = new StringBuilder();
			try {
				toJson(new JsonSerializer(vStringBuilder));
			} catch (Exception e) {
				return e.getMessage();
			}
			return vStringBuilder.toString();
		}
	}

	/**
	 * Data streams keep only their metadata; parseInfo reads no other detail for them.
	 */
	public static class DataInfo extends StreamInfo {
		@Override
		public Element toDomElement(Document pDocument) {
			Element vDataElement = pDocument.createElement("data");
			if (fMetadatas != null) {
				vDataElement.appendChild(metadatasToDomElement(fMetadatas, pDocument));
			}
			return vDataElement;
		}

		@Override
		public void toJson(IJsonSerializer pSerializer) throws Exception {
			pSerializer.startObject();
			pSerializer.key("type");
			pSerializer.valString("data");
			if (fMetadatas != null) {
				metadatasToJson(fMetadatas, pSerializer);
			}
			pSerializer.endObject();
		}
	}

	/**
	 * Adds the codec name and bitrate shared by video and audio streams; fBitRate -1 means absent.
	 */
	public static abstract class CodecInfo extends StreamInfo {
		protected String fCodec;
		protected float fBitRate = -1;

		CodecInfo() {}

		CodecInfo(String pCodec, float pBitRate) {
			fCodec = pCodec;
			fBitRate = pBitRate;
		}

		public String getCodec() {
			return fCodec;
		}

		public float getBitRate() {
			return fBitRate;
		}

	}

	public static class VideoInfo extends CodecInfo {
		/**
		 * These stay 0 when no WxH detail was found, and both writers always emit them.
		 */
		protected int fWidth;
		protected int fHeight;
		/**
		 * -1 when the stream line carried no fps value; both writers then leave frameRate out.
		 */
		protected float fFrameRate = -1;

		VideoInfo() {}

		VideoInfo(String pCodec, float pBitRate, int pWidth, int pHeight, float pFrameRate) {
			super(pCodec, pBitRate);
			fWidth = pWidth;
			fHeight = pHeight;
			fFrameRate = pFrameRate;
		}

		public int getWidth() {
			return fWidth;
		}

		public int getHeight() {
			return fHeight;
		}

		public float getFrameRate() {
			return fFrameRate;
		}

		@Override
		public Element toDomElement(Document pDocument) {
			Element vVideoElement = pDocument.createElement("video");
			vVideoElement.setAttribute("codec", fCodec);
			if (fBitRate != -1) {
				vVideoElement.setAttribute("bitRate", Float.toString(fBitRate));
			}
			vVideoElement.setAttribute("width", Integer.toString(fWidth));
			vVideoElement.setAttribute("height", Integer.toString(fHeight));
			if (fFrameRate != -1) {
				vVideoElement.setAttribute("frameRate", Float.toString(fFrameRate));
			}
			if (fMetadatas != null) {
				vVideoElement.appendChild(metadatasToDomElement(fMetadatas, pDocument));
			}
			return vVideoElement;
		}

		@Override
		public void toJson(IJsonSerializer pSerializer) throws Exception {
			pSerializer.startObject();
			pSerializer.key("type");
			pSerializer.valString("video");
			pSerializer.key("codec");
			pSerializer.valString(fCodec);
			if (fBitRate != -1) {
				pSerializer.key("bitRate");
				pSerializer.valNumber(fBitRate);
			}
			pSerializer.key("width");
			pSerializer.valNumber(fWidth);
			pSerializer.key("height");
			pSerializer.valNumber(fHeight);
			if (fFrameRate != -1) {
				pSerializer.key("frameRate");
				pSerializer.valNumber(fFrameRate);
			}
			if (fMetadatas != null) {
				metadatasToJson(fMetadatas, pSerializer);
			}
			pSerializer.endObject();
		}
	}

	public static class AudioInfo extends CodecInfo {
		/**
		 * These stay 0 and null when the details had no Hz item or channel layout.
		 */
		protected int fSamplingRate;
		protected String fChannels;

		AudioInfo() {}

		AudioInfo(String pCodec, float pBitRate, int pSamplingRate, String pChannels) {
			super(pCodec, pBitRate);
			fSamplingRate = pSamplingRate;
			fChannels = pChannels;
		}

		public int getSamplingRate() {
			return fSamplingRate;
		}

		public String getChannels() {
			return fChannels;
		}

		@Override
		public Element toDomElement(Document pDocument) {
			Element vAudioElement = pDocument.createElement("audio");
			vAudioElement.setAttribute("codec", fCodec);
			if (fBitRate != -1) {
				vAudioElement.setAttribute("bitRate", Float.toString(fBitRate));
			}
			vAudioElement.setAttribute("samplingRate", Integer.toString(fSamplingRate));
			vAudioElement.setAttribute("channels", fChannels);
			if (fMetadatas != null) {
				vAudioElement.appendChild(metadatasToDomElement(fMetadatas, pDocument));
			}
			return vAudioElement;
		}

		@Override
		public void toJson(IJsonSerializer pSerializer) throws Exception {
			pSerializer.startObject();
			pSerializer.key("type");
			pSerializer.valString("audio");
			pSerializer.key("codec");
			pSerializer.valString(fCodec);
			pSerializer.key("bitRate");
			pSerializer.valNumber(fBitRate);
			pSerializer.key("samplingRate");
			pSerializer.valNumber(fSamplingRate);
			pSerializer.key("channels");
			pSerializer.valString(fChannels);
			if (fMetadatas != null) {
				metadatasToJson(fMetadatas, pSerializer);
			}
			pSerializer.endObject();
		}
	}
}
