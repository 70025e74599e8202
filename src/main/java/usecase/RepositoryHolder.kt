/*
 * Holds one Repository, which loadFirstEntry reads through its repository property.
 */
package usecase

import data.Repository

class RepositoryHolder(val repository: Repository)
