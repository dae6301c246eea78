/*
 * Serves http and https URLs as remote content through HttpURLConnection objects that do not
 * follow redirects, so a 3xx answer counts as a non-200 status and its target is never fetched.
 * getContent sends the default GET and hands the open body stream to a one-shot source node.
 * Filename, content type and status each send a separate HEAD request through head(). When the
 * scDepot attribute is true, getScDepotInfoViews fetches the InfoViews JSON of a resource and
 * getPermaLink reads its permaLink entry, falling back to the URL itself.
 */
package eu.velvevo.core.service.remotecontent.spi;

import com.velvevo.s.fw.utils.HUrl;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.helpers.util.SrcNodeNull;
import com.velvevo.src.helpers.util.SrcNodeOneShot;

import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.service.remotecontent.RemoteContentSpi;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

/**
 * Fournisseur des URLs http et https. Les redirections ne sont pas suivies : leur cible n'est pas
 * passée au prédicat.
 * <p>
 * Avec scDepot="true" ses serveurs sont des dépôts : le JSON d'une ressource, à
 * &lt;url&gt;?{@value #QUERY_infoViews}, décrit ses vues ({"views":{code:{"path":...} ou
 * {"subPaths":[...]}}}) et son lien permanent ("permaLink").
 */
public class HttpRCSpi extends RemoteContentSpi {

	/**
	 * Query that asks a depot server for a resource's InfoViews JSON; getScDepotInfoViews appends
	 * it after '?' or '&'.
	 */
	public static final String QUERY_infoViews = "cdaction=InfoViews";

	/**
	 * Captures the filename value of a Content-Disposition header up to a quote or semicolon; e.g.
	 * attachment; filename="report.pdf" gives report.pdf.
	 */
	protected static final Pattern FILENAME = Pattern.compile("filename\\s*=\\s*\"?([^\";]+)");

	/**
	 * True only when the scDepot attribute reads "true" ignoring case. It gates getContent with
	 * pRequireScDepot, getScDepotInfoViews and isFromScDepot.
	 */
	protected boolean fScDepot;

	@Override
	public void initFromXml(Attributes pAtts) {
		super.initFromXml(pAtts);
		// A missing attribute gives null, which parseBoolean turns into false.
		fScDepot = Boolean.parseBoolean(pAtts.getValue("scDepot"));
	}

	@Override
	public boolean match(URL pUrl) {
		String vProtocol = pUrl.getProtocol();
		// The protocol is tested first, so other schemes never reach the inherited predicate.
		return (vProtocol.equals("http") || vProtocol.equals("https")) && super.match(pUrl);
	}

	@Override
	public HttpURLConnection openUrlForInternalUse(URL pUrl) {
		try{
			// openConnection does not contact the server; the request goes out on the first call
			// that needs the response, such as getResponseCode.
			HttpURLConnection vCon = (HttpURLConnection)pUrl.openConnection();
			// With redirects off for this instance, a 301 or 302 surfaces as its own status and
			// the Location target is not requested.
			vCon.setInstanceFollowRedirects(false);
			return vCon;
		}catch(IOException e){
			// The IOException is rethrown unchecked, so callers of this override need no throws
			// clause.
			throw TunneledException.wrap(e);
		}
	}

	/**
	 * @return la connexion après une requête HEAD, ou null si le serveur ne répond pas.
	 */
	protected HttpURLConnection head(URL pUrl) {
		HttpURLConnection vCon = openUrlForInternalUse(pUrl);
		try{
			// HEAD asks only for headers, so the filename, type and status checks download no
			// body.
			vCon.setRequestMethod("HEAD");
			// Sends the request; an IOException at this point (no connection, timeout) becomes a
			// null result instead of an exception.
			vCon.getResponseCode();
			return vCon;
		}catch(IOException e){
			return null;
		}
	}

