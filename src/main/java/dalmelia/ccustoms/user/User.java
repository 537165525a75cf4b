/*
 * JPA entity for a login account. The factory creates it active. An admin can later replace its
 * password hash, which flags that the password must be changed.
 */
package dalmelia.ccustoms.user;

import dalmelia.ccustoms.common.BaseEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;

/** 시스템 사용자 (관리자 / 직원). 테이블명 user 는 H2 예약어라 app_user 를 쓴다. */
@Getter
@Entity
@Table(name = "app_user")
@NoArgsConstructor(access = AccessLevel.PROTECTED)
public class User extends BaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false, length = 100)
    private String name;

    /**
     * The email column is unique, so saving a second user with the same address fails at the
     * database constraint.
     */
    @Column(nullable = false, unique = true, length = 200)
    private String email;

    /**
     * The entity stores only the hash it is given and does no hashing itself, so callers pass an
     * already encoded value of up to 100 characters.
     */
    @Column(name = "password_hash", nullable = false, length = 100)
    private String passwordHash;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 20)
    private UserRole role;

    @Column(nullable = false)
    private boolean active;

    @Column(name = "must_change_password", nullable = false)
    private boolean mustChangePassword;

    /**
     * New users start active. mustChangePassword keeps its false default, so only an admin reset
     * sets it.
     */
    public static User create(String name, String email, String passwordHash, UserRole role) {
        User u = new User();
        u.name = name;
        u.email = email;
        u.passwordHash = passwordHash;
        u.role = role;
        u.active = true;
        return u;
    }

    /** 관리자가 발급한 임시 비밀번호로 교체 — 다음 로그인 후 변경 필요. */
    public void resetPasswordByAdmin(String passwordHash) {
        // The new hash replaces the old one outright, and the flag set next forces a password
        // change after the next login.
        this.passwordHash = passwordHash;
        this.mustChangePassword = true;
    }
}
