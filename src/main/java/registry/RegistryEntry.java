package registry;

/** One registration held in a registry. */
public interface RegistryEntry {}
