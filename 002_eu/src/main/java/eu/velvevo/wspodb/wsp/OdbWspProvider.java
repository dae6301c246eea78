package eu.velvevo.wspodb.wsp;

import eu.velvevo.orient.IDbDriver;
import eu.velvevo.wsp.provider.IWspProvider;

/**
 * Les ateliers stockés dans OrientDB. Placeholder of issue #13 so that the model generator
 * compiles: the provider itself is written by issue #12, whose class replaces this one.
 */
public abstract class OdbWspProvider implements IWspProvider {

  public abstract IDbDriver getDbDriver();

}
