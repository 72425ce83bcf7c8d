package fr.galvavex.edrmobile.core

import kotlinx.serialization.Serializable

/** One adverse posture probe and its weight. */
@Serializable
data class PostureSignal(val id: String, val message: String, val weight: Int)
