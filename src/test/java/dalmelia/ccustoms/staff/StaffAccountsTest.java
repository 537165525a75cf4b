/*
 * Tests sign-in and the admin's staff management through the HTTP endpoints. This covers creating
 * staff with temporary passwords, listing, resetting and deleting them. It also covers the
 * refusals for duplicate emails, bad input, one's own account, other admins and unknown ids.
 * Tokens come from /api/auth/login and are reused after the account changes, showing that deleting
 * or deactivating an account also stops a token issued earlier. All users are removed after each
 * test.
 */
package dalmelia.ccustoms.staff;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import dalmelia.ccustoms.support.IntegrationTest;
import dalmelia.ccustoms.user.User;
import dalmelia.ccustoms.user.UserRole;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.test.web.servlet.ResultActions;

/** Sign-in and the admin's staff jobs, as the started program wires them. */
class StaffAccountsTest extends IntegrationTest {

    @Autowired
    PasswordEncoder passwordEncoder;

    @Autowired
    ObjectMapper objectMapper;

    @Autowired
    org.springframework.jdbc.core.JdbcTemplate jdbc;

    @AfterEach
    void cleanUp() {
        // Without this, the users created here would remain in the shared database for later
        // tests.
        userRepository.deleteAll();
    }

    @Test
    void adminManagesStaffAndTemporaryPasswordsSignIn() throws Exception {
        userRepository.save(User.create("관리자", "boss@office.kr", passwordEncoder.encode("boss-pw"), UserRole.ADMIN));
        // Signing in with capitals in the email succeeds, so the email match ignores case.
        String admin = "Bearer " + login("Boss@Office.kr", "boss-pw", 200).path("accessToken").asText();
        // A wrong password answers 401, so login returns null here.
        login("boss@office.kr", "wrong", 401);

        // The name has surrounding spaces and the email has capitals. The listing below finds this
        // account by its lower-case email with the name trimmed.
        JsonNode kim = body(json(post("/api/staff"), admin, "{\"name\":\" 김직원 \",\"email\":\"Kim@Office.kr\"}")
                .andExpect(status().isOk()));
        json(post("/api/staff"), admin, "{\"name\":\"이직원\",\"email\":\"lee@office.kr\"}").andExpect(status().isOk());
        // The response carries the new staff id and a temporary password, the only place the test
        // learns that password.
        long kimId = kim.path("staffId").asLong();
        String firstPassword = kim.path("tempPassword").asText();

        // Three accounts are listed: the admin and the two staff. self marks the caller's own
        // entry, and a new account must change its temporary password.
        mvc.perform(get("/api/staff").header("Authorization", admin))
                .andExpect(jsonPath("$.length()").value(3))
                .andExpect(jsonPath("$[?(@.email=='boss@office.kr')].self").value(true))
                .andExpect(jsonPath("$[?(@.email=='kim@office.kr')].name").value("김직원"))
                .andExpect(jsonPath("$[?(@.email=='kim@office.kr')].mustChangePassword").value(true));

        JsonNode kimLogin = login("kim@office.kr", firstPassword, 200);
        String staff = "Bearer " + kimLogin.path("accessToken").asText();
        // A staff token signs in but gets 403 on the staff list.
        mvc.perform(get("/api/staff").header("Authorization", staff)).andExpect(status().isForbidden());

        // Resetting issues a new temporary password, and the earlier one stops working.
        String newPassword = body(mvc.perform(post("/api/staff/" + kimId + "/reset-password").header("Authorization", admin))
                .andExpect(status().isOk())).path("tempPassword").asText();
        login("kim@office.kr", firstPassword, 401);
        login("kim@office.kr", newPassword, 200);

        // Delete answers 204. Afterwards both the password and the token issued before the delete
        // are refused.
        mvc.perform(delete("/api/staff/" + kimId).header("Authorization", admin)).andExpect(status().isNoContent());
        login("kim@office.kr", newPassword, 401);
        // the deleted account's token no longer signs a request in
        mvc.perform(get("/api/cases").header("Authorization", staff)).andExpect(status().isUnauthorized());
    }

