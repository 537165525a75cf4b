/*
 * Spring Data repository for users, with email lookup and a per-role existence check.
 */
package dalmelia.ccustoms.user;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UserRepository extends JpaRepository<User, Long> {

    Optional<User> findByEmail(String email);

    boolean existsByRole(UserRole role);
}
