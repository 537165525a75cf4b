package dalmelia.ccustoms.support;

import dalmelia.ccustoms.auth.JwtTokenProvider;
import dalmelia.ccustoms.user.User;
import dalmelia.ccustoms.user.UserRepository;
import dalmelia.ccustoms.user.UserRole;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;

/** The program's own Spring context (profile "test": in-memory H2, files under target/test-data), with MockMvc. */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
public abstract class IntegrationTest {

    @Autowired
    protected MockMvc mvc;

    @Autowired
    protected UserRepository userRepository;

    @Autowired
    private JwtTokenProvider tokenProvider;

    /** "Bearer ..." for a user of that role, made on first use (password hash is not a real one). */
    protected String bearer(UserRole role) {
        String email = role.name().toLowerCase() + "@test.local";
        User user = userRepository.findByEmail(email)
                .orElseGet(() -> userRepository.save(User.create(role.name(), email, "-", role)));
        return "Bearer " + tokenProvider.issue(user);
    }
}
