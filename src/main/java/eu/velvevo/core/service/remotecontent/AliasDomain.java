package eu.velvevo.core.service.remotecontent;

import java.net.URL;

/**
 * Alias d'une adresse de base : "http://serveur/base/chemin" s'écrit "alias:chemin".
 */
public class AliasDomain {

	protected String fAlias;

	protected String fUrl;

	public AliasDomain(String pAlias, String pUrl) {
		fAlias = pAlias;
		fUrl = pUrl;
	}

	public String getAlias() {
		return fAlias;
	}

	public boolean match(URL pUrl) {
		return pUrl.toExternalForm().startsWith(fUrl);
	}

	public String alias(URL pUrl) {
		// Precondition: match returned true, so dropping fUrl.length() characters removes exactly
		// the base prefix.
		return fAlias + ':' + pUrl.toExternalForm().substring(fUrl.length());
	}

	public String unalias(String pUrl) {
		// Skips the alias and its colon: for depot:x, 6 characters are dropped, leaving x.
		return fUrl + pUrl.substring(fAlias.length() + 1);
	}

}
