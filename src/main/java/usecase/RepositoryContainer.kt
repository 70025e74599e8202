/*
 * Holds one Repository, exposed read-only as repository, and adds no behavior.
 */
package usecase

import data.Repository

class RepositoryContainer(val repository: Repository)
