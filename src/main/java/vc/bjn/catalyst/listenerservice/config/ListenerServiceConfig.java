package vc.bjn.catalyst.listenerservice.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

/**
 * The service's Spring configuration: every component under vc.bjn.catalyst, settings from
 * application.properties (a -Dname=value system property wins over the file), and the shared beans.
 */
@Configuration
@ComponentScan("vc.bjn.catalyst")
@PropertySource("classpath:application.properties")
public class ListenerServiceConfig {

    /**
     * Reads and writes Joda times, such as Meeting's, as milliseconds since the epoch.
     */
    @Bean
    public ObjectMapper objectMapper() {
        return new ObjectMapper().registerModule(new JodaModule());
    }
}
