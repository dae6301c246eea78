package eu.velvevo.orient.utils.collection;

import java.util.List;
import java.util.Map;

/**
 * Map qui garde les valeurs retirées ou remplacées depuis startRecording().
 */
public interface IRecordableMap<K, V> extends Map<K, V> {

  /**
   * Oublie les valeurs retirées jusqu'ici.
   */
  void startRecording();

  /**
   * @return les valeurs retirées depuis startRecording (ou le dernier appel), la liste est vidée.
   */
  List<V> popRemovedValues();

}
