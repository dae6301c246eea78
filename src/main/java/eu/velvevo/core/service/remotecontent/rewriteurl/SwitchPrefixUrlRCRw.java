/*
 * Rewriter that replaces a literal, case-sensitive prefix of the full URL text.
 */
package eu.velvevo.core.service.remotecontent.rewriteurl;

import eu.velvevo.core.service.remotecontent.IRewriteUrl;

import java.net.MalformedURLException;
import java.net.URL;

import org.xml.sax.Attributes;

/**
 * Change le début des URLs : &lt;switchPrefixUrl from="http://hote/ancien/" to="https://hote/nouveau/"/&gt;.
 */
public class SwitchPrefixUrlRCRw implements IRewriteUrl {

	protected String fFrom;

	protected String fTo;

	@Override
	public void initFromXml(Attributes pAtts) {
		fFrom = pAtts.getValue("from");
		fTo = pAtts.getValue("to");
	}

	@Override
	public boolean match(URL pUrl) {
		return pUrl.toExternalForm().startsWith(fFrom);
	}

	@Override
	public URL rewrite(URL pUrl) throws MalformedURLException {
		return new URL(fTo + pUrl.toExternalForm().substring(fFrom.length()));
	}

}
