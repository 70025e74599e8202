package data

import model.Entry

/** Stores [entry] as the repository's value. */
class SaveEntryTask(private val repository: Repository, private val entry: Entry) : Runnable {
    override fun run() = repository.save(entry.text)
}
