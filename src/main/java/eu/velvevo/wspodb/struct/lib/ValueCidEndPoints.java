/*
 * Holds a list of CID end points as two parallel string arrays, manifest URLs and property texts,
 * plus a version counter, kept as a lazily decoded extension value of a source node. Every reader
 * calls unmarshall() first so the fields are decoded before use. updateCidEndPoint is the only
 * mutator: it checks the caller's version, edits both arrays at the same index, attaches or
 * removes this extension on the node's writable value and saves extensions, so initCidEndPoints
 * must have set the node first. writeToStream and readFromStream share one binary layout, and
 * writeJson emits the same data as JSON.
 */
package eu.velvevo.wspodb.struct.lib;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonReader;
import eu.velvevo.commons.syntax.json.JsonSerializerHandler;
import eu.velvevo.commons.util.collections.ArrayUtils;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueArrayString;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableLazyAbstract;
import eu.velvevo.wsp.item.ICidEndPoints;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;

import java.io.IOException;
import java.util.ConcurrentModificationException;

public class ValueCidEndPoints extends ValueUpdatableLazyAbstract<ValueCidEndPoints> implements IValueInitable, ICidEndPoints {

  /**
   * Leading format byte written by writeToStream; readFromStream skips it without checking its
   * value.
   */
  protected static final byte             VERS_SER_WSP     = (byte) 0x80;

  /**
   * Optimistic version counter, incremented by each updateCidEndPoint. Being a short, it wraps
   * from 32767 to -32768, and it is serialized as a short.
   */
  protected short                         fMvcc;

  /**
   * Parallel to fCidProperties: index i of each array describes the same end point, so every edit
   * changes both arrays at the same index.
   */
  protected ValueArrayString              fCidManifestUrl  = ValueArrayString.EMPTY;
  protected ValueArrayString              fCidProperties   = ValueArrayString.EMPTY;

  public ValueCidEndPoints() {
  }

  public ValueCidEndPoints(IValueOwnerAware pOwner) {
    super(pOwner);
  }

  @Override
  public IStruct<ValueCidEndPoints> getStruct() {
    return WspOdbTypes.CID_ENDPOINTS;
  }

  @Override
  public int countCidEndPoints() {unmarshall();
    return fCidManifestUrl.getPojo().length;
  }

  @Override
  public String getCidManifestUrl(int pIdx) {unmarshall();
    return fCidManifestUrl.getPojo()[pIdx];
  }

  @Override
  public String getCidProperties(int pIdx) {unmarshall();
    return fCidProperties.getPojo()[pIdx];
  }

  @Override
  public int getMvcc() {unmarshall();
    return fMvcc;
  }

  @Override
  public void updateCidEndPoint(int pIdx, int pCurrentMvcc, String pManifestUrl, String pProperties) throws ConcurrentModificationException {
    int vMvcc = getMvcc();
    int vS = fCidManifestUrl.getPojo().length;
    // Rejects stale callers: the versions must match, except that a caller passing 0 is accepted
    // while the list is empty. Example: stored version 5 with an empty list and caller passing 0
    // passes; stored 5 with two entries and caller passing 4 throws.
    if (vMvcc != pCurrentMvcc && (pCurrentMvcc != 0 || vS != 0)) throw new ConcurrentModificationException("Outdated cidEndPoints mvcc : " + pCurrentMvcc + " != " + vMvcc);
    if (pIdx == vS) {
      fCidManifestUrl = new ValueArrayString(ArrayUtils.splice(fCidManifestUrl.getPojo(), pIdx, 0, pManifestUrl));
      // Null properties are stored as an empty string, so both arrays hold only non-null text,
      // which writeJson later emits as JSON null.
      fCidProperties = new ValueArrayString(ArrayUtils.splice(fCidProperties.getPojo(), pIdx, 0, pProperties != null ? pProperties : ""));
    } else if (pManifestUrl == null) {
      fCidManifestUrl = new ValueArrayString(ArrayUtils.splice(fCidManifestUrl.getPojo(), pIdx, 1));
      fCidProperties = new ValueArrayString(ArrayUtils.splice(fCidProperties.getPojo(), pIdx, 1));
    } else {
      fCidManifestUrl = new ValueArrayString(ArrayUtils.splice(fCidManifestUrl.getPojo(), pIdx, 1, pManifestUrl));
      fCidProperties = new ValueArrayString(ArrayUtils.splice(fCidProperties.getPojo(), pIdx, 1, pProperties != null ? pProperties : ""));
    }
    setDirty();
    // The extension sits on the node only while it has entries. Removing the last entry deletes
    // it, and adding the first entry (vS was 0) attaches this value. Both paths need fStateless
    // set by initCidEndPoints.
    if (fCidManifestUrl.getPojo().length == 0) {
      fStateless.getWritableValue(true).deleteExtension(getStruct());
    } else if (vS == 0) {
      fStateless.getWritableValue(true).putExtension(this);
    }
    // The version moves after every edit, so a caller must reread getMvcc before its next update.
    fMvcc++;
    setDirty();
    fStateless.saveExtensions(false);
  }

