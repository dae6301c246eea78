package eu.velvevo.transform.util;

import com.velvevo.s.fw.utils.HParamsQueryString;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.streams.SrcFeatureStreams;
import com.velvevo.src.fs.mini.FsMiniFactory;
import com.velvevo.src.helpers.util.ZipperSrc;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.util.xml.IObjectLoader;
import eu.velvevo.src.transform.ITransform;
import eu.velvevo.src.transform.TfmBase;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.src.transform.TransformContentException;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.URL;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Ce transformer permet de piloter un transformer distant au travers d'un dialogue http.
 * L'entrée peut être : un flux, un fichier, un dossier ou un src ; la sortie : un fichier, un flux ou un src.
 * Un dossier est envoyé sous forme de zip. Si autorisé, un fichier ou un src peut être transmis par son chemin.
 * En cas d'échec de l'appel distant, la transformation peut être effectuée par le sous transformer local.
 */
public class TfmRemote extends TfmBase implements ITransform{

  /** L'url du tranformer distant : "remote.engine.url" */
  static public final String PROP_REMOTE_ENGINE_URL = "remote.engine.url";
  /** Autoriser l'utilisation des pathname dans le cas du src : "allow.src.as.filepath"  */
  static public final String PROP_ALLOW_SRC_AS_FILEPATH = "allow.src.as.filepath";
  /** Autoriser l'utilisation des pathname dans le cas du res : "allow.res.as.filepath"  */
  static public final String PROP_ALLOW_RES_AS_FILEPATH = "allow.res.as.filepath";
  /** Autoriser la transformation locale en cas d'echec de l'appel distant : "allow.local.transform.on.failure" */
  static public final String PROP_ALLOW_LOCALTRNASFORMONFAILURE = "allow.local.transform.on.failure";
  /** classe du transformer local (sous jacent) utilisé par ce transformer : "subTransformer.class" */
  static public final String PROP_SUBTRANSFORMER_CLASS = "subTransformer.class";
  /** préfixe d'une propriété qui sera transmise au sous transformer : "sub." */
  static public final String PROP_SUB_PREFIX = "sub.";

  /**
   * En milliseconde : défaut 10 000ms
   */
  static public int sConnectTimeout = 10000;

  static public TracePoint sTraceRemote = TraceMgr.register(TfmRemote.class.getName()+".sTraceRemote");

  /** Url du transformer distant */
  protected URL fRemoteEngine;
  /** Indique si l'on autorise les pathname dans le cas du src */
  protected boolean fAllowSrcAsFilePath;
  /** Indique si l'on autorise les pathname dans le cas du res */
  protected boolean fAllowResAsFilePath;
  /** Permet d'autoriser la transformation locale si l'appel distant n'a pas pu être effectué */
  protected boolean fAllowLocalTransformOnFailure = true;
  /** Le transformer local sous jacent (transformation locale, type mime, extension, etc.) */
  protected ITransformInternal fSubTransformer;

  public TfmRemote(){
  }

  public TfmRemote(ITransformInternal pSubTransformer, URL pRemoteEngine, boolean pAllowSrcAsFilePath, boolean pAllowResAsFilePath, boolean pAllowLocalTransformOnFailure){
    fSubTransformer = pSubTransformer;
    fRemoteEngine = pRemoteEngine;
    fAllowSrcAsFilePath = pAllowSrcAsFilePath;
    fAllowResAsFilePath = pAllowResAsFilePath;
    fAllowLocalTransformOnFailure = pAllowLocalTransformOnFailure;
  }

  @Override
  public String getTransformCode(){
    // Falls back to the sub-transformer's code when none is set here, so fSubTransformer must
    // already be set if fCode is null.
    return fCode==null?fSubTransformer.getTransformCode():fCode;
  }

