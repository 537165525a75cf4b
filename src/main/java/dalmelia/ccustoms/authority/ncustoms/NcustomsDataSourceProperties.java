package dalmelia.ccustoms.authority.ncustoms;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * NCustoms MySQL 데이터소스 설정 프로퍼티.
 *
 * <p>활성화 조건: {@code ncustoms.datasource.enabled=true}
 */
@Getter
@Setter
@ConfigurationProperties(prefix = "ncustoms.datasource")
public class NcustomsDataSourceProperties {

    private boolean enabled = false;
    private String url;
    private String username;
    private String password;
    private String driverClassName = "com.mysql.cj.jdbc.Driver";
    /** 커넥션마다 실행할 초기 SQL (예: SET NAMES euckr). */
    private String connectionInitSql;
}
