package eu.velvevo.wsp.objecttype;

import com.velvevo.m.bdp.item.IHWorkspace;

import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.File;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Stand-in for the workspace engine: a type defined by an XML file of its workspace type.
 */
public abstract class ObjectTypeBase implements IObjectType.IObjectTypeInternal {

  protected final IHWorkspace fWorkspace;
  protected final String fUri;
  protected final File fDefinition;

  public ObjectTypeBase(IHWorkspace pWorkspace, String pUri, File pDefinition) {
    fWorkspace = pWorkspace;
    fUri = pUri;
    fDefinition = pDefinition;
  }

  @Override
  public IHWorkspace getWorkspace() {
    return fWorkspace;
  }

  /**
   * Reads the definition of this type into pTarget: pTarget itself, or a type inheriting it.
   */
  public void xLoadTypeParse(ItemType pTarget) throws Exception {
    XMLReader vReader = PoolXmlReader.singleton().popXmlReader(false, false);
    try {
      vReader.setContentHandler(new ItemTypeSaxHandler(vReader, pTarget, pTarget == this));
      vReader.parse(new InputSource(fDefinition.toURI().toString()));
    } finally {
      PoolXmlReader.singleton().freeXmlReader(vReader);
    }
  }

}
