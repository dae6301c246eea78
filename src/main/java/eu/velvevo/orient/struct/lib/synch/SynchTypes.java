/*
 * Declares the synch.stamp struct, whose factory builds a new ValueStamp each time.
 */
package eu.velvevo.orient.struct.lib.synch;

import eu.velvevo.orient.recordstruct.struct.StructBase;

/**
 * Structures de synchronisation.
 */
public class SynchTypes {

  public static final StructBase<ValueStamp> STAMP = new StructBase<>("synch.stamp", ValueStamp::new);

}
