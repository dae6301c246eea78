package eu.velvevo.core.service.remotecontent;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.util.collections.IPredicate;
import eu.velvevo.commons.util.net.UrlPredicates;

import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Un fournisseur de contenus distants, pour les URLs que son prédicat retient.
 */
public abstract class RemoteContentSpi {

	protected IPredicate<URL> fPredicate;

	protected SvcRemoteContent fSvc;

	/**
	 * Lit l'élément provider de la configuration : ipLocal et ipPrivate ("true" : exigées, "false" :
	 * refusées) posent un prédicat sur les adresses de l'hôte.
	 */
	public void initFromXml(Attributes pAtts) {
		// Either attribute alone is enough to build the predicate. An absent one stays null and
		// that check is not set.
		String vLocal = pAtts.getValue("ipLocal"), vPrivate = pAtts.getValue("ipPrivate");
		if(vLocal != null || vPrivate != null){
			// Boolean.valueOf gives true only for "true", ignoring case. Any other value counts as
			// false.
			fPredicate = new UrlPredicates.InetAddrMatcher().setIpLocal(vLocal != null ? Boolean.valueOf(vLocal) : null).setIpPrivate(vPrivate != null ? Boolean.valueOf(vPrivate) : null);
		}
	}

	public void initAndLinkSvc(SvcRemoteContent pSvc) {
		fSvc = pSvc;
	}

	public boolean match(URL pUrl) {
		// Without ipLocal and ipPrivate the provider accepts every URL.
		return fPredicate == null || fPredicate.match(pUrl);
	}

	/**
	 * Une URL retenue par le fournisseur peut être demandée.
	 */
	public Boolean isRequestable(URL pUrl, String pMethod) {
		// Subclasses can return FALSE or null. SendRequest treats anything but TRUE as a refusal.
		return Boolean.TRUE;
	}

	public abstract ISrcNode getContent(URL pUrl, boolean pRequireScDepot);

	public abstract String getFilename(URL pUrl);

	public abstract String getContentType(URL pUrl);

	public abstract int getStatus(URL pUrl);

	public abstract Map<String, Object> getScDepotInfoViews(URL pUrl);

	public abstract String getPermaLink(URL pUrl);

	public abstract boolean isFromScDepot(URL pUrl);

	public abstract URLConnection openUrlForInternalUse(URL pUrl);

}
