/*
 * Ordered permission levels; lessThan compares declaration order, from NoAuth lowest to Admin
 * highest.
 */
package gm;

public enum AuthLevel {
    NoAuth,//无权限
    Inherit,//父节点继承权限
    Auth,//具有查看权限
    Admin;//有管理员权限
    
    public boolean lessThan(AuthLevel authLevel) {
        return ordinal() < authLevel.ordinal();
    }
}
