/*
 * Stand-in for the extensioneer library's InputStream.toFile (not served by the registry):
 * copies the whole stream into the file at the given path, closes the stream and returns the file.
 */
package extensioneer.io

import java.io.File
import java.io.InputStream

fun InputStream.toFile(path: String): File {
    val file = File(path)
    use { input -> file.outputStream().use { input.copyTo(it) } }
    return file
}
