/*
 * Turns on Spring Data MongoDB repository interfaces, and looks for them only in the
 * mongorepository package.
 */
package e3view.factoryview.main.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.data.mongodb.repository.config.EnableMongoRepositories;

@Configuration
@EnableMongoRepositories(basePackages = {"e3view.factoryview.main.mongorepository"})
public class MongoRepositoryConfig {
}
