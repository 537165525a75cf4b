/*
 * Builds a map of every injected CustomsProgramAdapter keyed by its programKey, then resolves an
 * adapter by key or hands out one when no key is given; a lookup that finds nothing fails as HTTP
 * 400.
 */
package dalmelia.ccustoms.customsprogram.adapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ResponseStatusException;

@Component
public class CustomsProgramRegistry {

    private final Map<String, CustomsProgramAdapter> adapters;

    public CustomsProgramRegistry(List<CustomsProgramAdapter> adapters) {
        Map<String, CustomsProgramAdapter> map = new HashMap<>();
        for (CustomsProgramAdapter adapter : adapters) {
            // With duplicate keys, the later adapter in the list replaces the earlier one.
            map.put(adapter.programKey(), adapter);
        }
        this.adapters = map;
    }

    public CustomsProgramAdapter require(String programKey) {
        CustomsProgramAdapter adapter = adapters.get(programKey);
        if (adapter == null) {
            throw new ResponseStatusException(
                    HttpStatus.BAD_REQUEST,
                    "no adapter registered for customs program: " + programKey
            );
        }
        return adapter;
    }

    public boolean hasAny() {
        return !adapters.isEmpty();
    }

    public CustomsProgramAdapter requireFirst() {
        if (adapters.isEmpty()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "no customs program adapter registered");
        }
        // HashMap iteration order is unspecified, so with several adapters the one returned is not
        // tied to registration order.
        return adapters.values().iterator().next();
    }
}
