package eu.velvevo.core.universe;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.commons.util.xml.IObjectLoader;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Charge un univers depuis sa configuration XML :
 *
 * <pre>
 * &lt;universe&gt;
 *   &lt;initProperty key="dataRoot" value="..."/&gt;
 *   &lt;service type="...SvcXxxLoader" code="xxx"&gt;...&lt;/service&gt;
 *   &lt;userMgr type="...UserMgrLoader"&gt;...&lt;/userMgr&gt;
 * &lt;/universe&gt;
 * </pre>
 *
 * Chaque élément enfant qui porte un attribut type est lu par un loader de cette classe (un
 * IFragmentSaxHandler), qui reçoit le contexte de chargement. Un loader qui produit un IUserMgr en
 * fait le gestionnaire de users de l'univers. L'échec d'un loader est publié et le chargement
 * continue.
 */
public class UniverseLoader extends FragmentSaxHandlerBase {

  protected IFragmentSaxHandler fSubLoader;

  public UniverseLoader(UniverseLoaderContext pContext) {
    super(pContext);
  }

  /**
   * Lit la configuration pConfig dans un nouvel univers, sans le démarrer.
   */
  public static Universe loadUniverse(ISrcNode pConfig, IUniverse pParentUniverse) throws Exception {
    // The universe is returned loaded but not started; the caller runs startUniverse.
    Universe vUniverse = new Universe(pParentUniverse);
    UniverseLoader vLoader = new UniverseLoader(new UniverseLoaderContext(vUniverse, pParentUniverse, pConfig));
    SAXParserFactory vFactory = SAXParserFactory.newInstance();
    // Namespace awareness makes SAX fill the local names that xStartElement compares.
    vFactory.setNamespaceAware(true);
    XMLReader vReader = vFactory.newSAXParser().getXMLReader();
    vLoader.initSaxHandlerForRoot(vReader);
    // The stream is closed by try-with-resources even when parsing throws. A missing config raises
    // an exception.
    try (InputStream vIn = pConfig.newInputStream(true)) {
      if(vIn == null)
        throw LogMgr.newException("Universe config not found : %s", pConfig.getSrcUri());
      InputSource vSource = new InputSource(vIn);
      // The system id lets the parser resolve relative references and report locations in errors.
      vSource.setSystemId(pConfig.getSrcUri());
      vReader.parse(vSource);
    }
    return vUniverse;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if(isRootElt())
      return true;
    // Only direct children of the root are handled here; deeper elements belong to the sub-loader.
    if(fDepthTag != 2)
      return false;
    if(pLocalName == TAG_initProperty) {
      setInitProperty(pAttributes);
      return true;
    }
    String vType = pAttributes.getValue(TAG_xxx_ATT_type);
    // A child with no type and no initProperty role is ignored.
    if(vType == null)
      return false;
    // Cleared first, so a failure never leaves the previous child's loader in place.
    fSubLoader = null;
    try {
      // The class name may contain system properties, and the class needs a public no-arg
      // constructor.
      IFragmentSaxHandler vLoader = (IFragmentSaxHandler) Class.forName(replaceSystemProps(vType)).getDeclaredConstructor().newInstance();
      // The context is set before init so a UniverseSubLoaderBase already has its universe and
      // resolver.
      vLoader.setContext(getContext());
      fSubLoader = vLoader;
      vLoader.initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAttributes);
    } catch(Exception e) {
      LogMgr.publishException(e, "Loading '%s' of type '%s' failed.", pLocalName, vType);
      // Le reader est rendu à ce loader, qui ignore la suite du fragment.
      fXMLReader.setContentHandler(this);
      fSubLoader = null;
    }
    return true;
  }

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    // At the end of a typed child, an IUserMgr it produced becomes the universe's manager; a later
    // one replaces an earlier one.
    if(fDepthTag == 2 && fSubLoader instanceof IObjectLoader<?>) {
      Object vLoaded = ((IObjectLoader<?>) fSubLoader).getLoadedObject();
      if(vLoaded instanceof IUserMgr)
        ((UniverseLoaderContext) getContext()).getUniverse().setUserMgr((IUserMgr) vLoaded);
    }
    if(fDepthTag == 2)
      fSubLoader = null;
  }

}
