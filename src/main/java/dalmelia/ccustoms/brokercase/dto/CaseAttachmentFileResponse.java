/*
 * Carries an attachment's bytes together with its file name and content type, for returning a
 * stored file.
 */
package dalmelia.ccustoms.brokercase.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** 디스크에서 읽은 첨부파일 본문과 이름·형식. */
@Getter
@AllArgsConstructor
public class CaseAttachmentFileResponse {
    private final byte[] bytes;
    private final String fileName;
    private final String contentType;
}
