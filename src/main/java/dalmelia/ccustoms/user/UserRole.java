package dalmelia.ccustoms.user;

/**
 * 시스템 사용자 역할.
 */
public enum UserRole {
    /**
     * Renaming a constant changes the strings that name() and valueOf() use.
     */
    ADMIN,
    STAFF
}
