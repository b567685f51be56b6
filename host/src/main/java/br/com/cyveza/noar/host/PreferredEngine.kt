/*
 * Serializable set of three engine preferences: AUTO, OBS and STREAMLABS.
 */
package br.com.cyveza.noar.host

import kotlinx.serialization.Serializable

@Serializable
enum class PreferredEngine { AUTO, OBS, STREAMLABS }