  @Override
  public void transform(Object pSrc, Object pRes, TfmParams pParams) throws TransformContentException, Exception{
    // Only a false return (unsupported src or res, or remote engine unreachable) leads to the
    // local transform. Exceptions from the remote call (201, 202, other codes) propagate without
    // any local attempt.
    if (!remoteTransform(pSrc, pRes, pParams)){
      // Si transformer distant pas ok ET si autorisation locale, on effectue en local
      if (!fAllowLocalTransformOnFailure) throw new Exception("Remote transformation failed for : "+pParams);
      fSubTransformer.transform(pSrc, pRes, pParams);
    }
  }

  /**
   * Tente la transformation par le transformer distant.
   * @return true si la transformation distante a été effectuée, false si elle n'a pas pu l'être (src ou res non supporté, transformer distant non joignable).<br/>
   * Lance une TransformContentException si le transformer distant signale une erreur de contenu, une autre exception pour les autres erreurs distantes.<br/>
   */
  protected boolean remoteTransform(Object pSrc, Object pRes, TfmParams pParams) throws TransformContentException, Exception{

    // Kept outside the try so the finally block can disconnect whichever connection was opened.
    HttpURLConnection vCon = null;
    try{
      HParamsQueryString vQs = new HParamsQueryString();
      vQs.hAddParam("transformParams", pParams.getQueryStringFromThis());
      // The result type is checked before any connection is made, so an unsupported result returns
      // false without contacting the remote engine.
      if (pRes instanceof File){
        if (fAllowResAsFilePath) vQs.hAddParam("resPath", ((File)pRes).getCanonicalPath());
      }else if (pRes instanceof ISrcContent){
        if (fAllowResAsFilePath){
          String vFilePath = SrcFeatureAlternateUrl.getFilePath((ISrcContent)pRes);
          if (vFilePath!=null) vQs.hAddParam("resPath", vFilePath);
        }
      }else if (pRes instanceof OutputStream){
        // resultat en flux
      }else{
        // result impossible
        return false;
      }
      int vReturnCode;
      try{
        if (pSrc instanceof InputStream){
          vQs.hAddParam("srcFormat", "stream");
          vCon = prepareConnection(vQs);
          if (vCon == null) return false;
          vCon.setRequestMethod("POST");
          vCon.setDoOutput(true);
          OutputStream vOut = vCon.getOutputStream();
          StreamUtils.write((InputStream)pSrc, vOut);
          vOut.close();
        }else if (pSrc instanceof File){
          // With file paths allowed, only the canonical path is sent, with no body and the default
          // request method. The isFile and isDirectory tests are skipped in this case.
          if (fAllowSrcAsFilePath){
            vQs.hAddParam("srcFormat", "filePath");
            vQs.hAddParam("srcPath", ((File)pSrc).getCanonicalPath());
            vCon = prepareConnection(vQs);
            if (vCon == null) return false;
          }else if (((File)pSrc).isFile()){
            vQs.hAddParam("srcFormat", "stream");
            vQs.hAddParam("srcName", ((File)pSrc).getName());
            vCon = prepareConnection(vQs);
            if (vCon == null) return false;
            vCon.setRequestMethod("POST");
            // The length is known up front for a plain file. The folder branches below send no
            // Content-Length because the zip is produced while writing.
            vCon.addRequestProperty("Content-Length", Long.toString(((File)pSrc).length()));
            vCon.addRequestProperty("Content-Type", "application/octet-stream");
            vCon.setDoOutput(true);
            OutputStream vOut = vCon.getOutputStream();
            InputStream vIn = new FileInputStream((File)pSrc);
            try{
              StreamUtils.write(vIn, vOut);
            }finally{
              vIn.close();
            }
            vOut.close();
          }else if (((File)pSrc).isDirectory()){
            vQs.hAddParam("srcFormat", "zipFolder");
            vQs.hAddParam("srcName", ((File)pSrc).getName());
            vCon = prepareConnection(vQs);
            if (vCon == null) return false;
            vCon.setRequestMethod("POST");
            vCon.addRequestProperty("Content-Type", "application/octet-stream");
            vCon.setDoOutput(true);
            OutputStream vOut = vCon.getOutputStream();
            // The folder is wrapped as a src node so the same zipper as the ISrcNode folder branch
            // can stream it.
            ISrcNode vSrc = FsMiniFactory.newNodeFromCanonicalFile(((File)pSrc).getCanonicalFile(), true);
            ZipperSrc vZipper = new ZipperSrc();
            vZipper.zipSrcNode(vSrc, null, vOut);
            vOut.close();
          }else{
            // src impossible
            return false;
          }
        }else if (pSrc instanceof ISrcNode){
          // A path is sent only if allowed and the node exposes a file path. Otherwise the content
          // is sent according to its status: 1 is sent as a file stream, 2 as a zipped folder, and
          // anything else gives false.
          String vFilePath = fAllowSrcAsFilePath?SrcFeatureAlternateUrl.getFilePath((ISrcNode)pSrc):null;
          if (vFilePath!=null){
            vQs.hAddParam("srcFormat", "filePath");
            vQs.hAddParam("srcPath", vFilePath);
            vCon = prepareConnection(vQs);
            if (vCon == null) return false;
          }else{
            int vSt = ((ISrcNode)pSrc).getContentStatus();
            if (vSt==1){
              // contenu de type fichier
              vQs.hAddParam("srcFormat", "stream");
              vQs.hAddParam("srcName", ((ISrcNode)pSrc).getContentName());
              vCon = prepareConnection(vQs);
              if (vCon == null) return false;
              vCon.setRequestMethod("POST");
              vCon.addRequestProperty("Content-Type", "application/octet-stream");
              vCon.setDoOutput(true);
              vCon.addRequestProperty("Content-Length", Long.toString(((ISrcNode)pSrc).getContentSize()));
              OutputStream vOut = vCon.getOutputStream();
              InputStream vIn = ((ISrcNode)pSrc).newInputStream(false);
              try{
                StreamUtils.write(vIn, vOut);
              }finally{
                vIn.close();
              }
              vOut.close();
            }else if (vSt==2){
              // contenu de type dossier
              vQs.hAddParam("srcFormat", "zipFolder");
              vQs.hAddParam("srcName", ((ISrcNode)pSrc).getContentName());
              vCon = prepareConnection(vQs);
              if (vCon == null) return false;
              vCon.setRequestMethod("POST");
              vCon.addRequestProperty("Content-Type", "application/octet-stream");
              vCon.setDoOutput(true);
              OutputStream vOut = vCon.getOutputStream();
              ZipperSrc vZipper = new ZipperSrc();
              vZipper.zipSrcNode((ISrcNode)pSrc, null, vOut);
              vOut.close();
            }else{
              // src impossible
              return false;
            }
          }
        }else{
          // src impossible
          return false;
        }
        // vCon is non-null here, because every src branch either assigned it or returned.
        if (sTraceRemote.isEnabled()) sTraceRemote.publishDebug("Remote transformation call : "+vCon.getURL());
        vCon.connect();
        vReturnCode = vCon.getResponseCode();
      }catch(SocketException | SocketTimeoutException | UnknownHostException e){
        if (sTraceRemote.isEnabled()){
          LogMgr.publishException(e, "Remote transformation call failed.");
        }else{
          // si pas de trace, l'exception n'est pas journalisée
          LogMgr.removeException(e);
        }
        return false;
      }
      // 200 means the body is the result. The result target is written only in this case, so a
      // File result is created or truncated only after a successful call.
      if (vReturnCode == 200){
        if (sTraceRemote.isEnabled()) sTraceRemote.publishDebug("Remote transformation call ok : 200");
        if (pRes instanceof File){
          OutputStream vOut = new FileOutputStream((File)pRes);
          try{
            StreamUtils.write(vCon.getInputStream(), vOut);
          }finally{
            vOut.close();
          }
          return true;
        }else if (pRes instanceof ISrcContent){
          SrcFeatureStreams.writeFrom((ISrcContent)pRes, vCon.getInputStream());
          return true;
        }else{
          // resultat en flux
          StreamUtils.write(vCon.getInputStream(), (OutputStream)pRes);
          return true;
        }
      }else if (vReturnCode == 204){
        // 204 counts as success with nothing copied to the result.
        if (sTraceRemote.isEnabled()) sTraceRemote.publishDebug("Remote transformation call ok : 204");
        // pas de contenu en retour
        return true;
      }else if (vReturnCode == 201){
        // 201 is a content error on the remote side. The first ancestor's description becomes the
        // message, and the full remote log is attached.
        if (sTraceRemote.isEnabled()) sTraceRemote.publishDebug("Remote transformation call nok : 201");
        // exception sur le transformer distant => repompe le stacktrace, et repercute dans une transformcontentexception
        IObjectLoader<ILogMsg> vLogLoader = parseLogMsg(vCon);
        ILogMsg vMsg = vLogLoader.getLoadedObject();
        throw LogMgr.addMessage(new TransformContentException(vMsg.getFirstAncestorMsg().getDescription()), vMsg);
      }else if (vReturnCode == 202){
        // 202 is any other remote error, rebuilt from the log XML in the response.
        if (sTraceRemote.isEnabled()) sTraceRemote.publishDebug("Remote transformation call nok : 202");
        // exception sur le transformer distant => repompe le stacktrace
        IObjectLoader<ILogMsg> vLogLoader = parseLogMsg(vCon);
        throw LogMgr.newException(vLogLoader.getLoadedObject());
      }else{
        throw LogMgr.newException("Remote transformation failed.");
      }
    }finally{
      if (vCon != null) vCon.disconnect();
    }
  }

