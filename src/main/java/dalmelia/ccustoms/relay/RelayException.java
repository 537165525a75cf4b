package dalmelia.ccustoms.relay;

/** relay 통신·수신 케이스 처리 오류. cause 가 있으면 내부 오류(500)로 취급된다. */
public class RelayException extends RuntimeException {

    public RelayException(String message) {
        super(message);
    }

    public RelayException(String message, Throwable cause) {
        super(message, cause);
    }
}