	@Override
	public ISrcNode getContent(URL pUrl, boolean pRequireScDepot) {
		// A caller that needs a depot gets an empty node from a non-depot provider without any
		// network call.
		if(pRequireScDepot && !fScDepot){
			return new SrcNodeNull();
		}
		HttpURLConnection vCon = openUrlForInternalUse(pUrl);
		try{
			// Any status other than 200, including redirects, 204 or 404, gives an empty node
			// after the connection is closed.
			if(vCon.getResponseCode() != HttpURLConnection.HTTP_OK){
				vCon.disconnect();
				return new SrcNodeNull();
			}
			// The node receives the open stream. Length is -1 without a Content-Length header, and
			// lastModified is 0 without a Last-Modified header.
			return new SrcNodeOneShot(vCon.getInputStream(), vCon.getContentLengthLong(), vCon.getLastModified(), vCon.getContentType());
		}catch(IOException e){
			throw TunneledException.wrap(e);
		}
	}

	/**
	 * Le nom donné par l'en-tête Content-Disposition, sinon le dernier segment du chemin.
	 */
	@Override
	public String getFilename(URL pUrl) {
		HttpURLConnection vCon = head(pUrl);
		// A failed HEAD (null) or a missing header falls through to the path-based name.
		String vDisposition = vCon != null ? vCon.getHeaderField("Content-Disposition") : null;
		Matcher vMatcher = vDisposition != null ? FILENAME.matcher(vDisposition) : null;
		if(vMatcher != null && vMatcher.find()){
			return vMatcher.group(1).trim();
		}
		String vPath = pUrl.getPath();
		// Passes the range after the last slash to HUrl.decodeURI with UTF-8. For /docs/report.pdf
		// that range is report.pdf; for a path ending in '/' or an empty path (lastIndexOf gives
		// -1, so the start is 0) the range is empty.
		return HUrl.decodeURI(vPath, vPath.lastIndexOf('/') + 1, vPath.length(), "UTF-8");
	}

	@Override
	public String getContentType(URL pUrl) {
		HttpURLConnection vCon = head(pUrl);
		// Null when the HEAD fails; otherwise the Content-Type header, which may itself be null.
		return vCon != null ? vCon.getContentType() : null;
	}

	/**
	 * @return le statut HTTP, -1 si le serveur ne répond pas.
	 */
	@Override
	public int getStatus(URL pUrl) {
		try{
			HttpURLConnection vCon = head(pUrl);
			// head() has already sent the request, so this reads its status. -1 covers both a
			// failed HEAD and an error on this read.
			return vCon != null ? vCon.getResponseCode() : -1;
		}catch(IOException e){
			return -1;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> getScDepotInfoViews(URL pUrl) {
		// A non-depot provider does not query the server and returns null.
		if(!fScDepot){
			return null;
		}
		try{
			String vUrl = pUrl.toExternalForm();
			int vRef = vUrl.indexOf('#');
			if(vRef >= 0){
				vUrl = vUrl.substring(0, vRef);
			}
			// The separator depends on the original query: '?' when there is none, '&' when one
			// exists.
			HttpURLConnection vCon = openUrlForInternalUse(new URL(vUrl + (pUrl.getQuery() == null ? '?' : '&') + QUERY_infoViews));
			// A non-200 answer, redirects included, means there is no info, and the result is
			// null.
			if(vCon.getResponseCode() != HttpURLConnection.HTTP_OK){
				vCon.disconnect();
				return null;
			}
			try(InputStream vIn = vCon.getInputStream()){
				// The body is decoded as UTF-8 whatever charset the server declares, and its
				// parsed value is taken as the top-level JSON object.
				return (Map<String, Object>)new JsonParser().parseValue(new String(vIn.readAllBytes(), StandardCharsets.UTF_8));
			}
		}catch(IOException e){
			throw TunneledException.wrap(e);
		}
	}

	@Override
	public String getPermaLink(URL pUrl) {
		Map<String, Object> vInfoViews = getScDepotInfoViews(pUrl);
		Object vPermaLink = vInfoViews != null ? vInfoViews.get("permaLink") : null;
		// Falls back to the URL's external form when the provider is not a depot, the depot
		// answers non-200, or the JSON has no permaLink. A non-string value is turned into text
		// with toString.
		return vPermaLink != null ? vPermaLink.toString() : pUrl.toExternalForm();
	}

	@Override
	public boolean isFromScDepot(URL pUrl) {
		// The answer depends only on the provider's configuration; pUrl is not examined.
		return fScDepot;
	}

}
