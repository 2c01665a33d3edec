/*
 * Manages a folder where each recording is an audio file plus a sidecar named after it with .json
 * added. A writer calls begin to get a Chunk, writes the chunk's audio file, then seals it, which
 * writes the sidecar. Until the sidecar exists, all, find and delete ignore the file. Listing
 * sorts by name, which Recording's names make chronological.
 */
package us.eivie.pocketbridge

import java.io.File
import org.json.JSONObject

/**
 * A folder of recordings that wait to be taken: each audio file with a JSON sidecar beside it. A
 * recording is listed only once it is sealed, that is once its sidecar is written.
 */
class Spool(private val dir: File) {

    /** A recording being written; [audio] is its file. */
    inner class Chunk(val audio: File, private val sidecarJson: String) {

        /** Ends the recording: its sidecar gets the [samples] and whether it is [final]. */
        fun seal(samples: Long, final: Boolean) {
            // Adds samples and final to the fields that were given at begin.
            val json = JSONObject(sidecarJson).put("samples", samples).put("final", final)
            // Renamed into place, so a listed sidecar is always whole.
            val part = File(dir, "${audio.name}.part")
            part.writeText(json.toString())
            // The .part file has no sidecar of its own, and neither does a .json file, so all()
            // never lists either one.
            part.renameTo(sidecar(audio))
        }
    }

    /**
     * Only names the file; nothing is written until the caller writes the audio.
     */
    fun begin(name: String, sidecarJson: String) = Chunk(File(dir, name), sidecarJson)

    fun sidecar(audio: File) = File(dir, "${audio.name}.json")

    /** The sealed recordings, oldest first. */
    fun all(): List<File> =
        dir.listFiles().orEmpty().filter { sidecar(it).isFile }.sortedBy { it.name }

    /** The sealed recording [name], or null when there is none. */
    fun find(name: String): File? = all().firstOrNull { it.name == name }

    /** Deletes the sealed recording [name] with its sidecar. */
    fun delete(name: String): Boolean {
        val audio = find(name) ?: return false
        // The non-short-circuit and deletes the sidecar even when deleting the audio fails, and
        // returns true only when both deletes succeed.
        return audio.delete() and sidecar(audio).delete()
    }
}
