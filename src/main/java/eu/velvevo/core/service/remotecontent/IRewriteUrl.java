package eu.velvevo.core.service.remotecontent;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.xml.sax.Attributes;

/**
 * Une réécriture d'URL, déclarée dans la configuration par un élément dont le nom est sa clé
 * dans REGISTER.
 */
public interface IRewriteUrl {

	/**
	 * Shared by all threads. Maps the configuration element name to its class, and is filled by
	 * static blocks such as the one in SvcRemoteContent.
	 */
	Map<String, Class<? extends IRewriteUrl>> REGISTER = new ConcurrentHashMap<>();

	void initFromXml(Attributes pAtts);

	boolean match(URL pUrl);

	/**
	 * The returned URL replaces the input for the next rules.
	 */
	URL rewrite(URL pUrl) throws MalformedURLException;

}
