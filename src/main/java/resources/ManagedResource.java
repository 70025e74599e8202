/*
 * Marker interface that adds nothing beyond Resource.
 */
package resources;

public interface ManagedResource extends Resource {}
