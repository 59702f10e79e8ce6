/*
 * Builds a Swing window in which the user picks a source folder and a destination folder, then
 * runs an external Node script once for each video file in the source folder. FileClickListener
 * stores each chosen folder in srcFileObj or dstFileObj and shows its path in a read-only field.
 * ConvertClickListener checks both folders, filters the source files by extension, builds one
 * command line per file and hands it to runCommand, which drives the progress bar, while pushLine
 * logs to the console area. The constructor lays out empty panels through prepareGUI, and showUI
 * must follow to add the fields and buttons and show the frame.
 */
package tw.ixterio

import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import java.io.FilenameFilter
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JProgressBar
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.border.Border
import javax.swing.filechooser.FileSystemView

class KTConveter {
    private lateinit var mainFrame: JFrame
    private lateinit var headerLabel: JLabel
    private lateinit var srcPanel: JPanel
    private lateinit var dstPanel: JPanel
    private lateinit var srcText: JTextField
    private lateinit var dstText: JTextField
    /**
     * Both folder fields stay uninitialized until a chooser dialog is approved, so
     * ConvertClickListener checks isInitialized before touching them.
     */
    private lateinit var srcFileObj: File
    private lateinit var dstFileObj: File
    private lateinit var consoleText: JTextArea
    private lateinit var consolePane: JScrollPane
    private lateinit var progressBar: JProgressBar
    private lateinit var border: Border

    /**
     * Both folder buttons share this listener and are told apart only by their action command;
     * cancelling the dialog keeps any earlier selection.
     */
    private inner class FileClickListener : ActionListener {
        override fun actionPerformed(e: ActionEvent) {
            val jfc = JFileChooser(FileSystemView.getFileSystemView().homeDirectory)
            jfc.fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
            val returnValue = jfc.showOpenDialog(null)

            if (returnValue == JFileChooser.APPROVE_OPTION) {
                val selectedFile = jfc.selectedFile

                // Commands other than "src" and "dst" match no branch, so the selection is
                // dropped.
                when (e.actionCommand) {
                    "src" -> {
                        srcFileObj = selectedFile
                        srcText.text = srcFileObj.absolutePath
                    }

                    "dst" -> {
                        dstFileObj = selectedFile
                        dstText.text = dstFileObj.absolutePath
                    }
                }
            }
        }
    }

    inner class ConvertClickListener : ActionListener {
        override fun actionPerformed(e: ActionEvent) {
            pushLine(consoleText, "\n================== new task ==================\n\n")
            val currentDateTime = LocalDateTime.now()
            // The 14-digit timestamp is taken once per click, so every file converted in this run
            // passes the same ffmpegLog_<tag>.txt path.
            val logFileTag = currentDateTime.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
            // a directory counts as chosen only once it has been selected and still exists
            val srcInited = this@KTConveter::srcFileObj.isInitialized && srcFileObj.exists()
            val dstInited = this@KTConveter::dstFileObj.isInitialized && dstFileObj.exists()
            val workDirPath = System.getProperty("user.dir")
            val workDirFile = File(workDirPath)

            if (!srcInited) {
                pushLine(consoleText, "Select one source directory.\n")
                return
            }

            if (!dstInited) {
                pushLine(consoleText, "Select one destroy directory.\n")
                return
            }

            // The match ignores case because the name is lowercased first: "Clip.MP4" passes, but
            // "clip.mp4.part" does not because only the ending is checked.
            val filelist =
                srcFileObj.listFiles(object : FilenameFilter {
                    val filter = arrayOf(".mp4", ".mpg", ".mpeg", ".asf", ".mov", ".dat", ".avi")

                    override fun accept(dir: File, filename: String): Boolean {
                        for (key in filter) {
                            if (filename.lowercase(Locale.getDefault()).endsWith(key)) {
                                return true
                            }
                        }
                        return false
                    }
                })

            val listLength = filelist.size

            if (listLength > 0) {
                for ((idx, fileI) in filelist.withIndex()) {
                    // With work dir C:\app, file D:\in\a.b.mp4 and destination E:\out, the
                    // arguments are C:\app\tools\node.exe,
                    // C:\app\tools\classify_convert_single_enc_win.js, D:\in\a.b.mp4, E:\out\a.b
                    // and E:\out\ffmpegLog_<tag>.txt. Only the last extension is stripped.
                    val command = String.format(
                        "\"%s\\tools\\node.exe\" \"%s\\tools\\classify_convert_single_enc_win.js\" \"%s\" \"%s\\%s\" \"%s\\ffmpegLog_%s.txt\"",
                        workDirPath,
                        workDirPath,
                        fileI.absolutePath,
                        dstFileObj.absolutePath,
                        fileI.name.substringBeforeLast("."),
                        dstFileObj.absolutePath,
                        logFileTag
                    )

                    // A directory whose name ends in a listed extension passes the filter, and it
                    // is skipped here without any log line.
                    if (fileI.isFile) {
                        try {
                            pushLine(
                                consoleText,
                                "Start to convert ${fileI.absolutePath}. (${idx + 1} of $listLength)\n"
                            )
                            command.runCommand(workDirFile, consoleText, progressBar)
                            pushLine(consoleText, "Convert ${fileI.absolutePath} done.\n")
                        } catch (e: Exception) {
                            pushLine(consoleText, "Convert ${fileI.absolutePath} falied, $e.\n")
                        }
                    }
                }
            } else {
                pushLine(consoleText, "Found no media file in ${srcFileObj.absolutePath}")
            }
        }
    }

