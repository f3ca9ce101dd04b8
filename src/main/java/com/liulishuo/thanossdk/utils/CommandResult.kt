/*
 * Holds the stdout and stderr lines of a command; either list stays null when it could not be
 * read.
 */
package com.liulishuo.thanossdk.utils

class CommandResult {
    var stdout: List<String>? = null
    var stderr : List<String>? = null
}
