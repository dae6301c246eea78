/*
 * Builds the remote-content service from XML. The root element creates the service, provider
 * instantiates its class from the type attribute and lets it read its attributes, and aliasDomain
 * adds an alias. Any element whose name is a key in IRewriteUrl.REGISTER becomes a rewriter.
 * Top-level rewriters become migration rules, while those inside an open chain go into the
 * innermost chain. Chains are pushed when they start and popped when they end, so they can nest.
 */
package eu.velvevo.core.service.remotecontent;

import eu.velvevo.core.service.SvcLoaderBase;
import eu.velvevo.core.service.remotecontent.rewriteurl.ChainRCRw;

import java.util.ArrayDeque;

import org.xml.sax.Attributes;

/**
 * Charge le service des contenus distants :
 *
 * <pre>
 * &lt;service type="eu.velvevo.core.service.remotecontent.SvcRemoteContentLoader" code="remoteContent"&gt;
 *   &lt;provider type="eu.velvevo.core.service.remotecontent.spi.HttpRCSpi" ipLocal="false" ipPrivate="false" scDepot="false"/&gt;
 *   &lt;switchDomain from="ancien.hote" to="nouvel.hote"/&gt;           (règle de migration)
 *   &lt;rewriteUrlChain&gt;&lt;switchPrefixUrl from="..." to="..."/&gt;...&lt;/rewriteUrlChain&gt;
 *   &lt;aliasDomain alias="depot" url="https://hote/base/"/&gt;
 * &lt;/service&gt;
 * </pre>
 *
 * Sans provider, le service prend un fournisseur HTTP qui refuse les adresses locales et privées.
 */
public class SvcRemoteContentLoader extends SvcLoaderBase {

	public static final String TAG_provider = "provider";
	public static final String TAG_aliasDomain = "aliasDomain";

	/** Chaînes de réécriture ouvertes. */
	protected ArrayDeque<ChainRCRw> fChains = new ArrayDeque<ChainRCRw>();

	@Override
	protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
		if(isRootElt()){
			String vCode = pAttributes.getValue(TAG_xxx_ATT_code);
			xLoadService(vCode, SvcRemoteContent.class, SvcRemoteContent::new);
			return true;
		}
		SvcRemoteContent vSvc = (SvcRemoteContent)fCurrentService;
		if(pLocalName == TAG_provider){
			RemoteContentSpi vSpi = (RemoteContentSpi)Class.forName(replaceSystemProps(pAttributes.getValue(TAG_xxx_ATT_type))).getDeclaredConstructor().newInstance();
			vSpi.initFromXml(pAttributes);
			vSvc.addRemoteContentProvider(vSpi);
			return true;
		}
		if(pLocalName == TAG_aliasDomain){
			vSvc.addAliasDomain(new AliasDomain(pAttributes.getValue("alias"), replaceSystemProps(pAttributes.getValue("url"))));
			return true;
		}
		// Element names missing from the register fall through to the base loader.
		Class<? extends IRewriteUrl> vRwClass = IRewriteUrl.REGISTER.get(pLocalName);
		if(vRwClass != null){
			IRewriteUrl vRw = vRwClass.getDeclaredConstructor().newInstance();
			vRw.initFromXml(pAttributes);
			// Example: for rewriteUrlChain containing switchPrefixUrl, the chain becomes one
			// migration rule and is pushed, so switchPrefixUrl is added to the chain instead of
			// becoming a rule of its own.
			if(fChains.isEmpty()){
				vSvc.addMigrateUrl(new MigrateUrl(vRw));
			}else{
				fChains.peek().addRewriter(vRw);
			}
			// Pushed only after being added, so a chain joins its parent or the rules, never
			// itself.
			if(vRw instanceof ChainRCRw){
				fChains.push((ChainRCRw)vRw);
			}
			return true;
		}
		return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
	}

	@Override
	protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
		// Pops only for element names registered to ChainRCRw, matching each push done at start.
		if(!fChains.isEmpty() && IRewriteUrl.REGISTER.get(pLocalName) == ChainRCRw.class){
			fChains.pop();
		}
	}

}
