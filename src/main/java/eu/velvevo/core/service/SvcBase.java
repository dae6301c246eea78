/*
 * Holds the code and universe a service is declared under and gives empty lifecycle hooks, so a
 * subclass only has to supply newDialog and override the steps it needs.
 */
package eu.velvevo.core.service;

import eu.velvevo.core.universe.IUniverse;

/**
 * Base des services.
 */
public abstract class SvcBase implements IService {

  protected IUniverse fUniverse;

  protected String fSvcCode;

  @Override
  public String getSvcCode() {
    return fSvcCode;
  }

  @Override
  public IUniverse getUniverse() {
    return fUniverse;
  }

  /**
   * Déclare ce service sous le code pCode dans l'univers.
   */
  public void declareInUniverse(IUniverse pUniverse, String pCode) {
    // Both fields are set before declareService is called, so getSvcCode and getUniverse already
    // answer while the universe records this service.
    fUniverse = pUniverse;
    fSvcCode = pCode;
    ((IUniverse.IUniverseInternal) pUniverse).declareService(pCode, this);
  }

  /**
   * Par défaut, aucune interface.
   */
  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    return null;
  }

  @Override
  public abstract ISvcDialog newDialog();

  @Override
  public void initAndLinkSvcs() {
  }

  @Override
  public void startSvc() {
  }

  @Override
  public void stopSvc() {
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[" + fSvcCode + "]";
  }

}
