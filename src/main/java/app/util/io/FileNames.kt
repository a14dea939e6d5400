/*
 * Returns the text after the name's last dot, or empty without one; "a.tar.gz" gives "gz".
 */
package app.util.io

import java.io.File

public fun File.getExtension(): String {
    return name.substringAfterLast('.', "")
}
