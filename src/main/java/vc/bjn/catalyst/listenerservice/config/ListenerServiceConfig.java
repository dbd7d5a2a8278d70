/*
 * Builds the Spring context. Component scanning finds the dispatchers and other components, the
 * property file supplies settings such as dispatcher.bridge_address, and this class defines two
 * more beans.
 */
package vc.bjn.catalyst.listenerservice.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

import org.glassfish.jersey.jackson.JacksonFeature;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.Scope;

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
        // The same mapper serves runCommand for endpoint, meeting and call state JSON.
        return new ObjectMapper().registerModule(new JodaModule());
    }

    /**
     * A new HTTP client with JSON support on each request, giving up on a host that does not
     * connect within 10 seconds or answer within 30. Whoever takes one closes it.
     */
    @Bean("httpClient.relay")
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public Client relayHttpClient() {
        // Spring does not track prototype beans after handing them out, so closing the context
        // leaves these clients open. JacksonFeature lets request and response entities travel as
        // JSON.
        return ClientBuilder.newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .register(JacksonFeature.class)
                .build();
    }
}
