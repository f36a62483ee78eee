/*
 * Immutable wrapper holding one Repository reference, set at construction.
 */
package di;

import data.Repository;

public final class RepositoryHolder {
    public final Repository repository;

    public RepositoryHolder(final Repository repository) {
        this.repository = repository;
    }
}
