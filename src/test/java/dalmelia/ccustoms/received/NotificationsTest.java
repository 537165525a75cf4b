/*
 * Checks the broker notification endpoints against a table that holds exactly two rows: one
 * inserted by SQL, and one produced by dispatching a CASE_PUSH message through the relay
 * dispatcher. The test reads the list and the summary, marks one notification read, checks that an
 * unknown id answers 404, then marks all of them read. Along the way the unread count falls from 2
 * to 1 to 0.
 */
package dalmelia.ccustoms.received;

import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doNothing;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import dalmelia.ccustoms.user.UserRole;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/** Broker notifications: one made by a received case, one put in by hand. */
class NotificationsTest extends RelayIntegrationTest {

    @Autowired
    JdbcTemplate jdbc;

    @Test
    void notificationsListSummaryAndReadMarks() throws Exception {
        // The delete makes the counts exact. Without it, notifications left by earlier dispatches
        // in the shared context would push length and unreadCount above 2.
        jdbc.update("DELETE FROM broker_notification");
        jdbc.update("INSERT INTO broker_notification (company_id, type, message, is_read, created_at)"
                + " VALUES (1, 'CONNECTION_REQUEST', '연결 요청이 도착했습니다.', FALSE, TIMESTAMP '2026-01-01 00:00:00')");
        // relayClient is a spy, so ack is stubbed to do nothing instead of reaching a real relay
        // server once the case is stored.
        doNothing().when(relayClient).ack(anyString());
        dispatcher.dispatch(casePush("noti-msg-1", "{\"caseNo\":\"NT-1\",\"exporter\":\"알림상사\",\"cargos\":[{}]}"));
        String token = bearer(UserRole.STAFF);

        // The dispatched case is expected before the inserted row, whose created_at lies in the
        // past. The case notification's message carries the case number NT-1.
        mvc.perform(get("/api/notifications").header("Authorization", token))
                .andExpect(jsonPath("$.length()").value(2))
                .andExpect(jsonPath("$[0].type").value("CASE_PUSH"))
                .andExpect(jsonPath("$[0].message").value(org.hamcrest.Matchers.containsString("NT-1")))
                .andExpect(jsonPath("$[1].type").value("CONNECTION_REQUEST"));
        mvc.perform(get("/api/notifications/summary").header("Authorization", token))
                .andExpect(jsonPath("$.unreadCount").value(2)).andExpect(jsonPath("$.notifications.length()").value(2));

        // The id is looked up by type because the insert does not return it.
        Long first = jdbc.queryForObject("SELECT id FROM broker_notification WHERE type = 'CONNECTION_REQUEST'", Long.class);
        mvc.perform(patch("/api/notifications/" + first + "/read").header("Authorization", token)).andExpect(status().isOk());
        // After the CONNECTION_REQUEST row is marked read, it is still the second entry, now with
        // read true. One unread notification remains.
        mvc.perform(get("/api/notifications/summary").header("Authorization", token))
                .andExpect(jsonPath("$.unreadCount").value(1))
                .andExpect(jsonPath("$.notifications[1].read").value(true));
        // An id that matches no row answers 404.
        mvc.perform(patch("/api/notifications/99999/read").header("Authorization", token)).andExpect(status().isNotFound());
        // read-all clears the remaining unread CASE_PUSH notification, so the count reaches 0.
        mvc.perform(patch("/api/notifications/read-all").header("Authorization", token)).andExpect(status().isOk());
        mvc.perform(get("/api/notifications/summary").header("Authorization", token))
                .andExpect(jsonPath("$.unreadCount").value(0));
    }
}
