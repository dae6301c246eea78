package eu.velvevo.core.service.remotecontent;

import eu.velvevo.commons.util.lang.TunneledException;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Règle de migration des URLs (anciennes adresses vers les nouvelles), par une réécriture.
 */
public class MigrateUrl {

	protected IRewriteUrl fRewriter;

	public MigrateUrl(IRewriteUrl pRewriter) {
		fRewriter = pRewriter;
	}

	public boolean match(URL pUrl) {
		return fRewriter.match(pUrl);
	}

	public URL rewrite(URL pUrl) {
		try{
			return fRewriter.rewrite(pUrl);
		}catch(MalformedURLException e){
			// The checked exception is tunneled so callers of rewrite need not declare it.
			throw TunneledException.wrap(e);
		}
	}

}
