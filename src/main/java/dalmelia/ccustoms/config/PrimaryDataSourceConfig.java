package dalmelia.ccustoms.config;

import com.zaxxer.hikari.HikariDataSource;

import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

/**
 * 프로그램 자체 DB (spring.datasource) 를 @Primary 로 등록한다.
 *
 * <p>readyDataSource·ncustomsDataSource 가 함께 등록되면 Spring Boot 의 기본 DataSource 자동 구성이
 * 물러나므로, JPA 엔티티가 항상 이 DB 를 쓰도록 직접 만든다.</p>
 */
@Configuration
public class PrimaryDataSourceConfig {

    @Bean
    @Primary
    @ConfigurationProperties("spring.datasource")
    public DataSourceProperties dataSourceProperties() {
        return new DataSourceProperties();
    }

    @Bean
    @Primary
    @ConfigurationProperties("spring.datasource.hikari")
    public HikariDataSource dataSource(DataSourceProperties properties) {
        return properties.initializeDataSourceBuilder().type(HikariDataSource.class).build();
    }
}
