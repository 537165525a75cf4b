/*
 * Turns on processing of @Scheduled methods, such as the periodic update check, only when
 * app.update.enabled is true.
 */
package dalmelia.ccustoms.update;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

@Configuration
@ConditionalOnProperty(name = "app.update.enabled", havingValue = "true")
@EnableScheduling
class UpdateSchedulingConfig {
}
