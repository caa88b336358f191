/*
 * Lets code in util use PrefsUtils under the name PrefsHelper.
 */
package util

typealias PrefsHelper = com.mellaren.musicplayer.PrefsUtils
