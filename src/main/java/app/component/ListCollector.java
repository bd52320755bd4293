/*
 * Collects the instances of several providers. Providers added before the list exists wait in
 * pending (ActionTask kind 1); once result exists, a provider is resolved right away.
 */
package app.component;

import app.inject.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

public final class ListCollector {
    public List<Object> result;
    public final List<InstanceProvider> pending = new ArrayList<>();
}
