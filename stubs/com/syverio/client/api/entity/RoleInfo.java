package com.syverio.client.api.entity;

/**
 * Stand-in for the game SDK aggregator that channel plug-ins run in: the game's current role.
 */
public class RoleInfo {

    private final String roleId;
    private final String roleName;
    private final int roleLevel;

    public RoleInfo(String roleId, String roleName, int roleLevel) {
        this.roleId = roleId;
        this.roleName = roleName;
        this.roleLevel = roleLevel;
    }

    @Override
    public String toString() {
        return roleName + " (" + roleId + ", level " + roleLevel + ")";
    }
}
