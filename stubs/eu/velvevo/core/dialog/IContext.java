package eu.velvevo.core.dialog;

import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.core.universe.IUniverse;

/**
 * Stand-in for the agent engine: the context of a dialog (its universe and what it adapts to).
 */
public interface IContext extends IAdaptable {

  IUniverse getUniverse();

}
