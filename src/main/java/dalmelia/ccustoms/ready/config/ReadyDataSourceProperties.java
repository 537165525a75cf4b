package dalmelia.ccustoms.ready.config;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * READY 시스템 전용 SQL Server 데이터소스 설정 프로퍼티.
 *
 * <p>활성화 조건: {@code ready.datasource.enabled=true}
 */
@Getter
@Setter
@ConfigurationProperties(prefix = "ready.datasource")
public class ReadyDataSourceProperties {

    private boolean enabled = false;
    private String url;
    private String username;
    private String password;
    private String driverClassName = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
}
