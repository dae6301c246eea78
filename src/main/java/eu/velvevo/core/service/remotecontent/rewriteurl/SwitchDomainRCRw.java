/*
 * Migration rewriter that replaces a URL's authority (host and port, compared ignoring case),
 * keeping its protocol, path, query and fragment.
 */
package eu.velvevo.core.service.remotecontent.rewriteurl;

import eu.velvevo.core.service.remotecontent.IRewriteUrl;

import java.net.MalformedURLException;
import java.net.URL;

import org.xml.sax.Attributes;

/**
 * Change de serveur : &lt;switchDomain from="ancien.hote[:port]" to="nouvel.hote[:port]"/&gt;.
 */
public class SwitchDomainRCRw implements IRewriteUrl {

	protected String fFrom;

	protected String fTo;

	@Override
	public void initFromXml(Attributes pAtts) {
		fFrom = pAtts.getValue("from");
		fTo = pAtts.getValue("to");
	}

	@Override
	public boolean match(URL pUrl) {
		return fFrom.equalsIgnoreCase(pUrl.getAuthority());
	}

	@Override
	public URL rewrite(URL pUrl) throws MalformedURLException {
		return new URL(pUrl.getProtocol() + "://" + fTo + pUrl.getFile() + (pUrl.getRef() != null ? "#" + pUrl.getRef() : ""));
	}

}
