package com.velvevo.src.feature.roles;

/**
 * Un point d'accroche sur le calcul des rôles du user courant, déclaré par un module de type
 * d'item.
 */
public interface IUserRolesHook {
}
