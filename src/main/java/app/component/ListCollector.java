/*
 * Collects the instances of several providers. Providers added before the list exists wait in
 * pending (ActionTask kind 1); get() creates the list and resolves them.
 */
package app.component;

import app.inject.InstanceProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ListCollector implements InstanceProvider {
    public List<Object> result;
    public final List<InstanceProvider> pending = new ArrayList<>();

    @Override
    public synchronized Object get() {
        if (result == null) {
            result = new ArrayList<>();
            for (InstanceProvider provider : pending) result.add(provider.get());
            pending.clear();
        }
        return Collections.unmodifiableList(result);
    }
}
