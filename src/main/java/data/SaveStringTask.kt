package data

/** Stores [value] as the repository's value. */
class SaveStringTask(private val value: String, private val repository: Repository) : Runnable {
    override fun run() = repository.save(value)
}
