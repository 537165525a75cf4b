package dalmelia.ccustoms.ready.config;

import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * READY 전용 SQL Server 데이터소스 설정.
 *
 * <p>{@code readyDataSource} 와 {@code readyJdbcTemplate} 을 컨텍스트에 등록하며,
 * 코드에서 {@code @Qualifier} 로 주입받아야 한다.
 *
 * <p>활성화 조건: {@code ready.datasource.enabled=true}
 */
@Configuration
@EnableConfigurationProperties(ReadyDataSourceProperties.class)
@ConditionalOnProperty(prefix = "ready.datasource", name = "enabled", havingValue = "true")
public class ReadyDataSourceConfig {

    /**
     * HikariCP 풀 — {@code @Primary} 미적용.
     */
    @Bean(name = "readyDataSource")
    public DataSource readyDataSource(ReadyDataSourceProperties props) {
        HikariDataSource ds = new HikariDataSource();
        ds.setJdbcUrl(props.getUrl());
        ds.setUsername(props.getUsername());
        ds.setPassword(props.getPassword());
        ds.setDriverClassName(props.getDriverClassName());
        ds.setPoolName("ready-pool");
        ds.setMaximumPoolSize(3);
        ds.setMinimumIdle(1);
        ds.setConnectionTimeout(10_000L);
        return ds;
    }

    /**
     * READY 전용 JdbcTemplate — 코드에서 {@code @Qualifier("readyJdbcTemplate")} 로 주입.
     * {@code @Primary} 미적용.
     */
    @Bean(name = "readyJdbcTemplate")
    public JdbcTemplate readyJdbcTemplate(@Qualifier("readyDataSource") DataSource readyDataSource) {
        return new JdbcTemplate(readyDataSource);
    }
}