  protected IObjectLoader<ILogMsg> parseLogMsg(HttpURLConnection pCon){
    IObjectLoader<ILogMsg> vLogLoader = LogMgr.createLogXmlParser();
    try{
      // The reader is taken from a shared pool and must be returned in the finally block even if
      // parsing fails.
      XMLReader vXmlR = PoolXmlReader.singleton().popXmlReader(false, false);
      try{
        vLogLoader.initSaxHandlerForRoot(vXmlR);
        vXmlR.parse(new InputSource(pCon.getInputStream()));
      }finally{
        PoolXmlReader.singleton().freeXmlReader(vXmlR);
      }
    }catch(Exception e){
      // Parse errors are only published. The loader is returned anyway, holding whatever was
      // loaded.
      LogMgr.publishException(e);
    }
    return vLogLoader;
  }

  /**
   * Prépare la connexion vers le transformer distant, ou retourne null si elle n'a pas pu être créée.
   */
  protected HttpURLConnection prepareConnection(HParamsQueryString pQs) throws Exception{
    URL vUrl = null;
    try{
      vUrl = new URL (fRemoteEngine.getProtocol(), fRemoteEngine.getHost(), fRemoteEngine.getPort(), fRemoteEngine.getPath()+"?"+pQs.toString());
      HttpURLConnection vCon = (HttpURLConnection) vUrl.openConnection();
      // Only the connect timeout is set. openConnection does not connect, so failures here mostly
      // come from building the URL.
      vCon.setConnectTimeout(sConnectTimeout);
      vCon.setUseCaches(false);
      vCon.setAllowUserInteraction(false);
      return vCon;
    }catch(SocketException e){
      LogMgr.publishException(e, "Transform remote engine not available: "+vUrl, ILogMsg.LogType.Warning);
    }catch(Exception e){
      LogMgr.publishException(e, "Transform remote engine not available: "+vUrl, ILogMsg.LogType.Warning);
    }
    // null makes remoteTransform return false, which allows the local fallback.
    return null;
  }

