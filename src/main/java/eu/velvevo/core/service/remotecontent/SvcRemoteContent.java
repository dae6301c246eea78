/*
 * Most URL queries here parse the string with getUrl, which unaliases it, then apply every
 * matching MigrateUrl rule in list order, and hand the result to the first registered
 * RemoteContentSpi whose match accepts it. Providers, migration rules and alias domains are added
 * through the add methods. initAndLinkSvcs then looks up the authenticator, installs a default
 * HTTP provider if none was added, and links each provider back to this service. One getContent
 * variant can pipe the provider node through a chain of transforms, passing temporary files
 * between steps. When no provider matches, each query returns its own fallback: an empty node,
 * null, -1, false, or the input URL.
 */
package eu.velvevo.core.service.remotecontent;

import com.velvevo.s.fw.utils.HUrl;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.helpers.util.SrcNodeNull;
import com.velvevo.src.helpers.util.SrcNodeOneShot;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.IUrlSecurityCtrl;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.util.lang.FileUtils;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.commons.util.net.UrlPredicates;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.core.service.authenticator.ISvcAuthenticator;
import eu.velvevo.core.service.remotecontent.rewriteurl.ChainRCRw;
import eu.velvevo.core.service.remotecontent.rewriteurl.SwitchDomainRCRw;
import eu.velvevo.core.service.remotecontent.rewriteurl.SwitchPrefixUrlRCRw;
import eu.velvevo.core.service.remotecontent.spi.HttpRCSpi;
import eu.velvevo.core.service.transform.SvcTransform;
import eu.velvevo.src.transform.ITransform;
import eu.velvevo.src.transform.ITransformMgr;
import eu.velvevo.src.transform.TfmParams;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SvcRemoteContent extends SvcBase implements ISvcRemoteContent, IUrlSecurityCtrl {

	static{
		// Runs once at class load and maps three names to rewrite-URL classes in the shared
		// IRewriteUrl.REGISTER map.
		IRewriteUrl.REGISTER.put("rewriteUrlChain", ChainRCRw.class);
		IRewriteUrl.REGISTER.put("switchDomain", SwitchDomainRCRw.class);
		IRewriteUrl.REGISTER.put("switchPrefixUrl", SwitchPrefixUrlRCRw.class);
	}

	protected ISvcAuthenticator fSvcAuth;
	/**
	 * Order matters, because every lookup stops at the first provider whose match accepts the URL,
	 * so earlier entries win. If the list is still empty when initAndLinkSvcs runs, a default HTTP
	 * provider is added.
	 */
	protected List<RemoteContentSpi> fProviderList = new ArrayList<RemoteContentSpi>();
	/**
	 * Null until the first addMigrateUrl. Rules apply in insertion order, and each matching rule
	 * rewrites the output of the previous one.
	 */
	protected List<MigrateUrl> fMigrates;
	/**
	 * Keyed by each alias's getAlias() name. unaliasUrl looks entries up by URL scheme, and adding
	 * a second alias with the same name replaces the first.
	 */
	protected Map<String, AliasDomain> fAliases;

	/**
	 * Picks the first source form the transform accepts, in this order: the node itself, a File
	 * for the node's alternate file path, or an input stream. If it accepts none of these, the
	 * node is copied into a temporary file.
	 */
	protected static Object getTransformSrc(ISrcNode pFrom, ITransform pTfm, TfmParams pParams, List<File> pTmpFilesToDelete) throws Exception {
		if(pTfm.isSrcAllowed(pFrom.getClass(), pParams)){
			return pFrom;
		}
		String vPath = SrcFeatureAlternateUrl.getFilePath(pFrom);
		if((vPath != null) && pTfm.isSrcAllowed(File.class, pParams)){
			return new File(vPath);
		}
		if(pTfm.isSrcAllowed(InputStream.class, pParams)){
			return pFrom.newInputStream(true);
		}
		// The copy is recorded in pTmpFilesToDelete so that the caller removes it after the chain
		// has run.
		File vFileSrc = File.createTempFile("rmCt", "");
		pTmpFilesToDelete.add(vFileSrc);
		try(OutputStream vOut = new FileOutputStream(vFileSrc)){
			StreamUtils.write(pFrom.newInputStream(false), vOut);
		}
		return vFileSrc;
	}

	/**
	 * Used for every transform after the first, where the source is the previous step's temporary
	 * file. The file is passed as is if accepted, otherwise as a buffered stream opened on it.
	 */
	protected static Object getTransformSrc(File pFrom, ITransform pTfm, TfmParams pParams) throws Exception {
		if(pTfm.isSrcAllowed(File.class, pParams)){
			return pFrom;
		}
		return new BufferedInputStream(new FileInputStream(pFrom));
	}

	/**
	 * The transform writes either straight into the File or into a buffered stream opened on it.
	 */
	protected static Object getTransformResult(File pResult, ITransform pTfm, TfmParams pParams) throws Exception {
		if(pTfm.isResAllowed(File.class, pParams)){
			return pResult;
		}
		return new BufferedOutputStream(new FileOutputStream(pResult));
	}

	/**
	 * Deletes its file when the stream is closed, even if closing the underlying stream throws.
	 * This keeps the final transform output on disk exactly as long as the consumer reads it.
	 */
	protected static class FileInputStreamAutoDelete extends FilterInputStream {
		protected File fFile;

		protected FileInputStreamAutoDelete(File pFile) throws FileNotFoundException {
			super(new FileInputStream(pFile));
			fFile = pFile;
		}

		@Override
		public void close() throws IOException {
			try{
				super.close();
			}finally{
				FileUtils.deleteFiles(fFile);
			}
		}
	}

	@Override
	public <T> T getAdapted(Class<T> pInterface) {
		// Only IUrlSecurityCtrl is answered by this service itself; every other interface goes to
		// SvcBase.
		if(pInterface == IUrlSecurityCtrl.class){
			return (T)this;
		}
		return super.getAdapted(pInterface);
	}

	@Override
	public ISvcDialog newDialog() {
		return new SvcRemoteContentDialog(this);
	}

	public ISvcAuthenticator getSvcAuth() {
		return fSvcAuth;
	}

	/**
	 * @see eu.velvevo.core.service.remotecontent.ISvcRemoteContent#getContent(java.lang.String, boolean)
	 *
	 * Recherche le provider capable de gérer l'url.
	 */
	@Override
	public ISrcNode getContent(String pUrl, boolean pRequireScDepot) {
		URL vUrl = migrateUrl(getUrl(pUrl));
		for(RemoteContentSpi vProvider : fProviderList){
			if(vProvider.match(vUrl)){
				return vProvider.getContent(vUrl, pRequireScDepot);
			}
		}
		// Unmatched URLs give an empty SrcNodeNull rather than null.
		return new SrcNodeNull();
	}

	/**
	 * Like getContent without parameters, but it can post-process the matched node through the
	 * transform chain that starts at pTransformParams. Any checked failure is rethrown unchecked.
	 */
	@Override
	public ISrcNode getContent(String pUrl, boolean pRequireScDepot, TfmParams pTransformParams) {
		URL vUrl = migrateUrl(getUrl(pUrl));
		for(RemoteContentSpi vProvider : fProviderList){
			if(vProvider.match(vUrl)){
				try{
					ISrcNode vFirstSrc = vProvider.getContent(vUrl, pRequireScDepot);
					if(vFirstSrc == null){
						// A provider that returns null yields null here, unlike the no-match case.
						return null;
					}
					if(pTransformParams == null){
						return vFirstSrc;
					}
					ITransformMgr vTransformerMgr = SvcTransform.getTransformMgr(getUniverse());
					List<File> vFilesToDel = new ArrayList<File>();
					File vLastDst = null;
					ITransform vTfm = null;
					// Follows getNextTransform links, skipping any params the manager cannot
					// resolve. The first resolved step reads the provider node, and each later
					// step reads the previous step's temporary file. For two resolved steps A and
					// B: A writes tmp1 from the node, B reads tmp1 and writes tmp2, tmp1 is queued
					// for deletion, and tmp2 is returned.
					for(TfmParams vTfmParams = pTransformParams; vTfmParams != null; vTfmParams = vTfmParams.getNextTransform()){
						vTfm = vTransformerMgr.getTransform(vTfmParams);
						if(vTfm == null){
							continue;
						}
						if(vLastDst == null){
							vLastDst = File.createTempFile("rmCt", "");
							vTfm.transform(getTransformSrc(vFirstSrc, vTfm, vTfmParams, vFilesToDel), getTransformResult(vLastDst, vTfm, vTfmParams), vTfmParams);
						}else{
							// The previous result is the source of the next transform.
							File vPrevDst = vLastDst;
							vFilesToDel.add(vPrevDst);
							vLastDst = File.createTempFile("rmCt", "");
							vTfm.transform(getTransformSrc(vPrevDst, vTfm, vTfmParams), getTransformResult(vLastDst, vTfm, vTfmParams), vTfmParams);
						}
					}
					// No resolved transform: the provider node is the content.
					if(vLastDst == null){
						return vFirstSrc;
					}
					// Removes intermediate outputs and any copy made from the node. The last
					// output is excluded because the returned stream owns it.
					for(File vFile : vFilesToDel){
						FileUtils.deleteFiles(vFile);
					}
					// The length is read once all transforms have finished. The MIME type is asked
					// of the last resolved transform, passing the params of the chain's last link.
					return new SrcNodeOneShot(new FileInputStreamAutoDelete(vLastDst), vLastDst.length(), System.currentTimeMillis(),
							vTfm != null ? vTfm.getMimeType(pTransformParams.getLastTransform()) : null);
				}catch(Exception e){
					throw TunneledException.wrap(e);
				}
			}
		}
		return new SrcNodeNull();
	}

	/**
	 * @see eu.velvevo.core.service.remotecontent.ISvcRemoteContent#getFilename(java.lang.String)
	 */
	@Override
	public String getFilename(String pUrl) {
		URL vUrl = migrateUrl(getUrl(pUrl));
		for(RemoteContentSpi vProvider : fProviderList){
			if(vProvider.match(vUrl)){
				return vProvider.getFilename(vUrl);
			}
		}
		return null;
	}

	/**
	 * @see eu.velvevo.core.service.remotecontent.ISvcRemoteContent#getContentType(java.lang.String)
	 */
	@Override
	public String getContentType(String pUrl) {
		URL vUrl = migrateUrl(getUrl(pUrl));
		for(RemoteContentSpi vProvider : fProviderList){
			if(vProvider.match(vUrl)){
				return vProvider.getContentType(vUrl);
			}
		}
		return null;
	}

	/**
	 * @see eu.velvevo.core.service.remotecontent.ISvcRemoteContent#getStatus(java.lang.String)
	 */
	@Override
	public int getStatus(String pUrl) {
		URL vUrl = migrateUrl(getUrl(pUrl));
		for(RemoteContentSpi vProvider : fProviderList){
			if(vProvider.match(vUrl)){
				return vProvider.getStatus(vUrl);
			}
		}
		return -1;
	}

	/**
	 * @see eu.velvevo.core.service.remotecontent.ISvcRemoteContent#getScDepotViewLocation(java.lang.String, java.lang.String)
	 */
	@Override
	public String getScDepotViewLocation(String pUrl, String pViewCode) {
		URL vUrl = migrateUrl(getUrl(pUrl));
		for(RemoteContentSpi vProvider : fProviderList){
			if(vProvider.match(vUrl)){
				try{
					// The info map is expected to look like {"views": {viewCode: {"subPaths":
					// [...]} or {"path": ...}}}, and a missing level at any step gives null.
					Map<String, Object> vInfoViews = vProvider.getScDepotInfoViews(vUrl);

					if(vInfoViews == null){
						return null;
					}
					@SuppressWarnings("unchecked")
					Map<String, Object> vViews = (Map<String, Object>)vInfoViews.get("views");
					if(vViews == null){
						return null;
					}
					@SuppressWarnings("unchecked")
					Map<String, Object> vView = (Map<String, Object>)vViews.get(pViewCode);
					if(vView == null){
						return null;
					}

					@SuppressWarnings("unchecked")
					List<String> vSubPaths = (List<String>)vView.get("subPaths");
					if(vSubPaths == null){
						String vViewPath = (String)vView.get("path");
						if(vViewPath == null){
							return null;
						}
						String vEncodedViewPath = HUrl.hEncodeUrlQueryString(vViewPath,"utf-8" );
						URI vViewUri = vUrl.toURI().resolve(vEncodedViewPath);
						return vViewUri.toASCIIString();
					}
					if(vSubPaths.isEmpty()){
						return null;
					}
					return vUrl.toURI().toASCIIString().concat(vSubPaths.get(0));
				}catch(Exception e){
					throw LogMgr.wrapMessage(e, "Fail to get ScDepotViewLocation for : " + pUrl);
				}
			}
		}
		return null;
	}

	/**
	 * @see eu.velvevo.core.service.remotecontent.ISvcRemoteContent#getScPortalViewLocation(java.lang.String, java.lang.String)
	 */
	@Override
	public String getScPortalViewLocation(String pUrl, String pViewCode) {
		// The portal variants share the depot implementation.
		return getScDepotViewLocation(pUrl, pViewCode);
	}

	/**
	 * @see eu.velvevo.core.service.remotecontent.ISvcRemoteContent#getScDepotInfoViews(java.lang.String)
	 */
	@Override
	public Map<String, Object> getScDepotInfoViews(String pUrl) {
		URL vUrl = migrateUrl(getUrl(pUrl));
		for(RemoteContentSpi vProvider : fProviderList){
			if(vProvider.match(vUrl)){
				return vProvider.getScDepotInfoViews(vUrl);
			}
		}
		return null;
	}

	/**
	 * @see eu.velvevo.core.service.remotecontent.ISvcRemoteContent#getScPortalInfoViews(java.lang.String)
	 */
	@Override
	public Map<String, Object> getScPortalInfoViews(String pUrl) {
		return getScDepotInfoViews(pUrl);
	}

	/**
	 * @see eu.velvevo.core.service.remotecontent.ISvcRemoteContent#getPermaLink(java.lang.String)
	 */
	@Override
	public String getPermaLink(String pUrl) {
		URL vUrl = migrateUrl(getUrl(pUrl));
		for(RemoteContentSpi vProvider : fProviderList){
			if(vProvider.match(vUrl)){
				return vProvider.getPermaLink(vUrl);
			}
		}
		// With no matching provider, the permalink is the input string itself.
		return pUrl;
	}

	/**
	 * Suppression des liens de publications dans une URL scDepot (les sections entre '@' et '/').
	 *
	 * @see eu.velvevo.core.service.remotecontent.ISvcRemoteContent#getLiveLink(java.lang.String)
	 */
	@Override
	public String getLiveLink(String pUrl) {
		try{
			// The rewriting below only applies when the matching provider reports the URL as
			// coming from scDepot.
			if(!isFromScDepot(pUrl)){
				return pUrl;
			}
			int vEnd = pUrl.indexOf('?');
			if(vEnd < 0){
				vEnd = pUrl.length();
			}
			int vOffs = pUrl.indexOf('@');
			if((vOffs < 0) || (vOffs >= vEnd)){
				return pUrl;
			}
			int vPrev = 0;
			StringBuilder vSb = new StringBuilder(pUrl.length());
			while((vOffs >= 0) && (vOffs < vEnd)){
				vSb.append(pUrl, vPrev, vOffs);
				vPrev = pUrl.indexOf('/', vOffs + 1);
				// A '/' found only inside the query, or none at all, ends the skipped run at the
				// query start.
				if((vPrev < 0) || vPrev > vEnd){
					vPrev = vEnd;
				}
				vOffs = pUrl.indexOf('@', vPrev + 1);
			}
			vSb.append(pUrl, vPrev, vEnd);
			if(vEnd < pUrl.length()){
				vSb.append(pUrl, vEnd, pUrl.length());
			}
			return vSb.toString();
		}catch(Exception e){
			throw LogMgr.wrapMessage(e, "Fail to get liveLink for: " + pUrl);
		}
	}

	/**
	 * @see eu.velvevo.core.service.remotecontent.ISvcRemoteContent#isFromScDepot(java.lang.String)
	 */
	@Override
	public boolean isFromScDepot(String pUrl) {
		URL vUrl = migrateUrl(getUrl(pUrl));
		for(RemoteContentSpi vProvider : fProviderList){
			if(vProvider.match(vUrl)){
				return vProvider.isFromScDepot(vUrl);
			}
		}
		return false;
	}

	/**
	 * @see eu.velvevo.core.service.remotecontent.ISvcRemoteContent#isFromScPortal(java.lang.String)
	 */
	@Override
	public boolean isFromScPortal(String pUrl) {
		return isFromScDepot(pUrl);
	}

	@Override
	public String migrateUrl(String pUrl) {
		try{
			URL vUrl = new URL(pUrl);
			URL vResult = migrateUrl(vUrl);
			if(vResult == vUrl){
				return pUrl;
			}
			return vResult.toExternalForm();
		}catch(MalformedURLException e){
			throw TunneledException.wrap(e);
		}
	}

	@Override
	public String aliasUrl(String pUrl) {
		if(fAliases == null){
			return pUrl;
		}
		URL vUrl = migrateUrl(getUrl(pUrl));
		// Returns the first alias that matches. HashMap iteration gives no defined order if
		// several aliases match.
		for(AliasDomain vAlias : fAliases.values()){
			if(vAlias.match(vUrl)){
				return vAlias.alias(vUrl);
			}
		}
		return pUrl;
	}

	@Override
	public String unaliasUrl(String pUrl) {
		if(fAliases == null){
			return pUrl;
		}
		// The text before the first ':' is used as the alias key. A string starting with ':' is
		// left unchanged.
		int vSep = pUrl.indexOf(':');
		if(vSep > 0){
			String vProtocol = pUrl.substring(0, vSep);
			AliasDomain vAlias = fAliases.get(vProtocol);
			if(vAlias != null){
				return vAlias.unalias(pUrl);
			}
		}
		return pUrl;
	}

	@Override
	public URLConnection openUrlForInternalUse(String pUrl) {
		URL vUrl = migrateUrl(getUrl(pUrl));
		for(RemoteContentSpi vProvider : fProviderList){
			if(vProvider.match(vUrl)){
				return vProvider.openUrlForInternalUse(vUrl);
			}
		}
		return null;
	}

	/**
	 * @see eu.velvevo.commons.security.IUrlSecurityCtrl#isRequestable(java.lang.String, java.lang.String)
	 */
	@Override
	public Boolean isRequestable(String pUrl, String pMethod) {
		URL vUrl = migrateUrl(getUrl(pUrl));
		for(RemoteContentSpi vProvider : fProviderList){
			if(vProvider.match(vUrl)){
				return vProvider.isRequestable(vUrl, pMethod);
			}
		}
		// URLs that no provider matches are reported as not requestable.
		return Boolean.FALSE;
	}

	@Override
	public void initAndLinkSvcs() {
		fSvcAuth = (ISvcAuthenticator)getUniverse().getService("authenticator");
		if(fProviderList.isEmpty()){
			HttpRCSpi vSpi = new HttpRCSpi();
			vSpi.fPredicate = new UrlPredicates.InetAddrMatcher().setIpLocal(Boolean.FALSE).setIpPrivate(Boolean.FALSE);
			fProviderList.add(vSpi);
		}
		for(RemoteContentSpi vProvider : fProviderList){
			vProvider.initAndLinkSvc(this);
		}
	}

	protected URL getUrl(String pUrl) {
		try{
			// Unaliasing happens before parsing, so an alias scheme unknown to java.net.URL can
			// still be used. A malformed result is rethrown as a TunneledException.
			return new URL(unaliasUrl(pUrl));
		}catch(MalformedURLException e){
			throw TunneledException.wrap(e);
		}
	}

	/**
	 * Every matching rule applies in turn. If none matches, the same URL object is returned, which
	 * the String overload depends on.
	 */
	protected URL migrateUrl(URL pUrl) {
		if(fMigrates != null){
			for(MigrateUrl vMigrateUrl : fMigrates){
				if(vMigrateUrl.match(pUrl)){
					pUrl = vMigrateUrl.rewrite(pUrl);
				}
			}
		}
		return pUrl;
	}

	public void addRemoteContentProvider(RemoteContentSpi pProvider) {
		fProviderList.add(pProvider);
	}

	public void addMigrateUrl(MigrateUrl pMigrate) {
		if(fMigrates == null){
			fMigrates = new ArrayList<MigrateUrl>();
		}
		fMigrates.add(pMigrate);
	}

	public void addAliasDomain(AliasDomain pAlias) {
		if(fAliases == null){
			fAliases = new HashMap<String, AliasDomain>();
		}
		fAliases.put(pAlias.getAlias(), pAlias);
	}

}
