/*
 * Generates a page by rendering the current page's "mainZone" into a character buffer, reading
 * that text as XML, and turning its scar element and the src elements after it into a configured
 * SvcExportDialog. The export is then run and the bytes of its HTTP result are copied into the
 * page's destination file. The inner handler holds the dialog it builds, and producePage reads it
 * back after parsing ends. The output extension is read once, in init, from the "resultExtension"
 * attribute.
 */
package eu.velvevo.wsp.service.export;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.ge.agent.IAgtDialogPage;
import com.velvevo.m.ge.composant.pages.HDialogPages;
import com.velvevo.m.ge.generator.IGenerator;
import com.velvevo.m.ge.generator.IPage;
import com.velvevo.m.ge.pages.BasePage;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.chars.WriterClob;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.core.webdav.HttpRespGet;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Balise scar, c'est à dire gestionnaire de création de scar
 */
public class ScarPage extends BasePage {

	/**
	 * Le code par défaut de service
	 */
	static public String sSvcExportCode = "export";

	/**
	 * Extension de sortie du scar
	 */
	protected String fExtFileName;

	/**
	 * Service permettant de construire le scar
	 */
	protected String fSvcExportCode = sSvcExportCode;

	/**
	 * SAX handler that fills one export dialog from the scar markup. A src element must come after
	 * a scar element, because the list that collects src paths is created only when scar is met.
	 */
	protected class XScarContentHandler extends DefaultHandler {
		protected HDialogPages fFromDialog;
		protected SvcExportDialog fExportDialog;
		protected List<String> fSrcs;

		public XScarContentHandler(HDialogPages pDialogPage){
			fFromDialog = pDialogPage;
		}

		public SvcExportDialog getExportDialog() {
			return fExportDialog;
		}

		@Override
			public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
			try {
				if (pLocalName == "scar") {
					// The service is looked up by this page's service code, so a page whose code
					// was changed uses another export service; the cast requires that service's
					// dialog to be a SvcExportDialog.
					fExportDialog = (SvcExportDialog) fFromDialog.getUniverse().getService(fSvcExportCode).newDialog(fFromDialog);
					fExportDialog.setCdAction("Export");
					// Paramètres du service
					final IHWorkspace vWsp = (IHWorkspace) fFromDialog.getAgent().getSrc().getAspect(IWspSrc.WORKSPACE_ASPECT_TYPE);
					fExportDialog.setParam(vWsp.hGetCodeWorkspace());
					fExportDialog.setParamScope(pAttributes.getValue("scope"));
					fExportDialog.setParamMode(pAttributes.getValue("mode"));
					fExportDialog.setParamLink(pAttributes.getValue("link"));
					fExportDialog.setParamFormat(pAttributes.getValue("format"));
					// Both include flags stay on when the attribute is absent; they are switched
					// off only when Options.isFalse accepts the value.
					fExportDialog.setParamIncludeWspMeta(!Options.isFalse(pAttributes.getValue("includeWspMeta")));
					fExportDialog.setParamIncludeWspOrigin(!Options.isFalse(pAttributes.getValue("includeWspOrigin")));
					// on ajoute les src
					fSrcs = new ArrayList<String>();
					// The dialog receives the list object itself, so paths added by later src
					// elements reach it without another call.
					fExportDialog.setParamRefUris(fSrcs);
				} else if (pLocalName == "src"){
					fSrcs.add(pAttributes.getValue("path"));
				}
			} catch (Exception e) {
				// Any failure, including a bad cast or a missing workspace aspect, is wrapped in a
				// SAXException carrying the cause's message, so it stops the parse.
				throw LogMgr.addMessage(new SAXException(e), LogMgr.getMessage(e));
			}
		}
	}

	@Override
	public void producePage(IAgtDialogPage pDialogPage) throws Exception {
		if( ! (pDialogPage instanceof HDialogPages)) return;
		IPage vPageToBuild = pDialogPage.getPage();
		HDialogPages vDialogPage = (HDialogPages) pDialogPage;
		// Calcul de la zone mainZone pointée par la page de génération.
		// -> son contenu est alors le code scar.
		WriterClob vBuf = new WriterClob();
		XMLReader vXmlReader = PoolXmlReader.singleton().popXmlReader(true, false);
		try {
			// contenu de la balise scar
			vDialogPage.hGetPageCourante().hGetZone("mainZone").writeValue(vBuf, pDialogPage, pDialogPage.getAgent(), pDialogPage.getParam());
			// on lit alors cette balise scar pour composer le SvcExportDialog
			XScarContentHandler vHandler = new XScarContentHandler(vDialogPage);
			vXmlReader.setContentHandler(vHandler);
			vXmlReader.parse(new InputSource(vBuf.getReader(false)));
			// This is set only if the zone text contained a scar element.
			SvcExportDialog vExport = vHandler.getExportDialog();
			// on construit l'export
			vExport.findSrcs();
			// Sources are resolved before the export runs, so the export works on the paths
			// collected from the markup.
			vExport.xExport();
			// et on copie l'inputStream vers le fichier de sortie (page)
			HttpRespGet vResult = (HttpRespGet) vExport.getDialogResult(null, null);
			// The output stream is closed by try-with-resources even when the copy fails.
			try( OutputStream vOut = vPageToBuild.getDestFile().newOutputStream(true)){
				vResult.getByteStream().writeIn(vOut);
			}
		}finally{
			// The pooled reader goes back to the pool and the buffer is closed whether parsing and
			// export succeed or throw.
			PoolXmlReader.singleton().freeXmlReader(vXmlReader);
			vBuf.closeStream();
		}

	}



	@Override
	public String getExtFileName(IAgtDialogPage pDialog) {
		return fExtFileName;
	}

	@Override
	public ContentHandler init(String pUrn, IGenerator pGenerator, Attributes pAttributes) throws Exception {
		super.init(pUrn, pGenerator, pAttributes);
		// SAX returns null for an absent attribute, so getExtFileName then yields null.
		fExtFileName = pAttributes.getValue("resultExtension");
		return null;
	}
}
