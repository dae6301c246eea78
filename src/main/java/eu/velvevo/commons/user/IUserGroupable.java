package eu.velvevo.commons.user;

import java.util.List;

/**
 * Un user membre de groupes.
 */
public interface IUserGroupable {

  /**
   * Keys are interned by declareUserPropKey, so code may compare them with ==.
   */
  String PROP_groups = UserProps.declareUserPropKey("groups");
  String PROP_flattenedGroups = UserProps.declareUserPropKey("flattenedGroups");

  /**
   * @return les groupes dont le user est directement membre.
   */
  List<String> getGroups();

  /**
   * @return le compte du user et tous ses groupes, directs ou hérités.
   */
  String[] getFlattenedGroups();

  boolean isInGroup(String pGroup, boolean pRecursive);

}
