/*
 * Example application: calls each rate-limited method of ExampleService the number of times given
 * on the command line (5 by default) and prints whether each call ran or was refused. Each method
 * allows 3 calls per 10 seconds.
 */
package com.spring.boxes.ratelimiter.example;

import com.spring.boxes.api.ApiException;
import com.spring.boxes.dollar.support.limiter.LimiterType;
import com.spring.boxes.dollar.support.limiter.RateLimiter;
import com.spring.boxes.ratelimiter.EnableRateLimiter;

import jakarta.annotation.Resource;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.stereotype.Service;

@SpringBootApplication
@EnableRateLimiter
public class RateLimiterExample implements CommandLineRunner {

    @Resource
    private ExampleService exampleService;

    public static void main(String[] args) {
        // Closes the context once the runner has printed its results, so the program ends.
        SpringApplication.run(RateLimiterExample.class, args).close();
    }

    @Override
    public void run(String... args) {
        // The first argument overrides the call count; a non-numeric value makes parseInt throw
        // NumberFormatException.
        int calls = args.length > 0 ? Integer.parseInt(args[0]) : 5;
        // LinkedHashMap keeps insertion order, so the methods are exercised and printed in this
        // order.
        Map<String, Runnable> methods = new LinkedHashMap<>();
        methods.put("token bucket", exampleService::tokenBucket);
        methods.put("counter", exampleService::counter);
        methods.put("sliding window", exampleService::slidingWindow);
        methods.put("blank key", exampleService::blankKey);
        methods.forEach((name, method) -> {
            // With quota 3 and the default 5 calls on fresh keys, calls 4 and 5 of each method are
            // refused when all fall within 10 seconds.
            for (int i = 1; i <= calls; i++) {
                try {
                    method.run();
                    System.out.println(name + " call " + i + ": ran");
                } catch (ApiException e) {
                    System.out.println(name + " call " + i + ": refused with " + e.getApiStatus());
                }
            }
        });
    }

    /**
     * Must be a Spring bean, reached through the injected reference, for its annotations to be
     * enforced.
     */
    @Service
    public static class ExampleService {

        /**
         * interval 10 uses the default SECONDS unit and the default token-bucket type.
         */
        @RateLimiter(key = "example:token-bucket", quota = 3, interval = 10)
        public void tokenBucket() {
        }

        @RateLimiter(key = "example:counter", quota = 3, interval = 10, type = LimiterType.COUNT_NUMBER)
        public void counter() {
        }

        @RateLimiter(key = "example:sliding-window", quota = 3, interval = 10, type = LimiterType.SLIDING_WINDOW)
        public void slidingWindow() {
        }

        // No key: the short method signature ExampleService.blankKey() is the key.
        @RateLimiter(quota = 3, interval = 10)
        public void blankKey() {
        }
    }

}