    init {
        prepareGUI()
    }

    private fun prepareGUI() {
        headerLabel = JLabel("", JLabel.CENTER)
        srcText = JTextField("", 55)
        srcText.isEditable = false
        dstText = JTextField("", 52)
        dstText.isEditable = false
        srcPanel = JPanel()
        srcPanel.layout = FlowLayout(FlowLayout.CENTER)
        dstPanel = JPanel()
        dstPanel.layout = FlowLayout(FlowLayout.CENTER)

        val convertButton = JButton("Start to convert video(s)")
        convertButton.addActionListener(ConvertClickListener())

        consoleText = JTextArea()
        consolePane = JScrollPane(consoleText)
        progressBar = JProgressBar()
        progressBar.value = 0
        progressBar.isStringPainted = true
        border = BorderFactory.createTitledBorder("Progress of current video")
        progressBar.border = border

        mainFrame = JFrame("KJB box HLS Converter")
        mainFrame.setSize(800, 450)
        mainFrame.layout = GridBagLayout()
        // Closing the window ends the whole JVM, including any conversion still running.
        mainFrame.addWindowListener(object : WindowAdapter() {
            override fun windowClosing(windowEvent: WindowEvent?) {
                System.exit(0)
            }
        })

        // One constraints object is reused for every component, and only gridy changes, which
        // stacks the six components in a single column.
        val c = GridBagConstraints()
        c.fill = GridBagConstraints.HORIZONTAL
        c.gridx = 0
        c.gridy = 0
        mainFrame.add(headerLabel, c)
        c.gridy = 1
        mainFrame.add(srcPanel, c)
        c.gridy = 2
        mainFrame.add(dstPanel, c)
        c.gridy = 3
        mainFrame.add(convertButton, c)
        c.gridy = 4
        mainFrame.add(progressBar, c)
        c.gridy = 5
        mainFrame.add(consolePane, c)
    }

    /**
     * Each call adds another pair of buttons and fields to the panels, so it is meant to run once
     * after construction.
     */
    internal fun showUI() {
        headerLabel.text = "KJB box HLS Converter"

        val srcButton = JButton("Select Source Dir")
        srcButton.actionCommand = "src"
        srcButton.addActionListener(FileClickListener())
        srcPanel.add(srcText)
        srcPanel.add(srcButton)

        val dstButton = JButton("Select Destination Dir")
        dstButton.actionCommand = "dst"
        dstButton.addActionListener(FileClickListener())
        dstPanel.add(dstText)
        dstPanel.add(dstButton)

        // Twelve visible rows match pushLine, which starts dropping the oldest line once the area
        // holds more than 11 lines.
        consoleText.rows = 12
        consoleText.isEditable = false
        mainFrame.isVisible = true
    }
}
