package dalmelia.ccustoms.received;

import dalmelia.ccustoms.authority.OpsAuthority;
import dalmelia.ccustoms.relay.RelayClient;
import dalmelia.ccustoms.relay.RelayMessageDispatcher;
import dalmelia.ccustoms.support.IntegrationTest;

import java.time.Instant;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.bean.override.mockito.MockitoSpyBean;

/**
 * The program with relay pull on and OPS selected. The relay server is behind the licence, so the
 * dispatcher is handed messages directly; RelayClient is a spy so a test can see the ack.
 */
@TestPropertySource(properties = {"app.relay.pull-enabled=true", "app.customs-authority=OPS"})
abstract class RelayIntegrationTest extends IntegrationTest {

    @MockitoSpyBean
    protected RelayClient relayClient;

    @MockitoSpyBean
    protected OpsAuthority opsAuthority;

    @Autowired
    protected RelayMessageDispatcher dispatcher;

    protected static RelayClient.RelayInboundMessage casePush(String messageId, String payload) {
        return new RelayClient.RelayInboundMessage(messageId, "SENDER-KEY", "CASE_PUSH", payload, 0, Instant.now());
    }
}
