/*
 * Dagger factory that wraps the Repository from its provider in a new RepositoryHolder on every
 * get(). newInstance() does the same from a repository the caller already has.
 */
package di;

import data.Repository;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class RepositoryHolderFactory implements Factory<RepositoryHolder> {
    private final Provider<Repository> provider;

    public RepositoryHolderFactory(final Provider<Repository> provider) {
        this.provider = provider;
    }

    public static RepositoryHolderFactory create(final Provider<Repository> provider) {
        return new RepositoryHolderFactory(provider);
    }

    public static RepositoryHolder newInstance(final Repository repository) {
        return new RepositoryHolder(repository);
    }

    @Override
    public RepositoryHolder get() {
        // The holder receives whatever instance the provider's scope yields on this call.
        return newInstance(this.provider.get());
    }
}
