package eu.velvevo.wspodb.struct;

import com.velvevo.src.feature.roles.IRolesSpecifier;

/**
 * Extension d'une source : les rôles accordés et refusés par user ou groupe.
 */
public interface IValueRolesSpecifier extends IRolesSpecifier {
}
