package registry;

import java.util.Collection;

/** Gives access to the registry that holds a registration, so it can be taken out again. */
public final class RegistryHandle {
    public final Collection<RegistryEntry> registry;

    public RegistryHandle(Collection<RegistryEntry> registry) {
        this.registry = registry;
    }
}
