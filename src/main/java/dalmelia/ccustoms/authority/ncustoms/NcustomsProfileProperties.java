/*
 * Binds the ncustoms.profile.* settings into mutable fields. It is registered only through the
 * NCustoms datasource configuration, so it is bound only when that configuration is enabled.
 */
package dalmelia.ccustoms.authority.ncustoms;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

/** NCustoms 연동 시 사용할 신고자/사용자 프로파일. */
@Getter
@Setter
@ConfigurationProperties(prefix = "ncustoms.profile")
public class NcustomsProfileProperties {
    private String userCode;
    private String writerId;
    private String writerName;
    private String segwan;
    private String gwa;
}
