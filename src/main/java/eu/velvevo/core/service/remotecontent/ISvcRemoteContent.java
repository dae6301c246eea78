package eu.velvevo.core.service.remotecontent;

import com.velvevo.src.ISrcNode;

import eu.velvevo.src.transform.TfmParams;

import java.net.URLConnection;
import java.util.Map;

/**
 * Accès aux contenus distants par leur URL (éventuellement un alias), après migration de l'URL.
 */
public interface ISvcRemoteContent {

	/**
	 * pUrl may be an alias. It is resolved and migrated before a provider is chosen.
	 */
	ISrcNode getContent(String pUrl, boolean pRequireScDepot);

	/**
	 * @param pTransformParams chaîne de transformations appliquée au contenu, ou null.
	 */
	ISrcNode getContent(String pUrl, boolean pRequireScDepot, TfmParams pTransformParams);

	String getFilename(String pUrl);

	String getContentType(String pUrl);

	int getStatus(String pUrl);

	String getScDepotViewLocation(String pUrl, String pViewCode);

	String getScPortalViewLocation(String pUrl, String pViewCode);

	Map<String, Object> getScDepotInfoViews(String pUrl);

	Map<String, Object> getScPortalInfoViews(String pUrl);

	String getPermaLink(String pUrl);

	String getLiveLink(String pUrl);

	boolean isFromScDepot(String pUrl);

	boolean isFromScPortal(String pUrl);

	/**
	 * Applies only the migration rules. The string comes back unchanged when no rule applies.
	 */
	String migrateUrl(String pUrl);

	/**
	 * Gives "alias:chemin" when the migrated URL starts with an alias's base address.
	 */
	String aliasUrl(String pUrl);

	/**
	 * Reverses aliasUrl. A string without a known alias comes back unchanged.
	 */
	String unaliasUrl(String pUrl);

	/**
	 * The connection comes from the first provider that accepts the URL.
	 */
	URLConnection openUrlForInternalUse(String pUrl);

}
