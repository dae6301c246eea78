/*
 * Holds values for a fixed array of keys. A single cursor walks the keys in order for reading or
 * filling, and values for keys outside the array are dropped.
 */
package eu.velvevo.commons.util.collector;

import java.util.HashMap;
import java.util.Map;

/**
 * Collecteur sur une liste fixe de clés.
 */
public class DatasCollector implements IDatasCollector {

  protected String[] fKeys;
  protected Map<String, Object> fDatas = new HashMap<>();
  /**
   * Index of the next key to return. nextDataKey and nextUnfilledDataKey share it, so mixing calls
   * advances the same walk.
   */
  protected int fCursor;

  /**
   * The array is kept as given; a duplicate key is returned twice by the walk.
   */
  public DatasCollector(String... pKeys) {
    fKeys = pKeys;
  }

  @Override
  public void resetDatas() {
    fDatas.clear();
  }

  @Override
  public void startIterate() {
    fCursor = 0;
  }

  @Override
  public String nextDataKey() {
    return fCursor < fKeys.length ? fKeys[fCursor++] : null;
  }

  @Override
  public String nextUnfilledDataKey() {
    // A key that already holds a value, even null, is skipped because containsKey is tested. With
    // keys a, b, c and only b set, the calls return a, c, then null.
    while(fCursor < fKeys.length) {
      String vKey = fKeys[fCursor++];
      if(!fDatas.containsKey(vKey))
        return vKey;
    }
    return null;
  }

  @Override
  public Object getData(String pKey) {
    return fDatas.get(pKey);
  }

  @Override
  public void setData(String pKey, Object pValue) {
    // A key not in the array is ignored without error.
    for(String vKey : fKeys) {
      if(vKey.equals(pKey)) {
        fDatas.put(vKey, pValue);
        return;
      }
    }
  }

}
