package eu.velvevo.userodb.config;

import eu.velvevo.orient.recordstruct.lib.link.StructLinkTiny;
import eu.velvevo.orient.recordstruct.lib.link.ValueLinkBsp;
import eu.velvevo.orient.recordstruct.lib.link.ValueRevLinksMUBsp;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueString;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.orient.recordstruct.struct.StructBase;
import eu.velvevo.userodb.struct.lib.ValueGroup;
import eu.velvevo.userodb.struct.lib.ValuePwdHisto;
import eu.velvevo.userodb.struct.lib.ValueUser;

/**
 * Structures des users et des groupes (cluster "users"), à déclarer au driver de la base
 * (&lt;structToDeclare class="eu.velvevo.userodb.config.UserOdbTypes"/&gt;) avant la lecture des
 * records.
 */
public class UserOdbTypes {

  /**
   * These codes name the structs; the link and reverse-link structs below use their own codes
   * under the same "userodb." prefix.
   */
  public static final StructBase<ValueUser> USER = new StructBase<>("userodb.user", ValueUser::new);

  public static final StructBase<ValueGroup> GROUP = new StructBase<>("userodb.group", ValueGroup::new);

  /**
   * ValuePwdHisto.getStruct returns this constant, so the constant and the value class must stay
   * paired.
   */
  public static final StructBase<ValuePwdHisto> PWDHISTO = new StructBase<>("userodb.pwdHisto", ValuePwdHisto::new);

  /** Dans le record d'un groupe, les membres qui le visent. */
  public static final StructBase<ValueRevLinksMUBsp<ValueString>> REVLINKS_USER_ISMEMBER = new StructBase<>("userodb.revLinks.isMember", ValueRevLinksMUBsp::new);

  /** Appartenance d'un user (ou d'un groupe) à un groupe ; sa propriété est le compte du groupe. */
  public static final StructLinkTiny LINK_USER_ISMEMBER = new StructLinkTiny("userodb.link.isMember", REVLINKS_USER_ISMEMBER, IValueLink.OnLinkedDeletion.removeLink, false, ValueLinkBsp::new);

}
