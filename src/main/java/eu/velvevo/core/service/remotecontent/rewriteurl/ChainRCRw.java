package eu.velvevo.core.service.remotecontent.rewriteurl;

import eu.velvevo.core.service.remotecontent.IRewriteUrl;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Réécritures appliquées à la suite, chacune à l'URL produite par les précédentes si elle la
 * retient (élément rewriteUrlChain, ses réécritures en éléments fils).
 */
public class ChainRCRw implements IRewriteUrl {

	protected List<IRewriteUrl> fRewriters = new ArrayList<IRewriteUrl>();

	public void addRewriter(IRewriteUrl pRewriter) {
		fRewriters.add(pRewriter);
	}

	@Override
	public void initFromXml(Attributes pAtts) {
	}

	@Override
	public boolean match(URL pUrl) {
		// The chain matches when any member matches the URL as given. An empty chain never
		// matches.
		for(IRewriteUrl vRw : fRewriters){
			if(vRw.match(pUrl)){
				return true;
			}
		}
		return false;
	}

	@Override
	public URL rewrite(URL pUrl) throws MalformedURLException {
		// Each member is tested against the URL left by the previous ones, so order matters.
		for(IRewriteUrl vRw : fRewriters){
			if(vRw.match(pUrl)){
				pUrl = vRw.rewrite(pUrl);
			}
		}
		return pUrl;
	}

}