  @Override
  public void writeJson(IJsonSerializer pJson) {
    try {
      pJson.startObject();
      pJson.key("mvcc").valNumber(getMvcc());
      String[] vManifests = fCidManifestUrl.getPojo();
      String[] vProps = fCidProperties.getPojo();
      pJson.key("endPoints").startArray();
      for (int i = 0; i < vManifests.length; i++) {
        pJson.startObject();
        pJson.key("manifestUrl").valString(vManifests[i]);
        pJson.key("cidProps");
        // Properties are JSON text. They are written as-is when the serializer exposes its raw
        // output, and otherwise parsed and replayed into the serializer. An empty string becomes
        // null.
        if (vProps[i].length() > 0) {
          Appendable vAppendable = pJson.getAppendable();
          if (vAppendable != null) {
            vAppendable.append(vProps[i]);
            pJson.valWrittenExternally();
          } else {
            JsonReader vReader = new JsonReader(new JsonSerializerHandler(pJson));
            vReader.parseValue(vProps[i]);
          }
        } else {
          pJson.valNull();
        }
        pJson.endObject();
      }
      pJson.endArray();
      pJson.endObject();
    } catch (IOException e) {
      throw TunneledException.wrap(e);
    }
  }

  /**
   * Takes only the two arrays from the source, which must be a ValueCidEndPoints or the cast
   * throws. The array values are shared by reference, and fMvcc keeps its own value.
   */
  @Override
  public <RET extends IValue<ValueCidEndPoints>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    unmarshall();
    ValueCidEndPoints vFrom = (ValueCidEndPoints) pFromValue;
    fCidManifestUrl = vFrom.fCidManifestUrl;
    fCidProperties = vFrom.fCidProperties;
    return (RET) this;
  }

  @Override
  protected void writeToStream(IStructWriter pWriter) {
    // Layout: format byte, version short, then each array, or null when it is empty.
    // readFromStream reads in the same order and turns null back into EMPTY.
    pWriter.startValue(getStruct(), 16383);
    pWriter.addAsByte(VERS_SER_WSP);
    pWriter.addAsShort(fMvcc);
    pWriter.addAsValueOrNull(fCidManifestUrl.getPojo().length == 0 ? null : fCidManifestUrl);
    pWriter.addAsValueOrNull(fCidProperties.getPojo().length == 0 ? null : fCidProperties);
    pWriter.endValue(getStruct());
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    initFromStream(pReader, pLen, pInitFromDb);
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    // Only a null pojo is accepted; any other value throws ConversionException.
    if (pPojo != null) throw new ConversionException(pStruct, pPojo);
  }

  @Override
  protected void readFromStream(StructReader pReader, int pLen, boolean pInitFromDb) {
    pReader.skipByte(); // byte = VERS_SER
    // This value is pushed as owner while the nested array values are decoded, and popped once
    // both arrays are read.
    pReader.pushOwner(this);
    fMvcc = pReader.getAsShort();
    fCidManifestUrl = (ValueArrayString) pReader.getAsValueOrNull();
    if (fCidManifestUrl == null) fCidManifestUrl = ValueArrayString.EMPTY;
    fCidProperties = (ValueArrayString) pReader.getAsValueOrNull();
    if (fCidProperties == null) fCidProperties = ValueArrayString.EMPTY;
    pReader.popOwner();
    // Values read from the database start clean; values from any other source are marked dirty so
    // they get written.
    fDirty = !pInitFromDb;
  }

  /**
   * Node whose writable value gains or loses this extension in updateCidEndPoint; null until
   * initCidEndPoints is called.
   */
  protected StatelessSrcNode fStateless = null;

  public ValueCidEndPoints initCidEndPoints(StatelessSrcNode pStatelessSrcNode) {
    fStateless = pStatelessSrcNode;
    return this;
  }

}