  @Override
  public String getMimeType(TfmParams pParams) throws Exception{
    return fSubTransformer.getMimeType(pParams);
  }

  @Override
  public String getFileExtension(TfmParams pParams) throws Exception{
    return fSubTransformer.getFileExtension(pParams);
  }

  @Override
  public boolean isSrcAllowed(Class pClassSrc, TfmParams pParams){
    // Types handled by the remote path are always accepted. Others are accepted only if the
    // sub-transformer allows them.
    if (ISrcNode.class.isAssignableFrom(pClassSrc) || File.class.isAssignableFrom(pClassSrc) || InputStream.class.isAssignableFrom(pClassSrc)) return true;
    return fSubTransformer.isSrcAllowed(pClassSrc, pParams);
  }

  @Override
  public boolean isResAllowed(Class pClassRes, TfmParams pParams){
    if (ISrcNode.class.isAssignableFrom(pClassRes) || File.class.isAssignableFrom(pClassRes) || OutputStream.class.isAssignableFrom(pClassRes)) return true;
    return fSubTransformer.isResAllowed(pClassRes, pParams);
  }

	public URL getRemoteEngine(){
  	return fRemoteEngine;
  }

	public void setRemoteEngine(URL pRemoteEngine){
  	fRemoteEngine = pRemoteEngine;
  }

