package com.zaltetro.crtm.inspeccion.util

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info

const val LENGTH_DNI = 9

object DniUtils : AnkoLogger {

    /**
     * This function check the validity of a DNI
     * @param dni The dni we are going to check
     * @return True if the DNI is correct otherwise false
     */
    fun validate(dni: String): Boolean {
        var result = false
        val digitsPattern = Regex("^[0-9]{8}")
        val characteresPattern = Regex("[a-zA-Z]$")
        // Exactly nine characters plus both anchored patterns means eight digits followed by one
        // letter, so the number always fits in an Int.
        if (dni.length == LENGTH_DNI) {
            if (digitsPattern.containsMatchIn(dni)) {
                if (characteresPattern.containsMatchIn(dni)) {
                    // ignoreCase lets a lowercase final letter pass.
                    result = dni.endsWith(getCharacter(dni), ignoreCase = true)
                } else {
                    info { "The dni doesn't have a character at the end" }
                }
            } else {
                info { "The dni doesn't have numbers at the beginning" }
            }
        } else {
            info { "The dni doesn't have the correct length" }
        }
        return result
    }

    /**
     * This function return the dni letter we have to put at the end of the dni.
     * @param dni The dni we want to know the letter
     * @return A string with the character for the letter
     */
    private fun getCharacter(dni: String): String {
        val dniCharacters = arrayOf("T", "R", "W", "A", "G", "M", "Y", "F", "P", "D", "X", "B", "N", "J", "Z", "S", "Q", "V", "H", "L", "C", "K", "E")
        // The first eight characters are read as a number and reduced modulo 23 to index the 23
        // letters. For example, 12345678 % 23 = 14, which gives "Z", so "12345678Z" is valid.
        return dniCharacters[dni.substring(0, 8).toInt() % 23]
    }
}
