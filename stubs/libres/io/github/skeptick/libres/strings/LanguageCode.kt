// Stands in for the libres library (io.github.skeptick.libres), which no registry here serves.
package io.github.skeptick.libres.strings

import java.util.Locale

/** The language code of the running system, such as "en". */
fun getCurrentLanguageCode(): String = Locale.getDefault().language
