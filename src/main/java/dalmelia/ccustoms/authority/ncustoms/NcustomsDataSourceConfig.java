/*
 * Builds a small Hikari connection pool for the NCustoms database and a JdbcTemplate over it, but
 * only when ncustoms.datasource.enabled is true. It also enables binding of the datasource and
 * profile properties, so those beans exist only under the same condition.
 */
package dalmelia.ccustoms.authority.ncustoms;

import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * NCustoms DataSource 수동 구성.
 * - {@code ncustoms.datasource.enabled=true} 일 때만 빈 등록.
 * - HikariCP 풀 크기는 3.
 * - {@code ncustomsDataSource} 와 {@code ncustomsJdbcTemplate} 등록 — {@code @Primary} 미적용.
 */
@Slf4j
@Configuration
@EnableConfigurationProperties({NcustomsDataSourceProperties.class, NcustomsProfileProperties.class})
@ConditionalOnProperty(prefix = "ncustoms.datasource", name = "enabled", havingValue = "true")
public class NcustomsDataSourceConfig {

    @Bean(name = "ncustomsDataSource")
    public DataSource ncustomsDataSource(NcustomsDataSourceProperties props) {
        HikariDataSource ds = new HikariDataSource();
        ds.setJdbcUrl(props.getUrl());
        ds.setUsername(props.getUsername());
        ds.setPassword(props.getPassword());
        ds.setDriverClassName(props.getDriverClassName());
        // Runs the configured SQL whenever the pool opens a new connection, before that connection
        // is handed out.
        ds.setConnectionInitSql(props.getConnectionInitSql());
        ds.setPoolName("ncustoms-pool");
        ds.setMaximumPoolSize(3);
        ds.setMinimumIdle(1);
        // The timeout is in milliseconds, so a caller waits at most 10 seconds for one of the
        // three connections before Hikari throws.
        ds.setConnectionTimeout(10_000);
        return ds;
    }

    // The qualifier ties this template to the pool by its bean name, ncustomsDataSource.
    @Bean(name = "ncustomsJdbcTemplate")
    public JdbcTemplate ncustomsJdbcTemplate(@Qualifier("ncustomsDataSource") DataSource ds,
                                             NcustomsDataSourceProperties props) {
        log.info("[NCustoms] JdbcTemplate 구성 완료 — {}", props.getUrl());
        return new JdbcTemplate(ds);
    }
}
