/*
 * Runs a command through Runtime.exec and gathers its output lines into a CommandResult. Only exec
 * itself can throw to the caller; read and close failures are swallowed and leave fields null.
 */
package com.liulishuo.thanossdk.utils

import java.io.BufferedReader
import java.io.Closeable
import java.io.IOException
import java.io.InputStreamReader

class CommandUtil {
    companion object {
        @Throws(IOException::class)
        fun execCommand(command: String): CommandResult {
            // Runtime.exec(String) splits the command on whitespace, so quoting is not honoured.
            return readProcessOutput(Runtime.getRuntime().exec(command))
        }

        @Throws(IOException::class)
        fun execCommands(commands: Array<String>): CommandResult {
            // Each array element is passed as one argument, which keeps spaces inside an argument
            // intact.
            return readProcessOutput(Runtime.getRuntime().exec(commands))
        }

        private fun readProcessOutput(process: Process): CommandResult {
            val result = CommandResult()
            // stderr is read on a separate thread while stdout is read here. A failed read leaves
            // the field null instead of throwing.
            val outReader = runCatching { BufferedReader(InputStreamReader(process.inputStream)) }.getOrNull()
            val errReader = runCatching { BufferedReader(InputStreamReader(process.errorStream)) }.getOrNull()
            // Draining stderr at the same time stops a process that fills its stderr pipe from
            // blocking while stdout is being read.
            val errThread = Thread {
                runCatching {
                    result.stderr = errReader?.readLines()
                }
            }
            errThread.start()
            runCatching {
                result.stdout = outReader?.readLines()
            }
            runCatching {
                // Waiting here makes result.stderr set before returning; an interrupt during the
                // wait is swallowed.
                errThread.join()
            }
            outReader?.closeQuietly()
            errReader?.closeQuietly()
            return result
        }

        private fun Closeable.closeQuietly() {
            runCatching {
                close()
            }
        }
    }
}
