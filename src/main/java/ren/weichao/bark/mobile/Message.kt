/*
 * One message entry; status chooses the dot color in MessageRow.
 */
package ren.weichao.bark.mobile

data class Message(val id: String, val source: String, val title: String, val preview: String, val status: String)
