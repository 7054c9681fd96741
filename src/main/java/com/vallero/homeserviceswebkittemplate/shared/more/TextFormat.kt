/*
 * Strips one pair of surrounding double quotes, e.g. "\"A1\"" to A1.
 */
package com.vallero.homeserviceswebkittemplate.shared.more

fun String.trimQuotes() = this.removeSurrounding("\"")