  public boolean isAllowSrcAsFilePath(){
  	return fAllowSrcAsFilePath;
  }

	public boolean isAllowResAsFilePath(){
  	return fAllowResAsFilePath;
  }

	public boolean isAllowLocalTransformOnFailure(){
  	return fAllowLocalTransformOnFailure;
  }

	public void setAllowSrcAsFilePath(boolean pAllowSrcAsFilePath){
  	fAllowSrcAsFilePath = pAllowSrcAsFilePath;
  }

	public void setAllowResAsFilePath(boolean pAllowResAsFilePath){
  	fAllowResAsFilePath = pAllowResAsFilePath;
  }

	public void setAllowLocalTransformOnFailure(boolean pAllowLocalTransformOnFailure){
  	fAllowLocalTransformOnFailure = pAllowLocalTransformOnFailure;
  }

	public ITransform getSubTransformer(){
  	return fSubTransformer;
  }

	public void setSubTransformer(ITransformInternal pSubTransformer){
  	fSubTransformer = pSubTransformer;
  }

  @Override
  public void setTransformProperty(String pKey, String pValue){
    // Values are parsed with Boolean.parseBoolean, so anything other than "true" (any case),
    // including null, gives false.
    if (pKey.equals(PROP_ALLOW_SRC_AS_FILEPATH)){
      fAllowSrcAsFilePath = Boolean.parseBoolean(pValue);
    }else if (pKey.equals(PROP_ALLOW_RES_AS_FILEPATH)){
      fAllowResAsFilePath = Boolean.parseBoolean(pValue);
    }else if (pKey.equals(PROP_ALLOW_LOCALTRNASFORMONFAILURE)){
      fAllowLocalTransformOnFailure = Boolean.parseBoolean(pValue);
    }else if (pKey.equals(PROP_SUBTRANSFORMER_CLASS)){
      try{
        fSubTransformer = (ITransformInternal)Class.forName(pValue).newInstance();
        fSubTransformer.setTransformCode(fCode);
      }catch(Exception e){
        throw LogMgr.wrapMessage(e, "SubTransforemer class '"+pValue+"' not found for remoteTransformation : "+getTransformCode());
      }
    }else if (pKey.startsWith(PROP_SUB_PREFIX)){
      // The prefix is stripped before forwarding, for example "sub.foo" is passed on as "foo".
      // Unknown keys without the prefix are ignored.
      fSubTransformer.setTransformProperty(pKey.substring(PROP_SUB_PREFIX.length()), pValue);
    }
  }

  @Override
  public void setTransformProperty(String pKey, URL pUrl){
    // Only the remote engine URL and "sub." keys are handled by the URL overload. Any other key is
    // ignored.
    if (pKey.equals(PROP_REMOTE_ENGINE_URL)){
      fRemoteEngine = pUrl;
    }else if (pKey.startsWith(PROP_SUB_PREFIX)){
      fSubTransformer.setTransformProperty(pKey.substring(PROP_SUB_PREFIX.length()), pUrl);
    }
  }

}