    @Test
    void refusals() throws Exception {
        String admin = bearer(UserRole.ADMIN);
        Long adminId = userRepository.findByEmail("admin@test.local").orElseThrow().getId();
        // This admin's password field is the plain string -. It never signs in and only serves as
        // another admin that cannot be deleted or reset.
        Long otherAdmin = userRepository.save(User.create("부관리자", "admin2@test.local", "-", UserRole.ADMIN)).getId();
        // Email uniqueness ignores case: ADMIN2 collides with the account just saved in lower
        // case.
        json(post("/api/staff"), admin, "{\"name\":\"a\",\"email\":\"ADMIN2@test.local\"}")
                .andExpect(status().isConflict()).andExpect(status().reason("이미 등록된 이메일입니다."));
        // A name of only a space is refused, like an email without an @ sign below.
        json(post("/api/staff"), admin, "{\"name\":\" \",\"email\":\"x@test.local\"}").andExpect(status().isBadRequest());
        json(post("/api/staff"), admin, "{\"name\":\"x\",\"email\":\"not-an-email\"}").andExpect(status().isBadRequest());
        // The admin's own account answers 400 for both delete and reset, while another admin's
        // account answers 403.
        mvc.perform(delete("/api/staff/" + adminId).header("Authorization", admin))
                .andExpect(status().isBadRequest()).andExpect(status().reason("본인 계정은 삭제할 수 없습니다."));
        mvc.perform(post("/api/staff/" + adminId + "/reset-password").header("Authorization", admin))
                .andExpect(status().isBadRequest());
        mvc.perform(delete("/api/staff/" + otherAdmin).header("Authorization", admin))
                .andExpect(status().isForbidden()).andExpect(status().reason("관리자 계정은 삭제할 수 없습니다."));
        mvc.perform(post("/api/staff/" + otherAdmin + "/reset-password").header("Authorization", admin))
                .andExpect(status().isForbidden());
        // An unknown id answers 404 with its reason.
        mvc.perform(delete("/api/staff/99999").header("Authorization", admin))
                .andExpect(status().isNotFound()).andExpect(status().reason("해당 직원을 찾을 수 없습니다."));
        // A missing header and a malformed token both answer 401.
        mvc.perform(get("/api/staff")).andExpect(status().isUnauthorized());
        mvc.perform(get("/api/staff").header("Authorization", "Bearer not.a.token")).andExpect(status().isUnauthorized());

        // an inactive account neither signs in nor is signed in by an earlier token
        userRepository.save(User.create("휴면", "dormant@test.local", passwordEncoder.encode("pw"), UserRole.STAFF));
        String dormant = "Bearer " + login("dormant@test.local", "pw", 200).path("accessToken").asText();
        // The flag is changed directly in SQL. Sign-in then answers 403, and the token issued
        // before the change answers 401.
        jdbc.update("UPDATE app_user SET active = FALSE WHERE email = 'dormant@test.local'");
        login("dormant@test.local", "pw", 403);
        mvc.perform(get("/api/cases").header("Authorization", dormant)).andExpect(status().isUnauthorized());
    }

    /**
     * Signs in with the given credentials and asserts the status. The body is parsed only for 200,
     * so refusals return null and callers use path only when they expect success.
     */
    private JsonNode login(String email, String password, int expectedStatus) throws Exception {
        ResultActions result = mvc.perform(post("/api/auth/login").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}"))
                .andExpect(status().is(expectedStatus));
        return expectedStatus == 200 ? body(result) : null;
    }

    /**
     * Adds the given Authorization value and a JSON body to the request and performs it, leaving
     * the status checks to the caller.
     */
    private ResultActions json(org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder request,
                               String auth, String content) throws Exception {
        return mvc.perform(request.header("Authorization", auth).contentType(MediaType.APPLICATION_JSON).content(content));
    }

    /**
     * Parses the response body as a Jackson tree so tests can read fields with path.
     */
    private JsonNode body(ResultActions result) throws Exception {
        return objectMapper.readTree(result.andReturn().getResponse().getContentAsString());
    }
}
