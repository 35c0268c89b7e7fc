/*
 * Starts the Spring Boot application, which scans this package and its subpackages for components.
 */
package e3view.factoryview.main;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class FactoryViewFileServerApplication {
   public static void main(String[] args) {
		SpringApplication.run(FactoryViewFileServerApplication.class, args);
    }
}
