/*
 * Provides the console, process and entry-point helpers used by the converter window. pushLine
 * appends to a text area but keeps it near twelve lines. runCommand starts an external process and
 * turns its "conversion process: N%" output lines into progress bar values. It raises an exception
 * on timeout or a non-zero exit code.
 */
package tw.ixterio

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit
import javax.swing.JProgressBar
import javax.swing.JTextArea

/**
 * The pattern is anchored, so a line must be exactly "conversion process: 42%" to set the bar to
 * 42.
 */
private val progressRegex = "^conversion process: (\\d+)%$".toRegex()

fun getProgressRegex(): Regex {
    return progressRegex
}

/**
 * Only one leading line is removed per call, and update repaints at once instead of waiting for
 * the event queue.
 */
fun pushLine(aTextArea: JTextArea, line: String? = null) {
    if (aTextArea.lineCount > 11) {
        val end = aTextArea.getLineEndOffset(0)
        aTextArea.replaceRange("", 0, end)
    }

    aTextArea.append(line)
    aTextArea.caretPosition = aTextArea.document.length
    aTextArea.update(aTextArea.graphics)
}

fun String.runCommand(aWorkDir: File, aTextArea: JTextArea, aProgressBar: JProgressBar) {
    // Takes the words as the quotes group them, without their quotes and with '\' turned to the
    // system's folder separator.
    val commandWords = "\"([^\"]*)\"|\\S+".toRegex().findAll(this)
        .map { (it.groups[1]?.value ?: it.value).replace('\\', File.separatorChar) }.toList().toTypedArray()
    val process = ProcessBuilder(*commandWords).directory(aWorkDir).start()
    val brI = BufferedReader(
        InputStreamReader(process.inputStream)
    )
    var lineI: String? = null

    // reads the next output line; the loop ends when the output is exhausted
    while ({ lineI = brI.readLine(); lineI }() != null) {
        for (matchResult in progressRegex.findAll(lineI.toString())) {
            aProgressBar.value = matchResult.groupValues[1].toInt()
            aProgressBar.update(aProgressBar.graphics)
        }
    }
    brI.close()
    process.outputStream.close()

    // The wait starts only after standard output ends; if the process is still running after 9000
    // seconds it is destroyed.
    if (!process.waitFor(9000, TimeUnit.SECONDS)) {
        process.destroy()
        throw RuntimeException("execution timed out: $this")
    }

    process.errorStream.close()
    // A non-zero exit code becomes an exception, which the convert loop logs as a failed file.
    if (process.exitValue() != 0) {
        throw RuntimeException("Error code: ${process.exitValue()}")
    }
}

fun main() {
    val ktconveter = KTConveter()
    ktconveter.showUI()
}
