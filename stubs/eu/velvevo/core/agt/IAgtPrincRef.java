package eu.velvevo.core.agt;

/**
 * Stand-in for the agent engine: a reference to the main agent of a source, by its uri (null for
 * the source of the provider).
 */
public interface IAgtPrincRef {

  String getSrcUri();

}
