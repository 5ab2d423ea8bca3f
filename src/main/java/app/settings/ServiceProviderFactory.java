/*
 * Creates an instance of a class through its public no-argument constructor after checking that it
 * is a subtype of the requested type. Any failure, including a class that is not such a subtype,
 * is rethrown as ServiceConfigurationError with the cause attached.
 */
package app.settings;

import java.util.ServiceConfigurationError;

public final class ServiceProviderFactory {

    public static <T> T newProvider(Class<?> providerName, Class<T> providerType) {
        try {
            return (T) providerName
                    .asSubclass(providerType)
                    .getConstructor()
                    .newInstance();
        } catch (Exception e) {
            throw new ServiceConfigurationError(
                    "Provider "
                            + providerName.getName()
                            + " could not be instantiated.",
                    e);
        }
    }
}
