package dalmelia.ccustoms.relay;

/**
 * 릴레이 메시지(messageType)별 처리를 담당하는 핸들러 인터페이스.
 *
 * <p>새 메시지 타입을 추가할 때 이 인터페이스를 구현하고 {@code @Component} 로 등록만 하면
 * {@link RelayMessageDispatcher} 가 자동으로 적절한 핸들러를 선택한다.
 * 디스패처 코드를 수정할 필요가 없다.
 *
 * <h3>구현 예시</h3>
 * <pre>{@code
 * @Component
 * public class MyMessageHandler implements RelayMessageHandler {
 *     @Override public String messageType() { return "MY_MESSAGE"; }
 *     @Override public void handle(RelayClient.RelayInboundMessage msg, RelayClient client) {
 *         // msg.payload() 파싱 + 비즈니스 로직 + 필요 시 client 로 회신
 *     }
 * }
 * }</pre>
 *
 * <h3>예외 처리 원칙</h3>
 * <ul>
 *   <li>처리 중 예외는 핸들러 내에서 catch 하지 말고 그대로 던진다.</li>
 *   <li>디스패처가 예외를 catch 하고 ack 를 생략(재처리 예정)한다.</li>
 * </ul>
 *
 * @see RelayMessageDispatcher
 * @see RelayPollWorker
 */
public interface RelayMessageHandler {

    /**
     * 이 핸들러가 처리하는 messageType 을 반환한다.
     * exact-match 로 매칭된다. 예: "CASE_PUSH", "IMAGE_PUSH", "PING"
     *
     * @return messageType 문자열
     */
    String messageType();

    /**
     * 수신 메시지를 처리한다.
     *
     * <p>첨부파일이 있는 메시지는 {@code msg.messageId()} 로 직접
     * {@code client.downloadAttachment(msgId, filename)} 을 호출하여 내려받아야 한다.
     *
     * @param msg    수신한 릴레이 메시지 (messageId, fromLicenseKey, payload, 첨부 수 포함)
     * @param client relay 서버 통신 클라이언트 (다운로드, 회신 등 필요 시)
     */
    void handle(RelayClient.RelayInboundMessage msg, RelayClient client);
}
