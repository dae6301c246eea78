/*
 * Turns a finished generation dialog into an HTTP response: a 500 carrying the dialog's error, an
 * empty 204 for the UpdateExtrasInfos action, or otherwise a UTF-8 XML document describing one
 * generator and its destination. xSendDialogResult picks the branch and owns the writer, closing
 * it even when writing fails, while writeInfoGen only appends to the writer it is given.
 * writeInfoGen writes every attribute of the gen element first and only then decides whether the
 * element needs child elements, so the order of its steps matters.
 */
package eu.velvevo.wsp.service.gen;

import com.velvevo.m.ge.generator.ISkin;
import com.velvevo.m.ge.generator.base.GeneratorStatic;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;
import eu.velvevo.wsp.module.gen.IModuleGen;

import java.nio.CharBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcWspGenSender extends SenderHttpResponseBase {
	public static final SvcWspGenSender SINGLETON = new SvcWspGenSender();

	/**
	 * One formatter is shared by all calls, and SimpleDateFormat is not thread-safe, so each use
	 * below is wrapped in a synchronized block on it; the pattern gives two-digit day, month and
	 * year followed by 24-hour time.
	 */
	protected static SimpleDateFormat sFormatDate = new SimpleDateFormat("dd/MM/yy HH:mm:ss");

	@Override
	public void xSendDialogResult(IDialog theDialog, HttpServletRequest theReq, HttpServletResponse theResp) throws Exception {
		// The error check comes first, so a dialog with an error gets a 500 whatever its action
		// code is.
		SvcWspGenDialog vDialog = (SvcWspGenDialog) theDialog;
		if (vDialog.getError() != null) {
			sendError500(vDialog.getError(), theResp);
		} else if (vDialog.getCdAction().equals("UpdateExtrasInfos")) {
			// Only the status is sent, with no body.
			sendSimpleStatus(HttpServletResponse.SC_NO_CONTENT, theResp);
		} else {
			theResp.setContentType("text/xml; charset=UTF-8");
			IXmlWriter vWriter = getXmlWriterUTF8(theResp, true);
			// The finally block closes the writer even when writeInfoGen throws.
			try {
				writeInfoGen(vWriter, vDialog.getInfoGen(), theReq, vDialog);
			} finally {
				vWriter.close();
			}
		}
	}

	/**
	 * Écrit les infos de génération. Format :
	 * 
	 * <pre>
	 * &lt;gen code="" title="" uriSubInst="" status="" reason="" lastGen="" uriPub="" localPathPub="" uriTraces="" mimeDownload="" mode="" skin="" user="" lang="" storedProps=""&gt;
	 *   &lt;skin code="" owner="" title="" hasIcon=""/&gt;
	 *   &lt;extrasInfos&gt;...&lt;/extrasInfos&gt;
	 * &lt;/gen&gt;
	 * </pre>
	 */
	public static void writeInfoGen(IXmlWriter theWriter, SvcWspGenDialog.InfoGen theInfoGen, HttpServletRequest theReq, SvcWspGenDialog theDialog) throws Exception {
		// The start tag stays open so attributes can follow; without a module the element is
		// closed empty at once and nothing else is written.
		theWriter.writeStartTag("gen");
		IModuleGen vModule = theInfoGen.getModuleGen();
		if (vModule != null) {
			ISrcNode vDestRoot;
			theWriter.writeAttribute("code", vModule.hGetCodeModule());
			theWriter.writeAttribute("title", vModule.getGeneratorTitle());
			if (theInfoGen.getUriSubInst() != null) {
				theWriter.writeAttribute("uriSubInst", theInfoGen.getUriSubInst());		
			}
			int vStatus = theInfoGen.getDestStatus();
			theWriter.writeAttribute("status", GeneratorStatic.getGenStatusDest(vStatus));
			// Only status code 5 adds the extra reason attribute.
			if (vStatus == 5) {
				theWriter.writeAttribute("reason", "destinationLocked");
			}
			Date vLastGen = theInfoGen.getLastGen();
			if (vLastGen != null) {
				// Locks the shared formatter for the duration of the format call.
				synchronized (sFormatDate) {
					theWriter.writeAttribute("lastGen", sFormatDate.format(vLastGen));
				}
			}
			String vUriHome = theInfoGen.getUriPublication();
			if (vUriHome != null) {
				theWriter.writeAttribute("uriPub", vUriHome);
			}
			vDestRoot = theInfoGen.getDestRoot();
			// A local filesystem path is only offered when a destination root exists and the
			// repository is not in server mode.
			if (vDestRoot != null && !theDialog.getWorkspace().hGetRepository().isServerMode()) {
				ISrcNode vHomeSrc;
				String vPathHome = theInfoGen.getDestHomePath();
				// A null or empty home path means the destination root itself is the home node;
				// otherwise the path is resolved under the root.
				if (vPathHome != null && vPathHome.length() > 0) {
					vHomeSrc = SrcFeaturePaths.findNodeByPath(vDestRoot, vPathHome, false);
				} else {
					vHomeSrc = vDestRoot;
				}
				String vLocalPath = SrcFeatureAlternateUrl.getFilePath(vHomeSrc);
				// The attribute is omitted when no file path can be derived for the home node.
				if (vLocalPath != null) {
					theWriter.writeAttribute("localPathPub", vLocalPath);
				}
			}			
			String vUriFileTrace = theInfoGen.getUriFileTrace();
			if (vUriFileTrace != null) {
				theWriter.writeAttribute("uriTraces", vUriFileTrace);
			}
			String vMimeDownload = theInfoGen.getMimeDownload();
			if (vMimeDownload != null) {
				theWriter.writeAttribute("mimeDownload", vMimeDownload);
			}
			if (theInfoGen.getDestMode() != null) {
				theWriter.writeAttribute("mode", theInfoGen.getDestMode());
			}
			if (theInfoGen.getDestSkin() != null) {
				theWriter.writeAttribute("skin", theInfoGen.getDestSkin());
			}
			if (theInfoGen.getDestUser() != null) {
				theWriter.writeAttribute("user", theInfoGen.getDestUser());
			}
			if (theInfoGen.getDestLang() != null) {
				theWriter.writeAttribute("lang", theInfoGen.getDestLang());
			}
			if (theInfoGen.getStoredGenProps() != null) {
				// The stored properties become one flat JSON object of string values, written as a
				// single attribute; the StringBuilder is borrowed from the pool and
				// getStringAndFreeStringBuilder hands it back, so vBuf must not be used
				// afterwards.
				StringBuilder vBuf = PoolBuffers.popStringBuilder();
				IJsonSerializer vJson = new JsonSerializer(vBuf);
				vJson.startObject();
				for (Map.Entry<String, String> vProps : theInfoGen.getStoredGenProps().entrySet()){
					vJson.key(vProps.getKey()).valString(vProps.getValue());
				}
				vJson.endObject();
				theWriter.writeAttribute("storedProps", PoolBuffers.getStringAndFreeStringBuilder(vBuf));
			}
			// Records whether the gen start tag has been ended with writeEndOpenTag; that must
			// happen exactly once, before the first child, and after it no attribute can be added
			// to gen.
			boolean vTagGenOpened = false;
			Map<String, ? extends ISkin> vSkins = theInfoGen.getMapSkins();
			if (vSkins != null && vSkins.size() > 0) {
				// Every gen attribute has been written by this point; ending the start tag lets
				// the skin children follow.
				theWriter.writeEndOpenTag();
				vTagGenOpened = true;
				for (ISkin vSkin : vSkins.values()) {
					theWriter.writeStartTag("skin");
					theWriter.writeAttribute("code", vSkin.getCode());
					theWriter.writeAttribute("owner", vSkin.getOwner());
					theWriter.writeAttribute("title", vSkin.getTitle());
					// Only the presence of an icon is reported, not the icon itself.
					if (vSkin.getIcon()!=null) {
						theWriter.writeAttribute("hasIcon", "true");
					}
					theWriter.writeEndEmptyTag();
				}
			}
			CharBuffer vExtrasInfos = theInfoGen.getExtrasInfosAsJson();
			if (vExtrasInfos != null) {
				// When no skins ended the start tag, the extras block has to do it before writing
				// its child.
				if (!vTagGenOpened) {
					theWriter.writeEndOpenTag();
					vTagGenOpened = true;
				}
				theWriter.writeOpenTag("extrasInfos");
				// A heap-backed buffer is passed as its backing array from arrayOffset with limit
				// characters; any other buffer goes to the CharBuffer overload.
				if (vExtrasInfos.hasArray()) {
					theWriter.characters(vExtrasInfos.array(), vExtrasInfos.arrayOffset(), vExtrasInfos.limit());
				} else {
					theWriter.characters(vExtrasInfos);
				}
				theWriter.writeCloseTag("extrasInfos");
			}

			// Fermeture du tag gen
			if (vTagGenOpened) {
				theWriter.writeCloseTag("gen");
			} else {
				theWriter.writeEndEmptyTag();
			}
		} else {
			theWriter.writeEndEmptyTag();
		}
	}
}
