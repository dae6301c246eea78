package eu.velvevo.core.dialog;

import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.core.universe.IUniverse;

/**
 * Stand-in for the agent engine: the context of a dialog (its universe and what it adapts to).
 */
public interface IContext extends IAdaptable {

  IUniverse getUniverse();

  /** @return a property given to the dialogs of this context, or null. */
  default Object getContextProperty(String pKey) {
    return null;
  }

  /** @return a value put in the buffer of this context by an agent, or null. */
  default Object getBuffer(String pKey) {
    return null;
  }

}
