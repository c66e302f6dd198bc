/*
 * One receiving device; masked holds its address in already-masked form.
 */
package ren.weichao.bark.mobile

data class Device(val id: String, val name: String, val kind: String, val masked: String)
