/*
 * Tests the converter window end to end by running main() on the event thread and working the real
 * Swing components as a user would. Components are found by walking the frame's component tree,
 * buttons are matched by their exact label, and results are read back from the console text area,
 * the text fields and the progress bar. Each test gets a fresh window, and every window is
 * disposed afterwards. Folder choosers are answered from the test thread while the button click
 * that opened them is still running.
 */
package tw.ixterio

import java.awt.Component
import java.awt.Container
import java.awt.Frame
import java.awt.Window
import java.io.File
import java.nio.file.Path
import javax.swing.AbstractButton
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.JProgressBar
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.SwingUtilities
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * Drives the window as main() builds and shows it, so an X display (xvfb-run) is needed.
 */
class KTConveterTest {
    @TempDir
    lateinit var tmp: Path

    private lateinit var frame: JFrame

    @BeforeEach
    fun startWindow() {
        SwingUtilities.invokeAndWait { main() }
        // Fails unless exactly one frame is showing. Frames disposed by earlier tests can still be
        // listed by getFrames, but they are not showing.
        frame = Frame.getFrames().single { it.isShowing } as JFrame
    }

    @AfterEach
    fun closeWindows() {
        // Disposing every window, choosers included, lets the next test's single() find only its
        // own frame.
        SwingUtilities.invokeAndWait { Window.getWindows().forEach { it.dispose() } }
    }

    /**
     * Depth-first, so each component comes before its descendants. Field order in assertions
     * therefore follows layout order.
     */
    private fun tree(root: Container): List<Component> =
        root.components.flatMap { listOf(it) + if (it is Container) tree(it) else listOf() }

    private inline fun <reified T : Component> all(root: Container = frame) = tree(root).filterIsInstance<T>()

    private fun console() = all<JTextArea>().single().text

    /**
     * invokeAndWait returns only after the button's action has run on the event thread, so
     * assertions see its effect.
     */
    private fun press(text: String) =
        SwingUtilities.invokeAndWait { all<AbstractButton>().single { it.text == text }.doClick() }

    // presses a directory button and answers the folder chooser it opens
    private fun choose(text: String, dir: File) {
        // invokeLater is used so the test thread stays free to find and answer the chooser while
        // the click is still running.
        SwingUtilities.invokeLater { all<AbstractButton>().single { it.text == text }.doClick() }
        var chooser: JFileChooser? = null
        // Polls up to 100 times at 100 ms, about ten seconds. If nothing appears, chooser stays
        // null and the !! below throws.
        for (i in 0 until 100) {
            chooser = Window.getWindows().filter { it.isShowing }.flatMap { all<JFileChooser>(it) }.firstOrNull()
            if (chooser != null) break
            Thread.sleep(100)
        }
        SwingUtilities.invokeAndWait {
            assertEquals(JFileChooser.DIRECTORIES_ONLY, chooser!!.fileSelectionMode)
            chooser.selectedFile = dir
            chooser.approveSelection()
        }
        // An empty task flushes events queued by the approval, so the text field is updated before
        // the caller continues.
        SwingUtilities.invokeAndWait {}
    }

    private fun dir(name: String) = tmp.resolve(name).toFile().apply { mkdirs() }

    @Test
    fun directoryButtonsFillTheirFields() {
        choose("Select Source Dir", dir("src"))
        choose("Select Destination Dir", dir("dst"))
        assertEquals(listOf(dir("src").absolutePath, dir("dst").absolutePath), all<JTextField>().map { it.text })
    }

    @Test
    fun convertChecksSourceThenDestinationThenMedia() {
        press("Start to convert video(s)")
        // Each press checks one missing input in turn: source first, then destination, then media
        // files.
        assertTrue(console().endsWith("Select one source directory.\n"), console())
        choose("Select Source Dir", dir("empty"))
        press("Start to convert video(s)")
        assertTrue(console().endsWith("Select one destroy directory.\n"), console())
        choose("Select Destination Dir", dir("dst"))
        press("Start to convert video(s)")
        // This message has no trailing newline, unlike the two before it.
        assertTrue(console().endsWith("Found no media file in ${dir("empty").absolutePath}"), console())
    }

    @Test
    fun convertWritesHlsPerVideoAndGoesOnPastAFailure() {
        // The ffmpeg binary path is printed by the node package inside tools.
        val ffmpeg = ProcessBuilder(File("tools/node.exe").absolutePath, "-p", "require('@ffmpeg-installer/ffmpeg').path")
            .directory(File("tools")).start().inputStream.bufferedReader().readText().trim()
        val src = dir("source dir")
        fun make(name: String, vararg input: String) = assertEquals(0, ProcessBuilder(
            ffmpeg, "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=duration=2:size=160x120:rate=10", *input,
            File(src, name).path
        ).redirectErrorStream(true).start().apply { inputStream.readAllBytes() }.waitFor())
        // Two real clips, one with audio and one with an upper-case extension. bad.mp4 holds text
        // and must fail, while the directory and the .txt file must be skipped.
        make("clip one.mp4", "-f", "lavfi", "-i", "sine=duration=2", "-shortest")
        make("Two.AVI")
        File(src, "bad.mp4").writeText("no video")
        File(src, "folder.mp4").mkdir()
        File(src, "notes.txt").writeText("not a video")
        val dst = dir("dest dir")

        choose("Select Source Dir", src)
        choose("Select Destination Dir", dst)
        press("Start to convert video(s)")

        val text = console()
        for (name in listOf("clip one.mp4", "Two.AVI")) {
            val path = File(src, name).absolutePath
            assertTrue(Regex("Start to convert ${Regex.escape(path)}\\. \\([1-4] of 4\\)\n").containsMatchIn(text), text)
            assertTrue(text.contains("Convert $path done.\n"), text)
            // Output folder is the name with its last extension removed, e.g. "clip one.mp4" gives
            // "clip one".
            val out = File(dst, name.substringBeforeLast("."))
            assertTrue(File(out, "index.m3u8").isFile && out.list()!!.any { it.endsWith(".ts") }, name)
        }
        assertTrue(
            text.contains("Convert ${File(src, "bad.mp4").absolutePath} falied, java.lang.RuntimeException: Error code: "),
            text
        )
        assertTrue(!text.contains("folder.mp4") && !text.contains("notes.txt"), text)
        // One ffmpeg log per run, named with 14 digits after the prefix.
        val logs = dst.listFiles()!!.filter { it.name.matches(Regex("ffmpegLog_\\d{14}\\.txt")) }
        assertEquals(1, logs.size)
        assertTrue(logs[0].readText().contains("Stream #0:0"))
        // Progress reaches 100 even though one file failed.
        assertEquals(100, all<JProgressBar>().single().value)
    }

    @Test
    fun pushLineKeepsTheLastLines() {
        val console = all<JTextArea>().single()
        SwingUtilities.invokeAndWait { (1..30).forEach { pushLine(console, "line $it\n") } }
        // The console keeps 11 lines, 20 through 30. The trailing newline adds an empty twelfth
        // line, so lineCount is 12.
        assertEquals(12, console.lineCount)
        assertEquals((20..30).joinToString("") { "line $it\n" }, console.text)
    }

    @Test
    fun progressRegexTakesWholeLinesOnly() {
        assertEquals("42", getProgressRegex().find("conversion process: 42%")!!.groupValues[1])
        // Text before or after the percentage prevents a match, so only whole lines count.
        assertNull(getProgressRegex().find("frame 3 conversion process: 42%"))
        assertNull(getProgressRegex().find("conversion process: 42% done"))
    }
}
