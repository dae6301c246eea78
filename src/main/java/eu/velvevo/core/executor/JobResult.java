package eu.velvevo.core.executor;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.IJsonisable;

import java.util.Map;

/**
 * Contient le résultat renvoyé par l'exécution d'un job.<br/>
 * <b>Sérialisation :</b> objet JSON portant le résultat sous la clé {@link #JSONKEY_system}.
 */
public class JobResult implements IJsonisable {

  // ========= Constantes de clé de propriété ==========

  /**
   * Clé de stockage du résultat de l'exécution du job via le call().
   */
  public static final String JSONKEY_system = "system";

  // ========= Variables d'objet ==========

  /**
   * l'objet retourné par la méthode call()
   */
  protected Object fSystemResult;

  /**
   * Constructeur qui crée un {@link JobResult} contenant seulement le résultat donné tel que retourné par la méthode {@link IJob#call()}.
   */
  public JobResult(final Object systemResult) {
    fSystemResult = systemResult;
  }

  /**
   * Accesseur à l'objet tel que retourné par la méthode {@link IJob#call()}.
   *
   * @return un objet
   */
  public Object getSystemResult() {
    return fSystemResult;
  }

  /**
   * Positionne le résultat de la méthode {@link IJob#call()}.
   *
   * @param pSystemResult le résultat.
   */
  public void setSystemResult(Object pSystemResult) {
    fSystemResult = pSystemResult;
  }

  // ========= Sérialisation du résultat ==========

  @Override
  public void writeJson(final IJsonSerializer pJsn) {
    // A null result still writes an empty object. Reading that object back sets the result to
    // null, so null round-trips.
    pJsn.startObject();
    if (fSystemResult != null) {
      pJsn.key(JSONKEY_system).val(fSystemResult);
    }
    pJsn.endObject();
  }

  public void initFromJson(final Map<String, Object> pObj) {
    // A null map leaves the current result unchanged, whereas a map without the "system" key
    // resets it to null.
    if (pObj == null) {
      return;
    }
    fSystemResult = pObj.get(JSONKEY_system);
  }

}
