package eu.velvevo.core.executor;

import eu.velvevo.commons.syntax.json.IJsonSerializer;

import java.util.HashMap;
import java.util.Map;

/**
 * Classe de base abstraite pour un {@link IJob}. Fournit un stockage "auto" de ses propriétés et sa sérialisation automatique.
 *
 *
 */
public abstract class JobBasic extends JobAbstract {

  // ========= Stockage des propriétés fournies à l'instantiation ==========

  /**
   * Les propriétés dans le format de {@link #initFromJson(Map)}.
   */
  protected Map<String, Object> fProps;

  /**
   * Constructeur par défaut qui ne fait rien.
   */
  public JobBasic() {
  }

  /**
   * Constructeur automatique en transmettant directement les propriétés sérialisées JSON reçues.
   *
   * @param pProps Les propriétés JSON.
   */
  public JobBasic(final Map<String, Object> pProps) {
    // initFromJson can be overridden and is called from this constructor, so an override runs
    // before the subclass's own field initializers.
    initFromJson(pProps);
  }

  /**
   * deserialise le job
   *
   * @param pProps les propriétés JSON.
   * @return this
   */
  @Override
  public IJob initFromJson(final Map<String, Object> pProps) {
    // The map is kept by reference, so later changes made by the caller show in the job and in its
    // JSON.
    fProps = pProps;
    return this;
  }

  // ========= Sérialisation du job ==========

  /**
   * On écrit simplement les propriétés.
   */
  @Override
  public void writeJson(final IJsonSerializer pJsn) {
    pJsn.val(fProps);
  }

  public Map<String, Object> getProps() {
    return fProps;
  }

  public Map<String, Object> getOrCreateProps() {
    // Creates the map on first use, so callers can add properties to a job built without any.
    if (fProps == null) {
      fProps = new HashMap<>();
    }
    return fProps;
  }

  public void setProps(final Map<String, Object> pProps) {
    fProps = pProps;
  }


}
